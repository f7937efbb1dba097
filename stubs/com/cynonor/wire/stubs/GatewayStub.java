/*
 * A plain stand-in for the outside payment-page gateway, for tests and the example only.
 * It serves the one call that HttpManager makes: the POST of the payment JSON, checked
 * for the merchant's Basic credentials and a payment.request-id, answered with a
 * payment-redirect-url of its own. It makes up no payment results.
 */
package com.cynonor.wire.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Base64;

public class GatewayStub {
	private final HttpServer server;
	private final String authorization;

	public GatewayStub(int port, String username, String password) throws Exception {
		authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		int status = 200;
		String body;
		JsonObject payment = null;
		try {
			payment = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), "UTF-8"), JsonObject.class).getAsJsonObject("payment");
		} catch (RuntimeException e) {
		}

		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			body = "{\"error\": \"unauthorized\"}";
		} else if (payment == null || payment.get("request-id") == null) {
			status = 400;
			body = "{\"error\": \"payment.request-id is missing\"}";
		} else {
			JsonObject answer = new JsonObject();
			answer.addProperty("payment-redirect-url", "http://localhost:" + server.getAddress().getPort()
					+ "/payment/" + URLEncoder.encode(payment.get("request-id").getAsString(), "UTF-8"));
			body = answer.toString();
		}

		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
