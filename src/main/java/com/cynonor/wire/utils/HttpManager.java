/*
 * Sends a JSON body by HTTP POST with Basic credentials, hands back the response text, and throws
 * when the status is outside 200 to 299.
 */
package com.cynonor.wire.utils;

import com.cynonor.wire.common.CommonProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

public class HttpManager {

	public String httpPost(String url, String json, CommonProperties prop) throws Exception {
		HttpURLConnection conn = null;
		String body = null;

		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(prop.getConnectionTimeout());
			conn.setReadTimeout(prop.getReadTimeout());
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(prop.getPaymentUsername() + ":" + prop.getPaymentPassword()).getBytes("UTF-8")));

			try (OutputStream os = conn.getOutputStream()) {
				os.write(json.getBytes("UTF-8"));
			}

			int status = conn.getResponseCode();
			boolean success = status >= 200 && status < 300;
			// A 4xx or 5xx reply is read from the error stream instead, which may be null; body
			// then stays null.
			InputStream is = success ? conn.getInputStream() : conn.getErrorStream();
			if (is != null) {
				try (Scanner scanner = new Scanner(is, "UTF-8")) {
					// The \A delimiter makes the whole stream a single token, and an empty stream
					// yields an empty string instead.
					body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
				}
			}

			if (!success) {
				// The status goes into the message, and the wrong-credentials test looks for 401
				// there.
				throw new Exception("HTTP " + status + " from " + url + ": " + body);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return body;
	}
}
