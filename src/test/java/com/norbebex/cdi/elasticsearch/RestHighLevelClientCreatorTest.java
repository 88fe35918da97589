/*
 * Each test gets a new Weld SE container, built after every elasticsearch.* system property is
 * cleared and test credentials are set. A test then changes properties to pick the endpoint,
 * timeout or password, takes the client or creator from the container, and checks index results,
 * errors, host parsing, the timeout and shutdown. The container is closed after each test unless
 * the test already closed it.
 */
package com.norbebex.cdi.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpHost;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse.Result;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.rest.RestStatus;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jboss.weld.proxy.WeldClientProxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs against the Elasticsearch that with-elasticsearch starts, with the client that Weld SE injects.
 */
public class RestHighLevelClientCreatorTest {

	private WeldContainer container;

	@Before
	public void settings() {
		// System properties are shared by the whole JVM, so without this an endpoint, timeout or
		// empty password set by one test would leak into the next.
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("elasticsearch."));
		System.setProperty("elasticsearch.username", "cdi");
		System.setProperty("elasticsearch.password", "cdi-password");
		container = new Weld().initialize();
	}

	@After
	public void shutdown() {
		// closingTheContainerClosesTheClient closes the container itself, so it is closed here
		// only if still running.
		if (container.isRunning()) {
			container.close();
		}
	}

	private RestHighLevelClient client() {
		return container.select(RestHighLevelClient.class).get();
	}

	/**
	 * A fixed id means a second request with the same id overwrites that document instead of
	 * adding a new one.
	 */
	private static IndexRequest message(String id) {
		return new IndexRequest("messages").id(id).source("message", "hello");
	}

	@Test
	public void indexCreatesThenUpdates() throws IOException {
		// A random id makes the first request CREATED even if earlier runs left documents in the
		// index; repeating it then gives UPDATED with version 2.
		String id = UUID.randomUUID().toString();
		assertEquals(Result.CREATED, client().index(message(id), RequestOptions.DEFAULT).getResult());
		IndexResponse updated = client().index(message(id), RequestOptions.DEFAULT);
		assertEquals(Result.UPDATED, updated.getResult());
		assertEquals(2, updated.getVersion());
	}

	@Test
	public void indexAsyncHandsTheResponseToTheListener() throws Exception {
		CompletableFuture<IndexResponse> response = new CompletableFuture<>();
		client().indexAsync(message(UUID.randomUUID().toString()), RequestOptions.DEFAULT,
				ActionListener.wrap(response::complete, response::completeExceptionally));
		assertEquals(Result.CREATED, response.get(30, TimeUnit.SECONDS).getResult());
	}

	@Test
	public void withoutPasswordNoCredentialsAreSent() {
		// An empty password is expected to send no credentials at all, so the server answers 401.
		System.setProperty("elasticsearch.password", "");
		ElasticsearchStatusException refused = assertThrows(ElasticsearchStatusException.class,
				() -> client().index(message("refused"), RequestOptions.DEFAULT));
		assertEquals(RestStatus.UNAUTHORIZED, refused.status());
	}

	@Test
	public void endpointsBecomeHosts() {
		RestHighLevelClientCreator creator = container.select(RestHighLevelClientCreator.class).get();
		// Set after the creator is obtained, so hosts() is expected to read the property on each
		// call.
		System.setProperty("elasticsearch.endpoints", "http://one:9201,https://two:9302");
		HttpHost[] hosts = creator.hosts();
		assertEquals(2, hosts.length);
		assertEquals("http://one:9201", hosts[0].toURI());
		assertEquals("https://two:9302", hosts[1].toURI());
		// A second entry with no scheme or port is expected to make hosts() throw.
		System.setProperty("elasticsearch.endpoints", "http://one:9201,two");
		assertThrows(RuntimeException.class, creator::hosts);
	}

	@Test
	public void socketTimeoutEndsASilentRequest() throws IOException {
		// Port 0 picks a free port; the socket is never accepted, so no reply ever comes and only
		// the 500 ms socket timeout can end the request well inside 10 seconds.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("elasticsearch.endpoints", "http://localhost:" + silent.getLocalPort());
			System.setProperty("elasticsearch.socketTimeout", "500");
			long start = System.nanoTime();
			Exception late = assertThrows(Exception.class, () -> client().index(message("late"), RequestOptions.DEFAULT));
			assertEquals(SocketTimeoutException.class, ExceptionUtils.getRootCause(late).getClass());
			assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
		}
	}

	@Test
	public void closingTheContainerClosesTheClient() {
		// Unwraps the Weld proxy, so the call below reaches the instance the container closed and
		// not the proxy.
		RestHighLevelClient client = (RestHighLevelClient) ((WeldClientProxy) client()).getMetadata()
				.getContextualInstance();
		container.close();
		Exception closed = assertThrows(Exception.class, () -> client.index(message("closed"), RequestOptions.DEFAULT));
		assertEquals(IllegalStateException.class, ExceptionUtils.getRootCause(closed).getClass());
	}

}
