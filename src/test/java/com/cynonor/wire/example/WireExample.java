/*
 * Runs the merchant side of a payment end to end against a local GatewayStub and an in-memory
 * Derby database. startGateway and openDatabase set up those two, order builds a fixed purchase,
 * and signed produces the three parameters of a gateway answer. main chains them through
 * WireService.getURL and updateTransaction, and WireServiceTest reuses each helper.
 */
package com.cynonor.wire.example;

import com.cynonor.wire.common.CommonProperties;
import com.cynonor.wire.model.PaymentWire;
import com.cynonor.wire.model.ResponseWire;
import com.cynonor.wire.service.WireService;
import com.cynonor.wire.stubs.GatewayStub;
import com.google.gson.Gson;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The caller's part of both jobs, as a servlet of the merchant's web application does it:
 * the gateway stand-in of stubs/ and an in-memory Derby database stand in for the real ones.
 */
public class WireExample {

	/**
	 * The stub listens on the port of the configured payment URL, so that URL needs an explicit
	 * port, and it checks the same username and password that HttpManager sends.
	 */
	public static GatewayStub startGateway() throws Exception {
		CommonProperties prop = new CommonProperties();
		return new GatewayStub(new URL(prop.getPaymentURL()).getPort(), prop.getPaymentUsername(), prop.getPaymentPassword());
	}

	public static Connection openDatabase(String name) throws Exception {
		// Each name opens a separate in-memory database that lasts as long as the JVM, and the
		// schema script runs on every open, so the example and the test use different names.
		Connection conn = DriverManager.getConnection("jdbc:derby:memory:" + name + ";create=true");
		// The whole script is passed to execute as one SQL string.
		conn.createStatement().execute(new String(Files.readAllBytes(Paths.get("src/main/resources/wire_interface.sql")), "UTF-8"));
		return conn;
	}

	/**
	 * These fixed values are the ones the getURL test reads back from the row.
	 */
	public static PaymentWire order(String orderId) {
		PaymentWire bean = new PaymentWire();
		bean.setOrderId(orderId);
		bean.setTrxType("purchase");
		bean.setShopperRefNo(1001);
		bean.setCurrency("TWD");
		bean.setAmount(1250.5);
		bean.setShopperName("Chen");
		bean.setSuccessURL("https://shop.example/wire/success");
		bean.setFailURL("https://shop.example/wire/fail");
		bean.setCancelURL("https://shop.example/wire/cancel");
		return bean;
	}

	// the gateway's three response parameters for a JSON answer, signed with the secret
	public static Map<String, String> signed(String json, String secret) throws Exception {
		// A LinkedHashMap keeps the three entries in insertion order, which also fixes the order
		// of the form that WireServiceTest.redirect builds from them.
		Map<String, String> params = new LinkedHashMap<String, String>();
		String base64 = Base64.getEncoder().encodeToString(json.getBytes("UTF-8"));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		params.put("response-base64", base64);
		// The HMAC is taken over the bytes of the Base64 text rather than the raw JSON, and is
		// then Base64-encoded itself.
		params.put("response-signature-base64", Base64.getEncoder().encodeToString(mac.doFinal(base64.getBytes("UTF-8"))));
		params.put("response-signature-algorithm", "HmacSHA256");
		return params;
	}

	public static void main(String[] args) throws Exception {
		GatewayStub gateway = startGateway();
		try (Connection conn = openDatabase("example")) {
			WireService service = new WireService();
			System.out.println("Payment page: " + service.getURL(conn, order("W20261211001")));

			// the gateway's signed notification for that order, posted to the notification URL
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/wire/success");
			// The three parameters are sent as a Gson JSON object in the request body, signed with
			// the configured payment secret.
			request.setContent(new Gson().toJson(signed("{\"payment\": {\"request-id\": \"W20261211001\", \"transaction-type\": \"purchase\","
					+ " \"transaction-state\": \"success\", \"transaction-id\": \"5e3f0b5c-2b4e-4bd4-9a6e-0d0a7d1c9a11\","
					+ " \"completion-time-stamp\": \"2026-12-11T10:20:00.000Z\", \"authorization-code\": \"153620\","
					+ " \"statuses\": {\"status\": [{\"code\": \"201.0000\", \"description\": \"The resource was successfully created.\","
					+ " \"severity\": \"information\"}]}}}", new CommonProperties().getPaymentSecret())).getBytes("UTF-8"));
			ResponseWire res = service.updateTransaction(conn, request);
			System.out.println("Payment result: " + new Gson().toJson(res));
		} finally {
			gateway.stop();
		}
	}
}
