/*
 * Starts a Weld SE container, takes the client it injects and indexes each command-line argument
 * in the messages index, printing each returned id and result. Closing the container when the loop
 * ends also closes the client, as the test's closing case checks.
 */
package com.norbebex.cdi.elasticsearch;

import java.io.IOException;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RequestOptions;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * The library's example: indexes each argument as {"message": ARG} with the client that Weld SE injects.
 */
public class Example {

	public static void main(String[] args) throws IOException {
		try (WeldContainer container = new Weld().initialize()) {
			RestHighLevelClient client = container.select(RestHighLevelClient.class).get();
			for (String message : args) {
				IndexResponse response = client.index(new IndexRequest("messages").source("message", message),
						RequestOptions.DEFAULT);
				System.out.println(response.getId() + " " + response.getResult());
			}
		}
	}

}
