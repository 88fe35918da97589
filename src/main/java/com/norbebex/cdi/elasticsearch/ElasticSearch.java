package com.norbebex.cdi.elasticsearch;

import org.elasticsearch.client.RestClientBuilder;

/**
 * Settings of the client, each read from its system property when it is asked for.
 */
public class ElasticSearch {

	public String getEndpoints() {
		return System.getProperty("elasticsearch.endpoints", "http://localhost:9200");
	}

	public int getConnectTimeout() {
		return Integer.getInteger("elasticsearch.connectTimeout", RestClientBuilder.DEFAULT_CONNECT_TIMEOUT_MILLIS);
	}

	public int getSocketTimeout() {
		return Integer.getInteger("elasticsearch.socketTimeout", RestClientBuilder.DEFAULT_SOCKET_TIMEOUT_MILLIS);
	}

	public String getUsername() {
		return System.getProperty("elasticsearch.username");
	}

	public String getPassword() {
		return System.getProperty("elasticsearch.password");
	}

}
