/*
 * Wraps the Elasticsearch high-level REST client in a plain class that @Vetoed keeps out of CDI
 * bean discovery, so instances come only from a producer. close, index and indexAsync pass their
 * arguments straight to the wrapped client and return its result.
 */
package com.norbebex.cdi.elasticsearch;

import java.io.IOException;

import javax.enterprise.inject.Vetoed;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RequestOptions;

/**
 * Encapsulador do REST HighLevel Client para ser injetado com CDI
 */

@Vetoed
public class RestHighLevelClient {

	/**
	 * Receives every delegated call; only the one-argument constructor sets it.
	 */
	private org.elasticsearch.client.RestHighLevelClient restHighLevelClient;

	public RestHighLevelClient() {
	}

	public RestHighLevelClient(org.elasticsearch.client.RestHighLevelClient restHighLevelClient) {
		this.restHighLevelClient = restHighLevelClient;
	}

	public void close() throws IOException {
		restHighLevelClient.close();
	}

	public IndexResponse index(IndexRequest indexRequest, RequestOptions options) throws IOException {
		return restHighLevelClient.index(indexRequest, options);
	}

	public void indexAsync(IndexRequest indexRequest, RequestOptions options,
			ActionListener<IndexResponse> listener) {
		restHighLevelClient.indexAsync(indexRequest, options, listener);
	}

}
