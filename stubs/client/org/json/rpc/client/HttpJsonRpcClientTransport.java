/*
 * Stand-in for the JSON-RPC client library, which no package registry serves: posts one JSON
 * request to the server's URL and returns the JSON answer.
 */
package org.json.rpc.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpJsonRpcClientTransport {
	private final URL url;

	public HttpJsonRpcClientTransport(URL url) {
		this.url = url;
	}

	public String call(String requestData) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(requestData.getBytes(StandardCharsets.UTF_8));
		}
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString(StandardCharsets.UTF_8.name());
		}
	}
}
