/*
 * Produces one application-scoped wrapped Elasticsearch client from the injected ElasticSearch
 * settings and closes it when the container disposes of it. create builds the low-level client
 * from the hosts that hosts() parses out of the comma-separated endpoint URLs. It applies the
 * connect and socket timeouts from the settings, and adds basic credentials only when both
 * username and password are non-empty. The disposer closes the client and prints the stack trace
 * of any IOException instead of rethrowing it.
 */
package com.norbebex.cdi.elasticsearch;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabrica injetável com CDI Rest High Level Client
 */
public class RestHighLevelClientCreator {

	private static final Logger logger = LoggerFactory.getLogger(RestHighLevelClientCreator.class);
	private ElasticSearch elasticSearch;

	@Deprecated
	public RestHighLevelClientCreator() {

	}

	@Inject
	public RestHighLevelClientCreator(ElasticSearch elasticSearch) {
		this.elasticSearch = elasticSearch;
	}

	@PostConstruct
	public void init() {

	}

	@Produces
	@ApplicationScoped
	public RestHighLevelClient create() {
		// The two callbacks run while the wrapped client is being built, so the timeouts and
		// credentials are read from the settings at that moment.
		org.elasticsearch.client.RestHighLevelClient restHighLevelClient = new org.elasticsearch.client.RestHighLevelClient(
				RestClient.builder(hosts()).setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
					@Override
					public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder builder) {
						return builder.setConnectTimeout(elasticSearch.getConnectTimeout())
								.setSocketTimeout(elasticSearch.getSocketTimeout());
					}
				}).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
					@Override
					public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpAsyncClientBuilder) {
						// When no credentials are configured, the builder is returned unchanged
						// and requests carry no authentication.
						CredentialsProvider credentialsProvider = credentialsProvider();
						if (credentialsProvider != null) {
							return httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
						}
						return httpAsyncClientBuilder;
					}
				}));
		logger.debug("Creating elasticsearch client {} ....", restHighLevelClient);
		return new RestHighLevelClient(restHighLevelClient);
	}

	public HttpHost[] hosts() {
		List<HttpHost> hosts = new ArrayList<>();
		StringTokenizer stringTokenizer = new StringTokenizer(elasticSearch.getEndpoints(), ",");
		while (stringTokenizer.hasMoreTokens()) {
			try {
				URL endpoint = new URL(stringTokenizer.nextToken());
				hosts.add(new HttpHost(endpoint.getHost(), endpoint.getPort(), endpoint.getProtocol()));
			} catch (Exception exception) {
				// A malformed endpoint, such as one without a scheme, makes the URL constructor
				// throw; it is rethrown unchecked so that producing the client fails.
				throw new RuntimeException(exception);
			}
		}
		return hosts.toArray(new HttpHost[0]);
	}

	private CredentialsProvider credentialsProvider() {
		String username = elasticSearch.getUsername();
		String password = elasticSearch.getPassword();
		// If either value is null or empty, the null return tells create to leave the HTTP client
		// without default credentials. AuthScope.ANY offers the credentials to every host.
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(username, password));
			return credentialsProvider;
		}
		return null;
	}

	/**
	 * Called by the container when the application-scoped client is destroyed; a failed close is
	 * only printed, so disposal goes on.
	 */
	public void disposes(@Disposes RestHighLevelClient restHighLevelClientWrapper) {
		try {
			restHighLevelClientWrapper.close();
			logger.debug("Closing elasticsearch client {} ....", restHighLevelClientWrapper);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
