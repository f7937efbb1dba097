/*
 * Tests WireService against the local gateway and a single in-memory database shared by every
 * test. Each test records an order through getURL and then sends a gateway answer in one of three
 * ways: unsigned in the body (post), signed in a JSON body (notify), or signed as form parameters
 * together with their encoded body (redirect). Results are checked by reading WIRE_INTERFACE back
 * through row.
 */
package com.cynonor.wire.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cynonor.wire.common.CommonProperties;
import com.cynonor.wire.example.WireExample;
import com.cynonor.wire.model.ResponseWire;
import com.cynonor.wire.stubs.GatewayStub;
import com.google.gson.Gson;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class WireServiceTest {
	/**
	 * Shared by every test and never reset, so each test uses its own order id, W1 to W6, to keep
	 * the rows apart.
	 */
	private static Connection conn;
	private GatewayStub gateway;
	private final WireService service = new WireService();

	@BeforeClass
	public static void settingsAndDatabase() throws Exception {
		// The directory is created first because Files.copy needs the target's parent to exist.
		Files.createDirectories(Paths.get("/data/wirecard"));
		Files.copy(Paths.get("conf/wire.properties"), Paths.get("/data/wirecard/wire.properties"), StandardCopyOption.REPLACE_EXISTING);
		conn = WireExample.openDatabase("test");
	}

	@Before
	public void startGateway() throws Exception {
		gateway = WireExample.startGateway();
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	private ResultSet row(String orderId) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM WIRE_INTERFACE WHERE ORDER_ID='" + orderId + "'");
		// Fails the test when the order has no row, and leaves the cursor on that row for the
		// caller's getters.
		assertTrue(rs.next());
		return rs;
	}

	// the shopper name makes the Base64 of the answer hold a '+'
	private static String notification(String orderId, String state, String statuses) {
		// Only a success state carries authorization-code; statuses is spliced in as raw array
		// items, so callers pass one or more comma-separated status objects.
		return "{\"payment\": {\"account-holder\": {\"last-name\": \"陳大文\"}, \"request-id\": \"" + orderId + "\", \"transaction-type\": \"purchase\", \"transaction-state\": \"" + state + "\","
				+ " \"transaction-id\": \"tx-" + orderId + "\", \"completion-time-stamp\": \"2026-12-11T10:20:00.000Z\","
				+ (state.equals("success") ? " \"authorization-code\": \"153620\"," : "") + " \"statuses\": {\"status\": [" + statuses + "]}}}";
	}

	private static final String INFORMATION = "{\"code\": \"201.0000\", \"description\": \"The resource was successfully created.\", \"severity\": \"information\"}";

	private ResponseWire post(String body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/wire/notify");
		request.setContent(body.getBytes("UTF-8"));
		return service.updateTransaction(conn, request);
	}

	private ResponseWire notify(String json) throws Exception {
		return post(new Gson().toJson(WireExample.signed(json, new CommonProperties().getPaymentSecret())));
	}

	// a form POST as the container hands it on: its parameters, and the body that holds them
	private ResponseWire redirect(String json, String secret) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/wire/success");
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : WireExample.signed(json, secret).entrySet()) {
			request.addParameter(param.getKey(), param.getValue());
			// URLEncoder turns a '+' in the Base64 into %2B; left raw, form decoding would read it
			// as a space and change the value.
			form.append(form.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		request.setContent(form.toString().getBytes("UTF-8"));
		return service.updateTransaction(conn, request);
	}

	@Test
	public void getURLRecordsTheOrderAndReturnsThePaymentPage() throws Exception {
		assertEquals("http://localhost:18080/payment/W1", service.getURL(conn, WireExample.order("W1")));
		ResultSet rs = row("W1");
		assertEquals("purchase", rs.getString("TRX_TYPE"));
		assertEquals(1001, rs.getInt("SHOPPER_REF_NO"));
		assertEquals("TWD", rs.getString("CURRENCY"));
		assertEquals(1250.5, rs.getDouble("CHARGE_AMT"), 0.001);
		assertEquals("N", rs.getString("IS_VALID"));
	}

	@Test
	public void getURLThrowsOnWrongCredentials() throws Exception {
		gateway.stop();
		// The replacement gateway on the same port expects other credentials, so it answers 401
		// and HttpManager's exception names that status.
		gateway = new GatewayStub(new URL(new CommonProperties().getPaymentURL()).getPort(), "merchant", "other");
		try {
			service.getURL(conn, WireExample.order("W2"));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
	}

	@Test
	public void successNotificationMakesTheOrderValid() throws Exception {
		service.getURL(conn, WireExample.order("W3"));
		try {
			// An unsigned body may either return null or throw; both pass, as long as the row
			// keeps no status.
			assertNull(post(notification("W3", "success", INFORMATION)));
		} catch (Exception e) {
			// an unsigned body is refused
		}
		assertNull(row("W3").getString("STATUS"));

		ResponseWire res = notify(notification("W3", "success", INFORMATION));
		assertTrue(res.isValid());
		ResultSet rs = row("W3");
		assertEquals("success", rs.getString("STATUS"));
		assertEquals("Y", rs.getString("IS_VALID"));
		assertEquals("153620", rs.getString("APP_CODE"));
		assertEquals("tx-W3", rs.getString("TRAN_ID"));
		assertNotNull(rs.getTimestamp("PAY_DATE"));
	}

	@Test
	public void failedNotificationStoresTheErrorStatus() throws Exception {
		service.getURL(conn, WireExample.order("W4"));
		// The error status is listed before the information one, and the stored code and text are
		// expected to be the error's.
		ResponseWire res = notify(notification("W4", "failed",
				"{\"code\": \"500.1072\", \"description\": \"Card not eligible.\", \"severity\": \"error\"}, " + INFORMATION));
		assertFalse(res.isValid());
		ResultSet rs = row("W4");
		assertEquals("failed", rs.getString("STATUS"));
		assertEquals("N", rs.getString("IS_VALID"));
		assertEquals("500.1072", rs.getString("ERROR_CODE"));
		assertEquals("Card not eligible.", rs.getString("ERROR_DESC"));
	}

	@Test
	public void notificationThrowsWhenTheUpdateFails() throws Exception {
		service.getURL(conn, WireExample.order("W6"));
		// A read-only connection makes the update fail; the SQLException must reach the caller
		// with the row unchanged, and finally restores write access for the other tests that share
		// conn.
		conn.setReadOnly(true);
		try {
			notify(notification("W6", "success", INFORMATION));
			fail();
		} catch (SQLException e) {
			assertNull(row("W6").getString("STATUS"));
		} finally {
			conn.setReadOnly(false);
		}
	}

	@Test
	public void signedRedirectIsRecordedAndAWrongSignatureIsNot() throws Exception {
		service.getURL(conn, WireExample.order("W5"));
		// A wrong secret means a signature mismatch, giving null and no status written; the same
		// answer then succeeds with the right secret.
		assertNull(redirect(notification("W5", "success", INFORMATION), "wrong-secret"));
		assertNull(row("W5").getString("STATUS"));

		assertTrue(redirect(notification("W5", "success", INFORMATION), new CommonProperties().getPaymentSecret()).isValid());
		assertEquals("Y", row("W5").getString("IS_VALID"));
	}
}
