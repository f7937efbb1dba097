/*
 * Runs both legs of a hosted payment. getURL records the order, posts a JSON payment request to
 * the gateway and returns the address the shopper is redirected to. updateTransaction handles the
 * gateway's signed notification: it checks an HMAC over the base64 payload before decoding
 * anything, maps the payload to a ResponseWire, writes purchase results back, and adds the stored
 * valid flag. Response parsing works on Gson's generic maps, so JSON numbers arrive as Double.
 */
package com.cynonor.wire.service;

import com.cynonor.wire.common.CommonConstants;
import com.cynonor.wire.common.CommonProperties;
import com.cynonor.wire.dao.WireInterface;
import com.cynonor.wire.model.PaymentWire;
import com.cynonor.wire.model.ResponseWire;
import com.cynonor.wire.utils.HttpManager;
import com.google.gson.Gson;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

public class WireService {

	private static final String JSON_PARAM_ORDER_ID = "request-id";
	private static final String RESPONSE_PARAM_JSON = "response-base64";
	private static final String RESPONSE_PARAM_SIGNATURE_VALUE = "response-signature-base64";
	private static final String RESPONSE_PARAM_SIGNATURE_ALGORITHM = "response-signature-algorithm";

	/**
	 * The order row is inserted before the gateway call. A failed post, or a response without
	 * payment-redirect-url, therefore leaves a row marked not valid, and the exception reaches the
	 * caller.
	 */
	public String getURL(Connection conn, PaymentWire bean) throws Exception {
		String url = null;
		CommonProperties prop = null;
		Gson gson = new Gson();

		try {
			prop = new CommonProperties();
			new WireInterface().insertTransaction(conn, bean);

			System.out.println("PaymentWire[" + this.buildJsonString(prop, bean) + "]");

			url = gson.fromJson(new HttpManager().httpPost(prop.getPaymentURL(), this.buildJsonString(prop, bean), prop), Map.class).get("payment-redirect-url").toString();

		} catch (Exception e) {
			System.err.println(e);
			throw e;
		}

		System.out.println("URL[" + url + "]");
		return url;
	}

	/**
	 * Returns null when the signature does not match, and the database is left untouched in that
	 * case.
	 */
	public ResponseWire updateTransaction(Connection conn, HttpServletRequest request) throws Exception {
		ResponseWire res = null;
		WireInterface db = null;
		String json = null;

		try {
			// When the fields are not sent as form parameters, the body is read as a JSON object
			// holding them. Otherwise json stays null, and getResponseParam falls back to the
			// request parameters.
			if (request.getParameter(RESPONSE_PARAM_JSON) == null) {
				json = request.getReader().lines().collect(Collectors.joining());
			}
			Map<String, Object> signedMap = this.isEmpty(json) ? null : new Gson().fromJson(json, HashMap.class);

			if (this.isValidSignature(
					new CommonProperties(),
					this.getResponseParam(request, signedMap, RESPONSE_PARAM_JSON),
					this.getResponseParam(request, signedMap, RESPONSE_PARAM_SIGNATURE_VALUE),
					this.getResponseParam(request, signedMap, RESPONSE_PARAM_SIGNATURE_ALGORITHM))) {

				res = transformJsontoResponseWire(new String(Base64.getDecoder().decode(this.getResponseParam(request, signedMap, RESPONSE_PARAM_JSON)), "UTF-8"));

				// Only purchase notifications update the row; other types are still looked up, so
				// the caller gets the stored flag.
				if (res.getTrxType().equalsIgnoreCase(CommonConstants.TRANSACTION_TYPE_WIRE_PURCHASE)) {
					db = new WireInterface();
					db.updateStatusByOrderNo(conn, res);
				}

				if (db == null) {
					db = new WireInterface();
				}
				// Runs after the update, so a success just written is reported as valid.
				res = db.getTrxValid(conn, res);

				System.out.println("ResponseWire[" + new Gson().toJson(res) + "]");
			}
		} catch (Exception e) {
			System.err.println(e);
			throw e;
		}

		return res;
	}

	private ResponseWire transformJsontoResponseWire(String jsonString) throws Exception{
		ResponseWire response = new ResponseWire();
		Gson gson = new Gson();

		Map<String, Object> mainMap = new HashMap<String, Object>();
		Map<String, Object> paymentMap = new HashMap<String, Object>();
		Map<String, Object> statusesMap = new HashMap<String, Object>();

		try {
			System.out.println("jsonString[" + jsonString  + "]");

			mainMap = gson.fromJson(jsonString, HashMap.class);
			// Nested objects are serialized and parsed again to obtain them as maps.
			paymentMap = gson.fromJson(gson.toJson(mainMap.get("payment")), HashMap.class);

			//Order ID
			response.setOrderId(paymentMap.get(JSON_PARAM_ORDER_ID).toString());
			//Transaction Status
			response.setStatus(paymentMap.get("transaction-state").toString());
			//Payment Date
			if (paymentMap.get("completion-time-stamp") != null) {
				try {
					// DateFormat.parse reads only the leading text, so a value with fractional
					// seconds or a zone suffix still parses, in the JVM's default time zone.
					response.setPayDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(paymentMap.get("completion-time-stamp").toString()));
				} catch (Exception e) {
					// A numeric stamp comes from Gson as a Double whose text may use exponent
					// form; new Double reads it back, and the fraction is dropped to give epoch
					// milliseconds.
					Calendar date = Calendar.getInstance();
			    	date.setTimeInMillis(new Double(paymentMap.get("completion-time-stamp").toString()).longValue());

			    	response.setPayDate(date.getTime());
				}
			}
			//Transaction Type
			response.setTrxType(paymentMap.get("transaction-type").toString());
			if (paymentMap.get("transaction-id") != null) {
				response.setTranId(paymentMap.get("transaction-id").toString());
			}

			//Statuses
			statusesMap = gson.fromJson(gson.toJson(paymentMap.get("statuses")), HashMap.class);

			List<Map<String, Object>> statusMapList = gson.fromJson(gson.toJson(statusesMap.get("status")), List.class);
			for (Map<String, Object> statusMap : statusMapList) {
				String severity = statusMap.get("severity").toString();

				// On success every status entry is taken; otherwise entries of severity
				// information are skipped. Each match overwrites the last, so a failed payment
				// with an information entry followed by an error entry keeps the error's code.
				if (response.getStatus().equalsIgnoreCase(CommonConstants.STATUS_SUCCESS) || (!response.getStatus().equalsIgnoreCase(CommonConstants.STATUS_SUCCESS) && !severity.equalsIgnoreCase("information"))) {
					response.setErrorCode(statusMap.get("code").toString());
					String description = statusMap.get("description").toString();
					if (description.length() > 100) { description = description.substring(0, 100); }
					response.setErrorDesc(description);
				}
			}

			// A missing authorization code is stored as an empty string rather than null.
			response.setAppCode((paymentMap.get("authorization-code") == null ? "" : paymentMap.get("authorization-code").toString()));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return response;
	}

	/**
	 * Builds the request as nested maps. The payment map holds the merchant account, request id,
	 * type, amount, account holder, payment methods, 3-D flag, redirect URLs and notifications;
	 * the options map holds the cardholder and theme. Any property getter that throws aborts the
	 * build.
	 */
	private String buildJsonString(CommonProperties prop, PaymentWire bean) throws Exception {
		String jsonString = null;
		Map<String, Object> mainMap = new HashMap<String, Object>();
		Map<String, Object> paymentMap = new HashMap<String, Object>();
		Map<String, Object> optionsMap = new HashMap<String, Object>();
		Map<String, Object> notificationsMap = new HashMap<String, Object>();

		try {
			//merchant details
			Map<String, String> merchantValueMap = new HashMap<String, String>();
				merchantValueMap.put("value", prop.getMerchantId());
			paymentMap.put("merchant-account-id", merchantValueMap);
			//request id
			paymentMap.put(JSON_PARAM_ORDER_ID, bean.getOrderId());
			//transaction type
			paymentMap.put("transaction-type", prop.getTransactionType());

			//amount details
			Map<String, Object> amountMap = new HashMap<String, Object>();
				// Rounds through formatTo2decimal and converts back to Double so the amount is
				// sent as a JSON number; for example, 1.005 becomes 1.01.
				amountMap.put("value", new Double(formatTo2decimal(String.valueOf(bean.getAmount()))));
				amountMap.put("currency", bean.getCurrency());
			paymentMap.put("requested-amount", amountMap);

			//account holder name
			Map<String, String> holderMap = new HashMap<String, String>();
				holderMap.put("last-name", bean.getShopperName());
			paymentMap.put("account-holder", holderMap);

			//payment method
			Map<String, Object> paymentMethodsMap = new HashMap<String, Object>();
					Map<String, String> methodMap = new HashMap<String, String>();
					methodMap.put("name", prop.getPaymentMethod());
				List<Map<String, String>> methodList = new ArrayList<Map<String, String>>();
				methodList.add(methodMap);
			paymentMethodsMap.put("payment-method", methodList);
			paymentMap.put("payment-methods", paymentMethodsMap);

			//three d details
			Map<String, Object> threedMap = new HashMap<String, Object>();
				threedMap.put("attempt-three-d", "true");
			paymentMap.put("three-d", threedMap);

			//wire redirect url
			paymentMap.put("success-redirect-url", bean.getSuccessURL());
			paymentMap.put("fail-redirect-url", bean.getFailURL());
			paymentMap.put("cancel-redirect-url", bean.getCancelURL());

			//payment notifications
			notificationsMap.put("format", "application/json-signed");
			List<Map<String, String>> notificationList = new ArrayList<Map<String, String>>();
				Map<String, String> notificationMap = new HashMap<String, String>();
				notificationMap.put("url", bean.getSuccessURL());
			notificationList.add(notificationMap);

				Map<String, String> notificationSuccessMap = new HashMap<String, String>();
				notificationSuccessMap.put("url", bean.getSuccessURL());
				notificationSuccessMap.put("transaction-state", CommonConstants.STATUS_SUCCESS);
			notificationList.add(notificationSuccessMap);

				Map<String, String> notificationFailMap = new HashMap<String, String>();
				notificationFailMap.put("url", bean.getFailURL());
				notificationFailMap.put("transaction-state", CommonConstants.STATUS_FAILED);
			notificationList.add(notificationFailMap);
			notificationsMap.put("notification", notificationList);
			paymentMap.put("notifications", notificationsMap);

			//options
			optionsMap.put("cardholder", prop.getCardholder());
			optionsMap.put("theme", "aces_theme");

			mainMap.put("payment", paymentMap);
			mainMap.put("options", optionsMap);

			jsonString = new Gson().toJson(mainMap);

		} catch (Exception e) {
			throw e;
		}

		return jsonString;
	}

	/**
	 * Rounds half away from zero to two decimals and formats with at least one integer digit; null
	 * gives "0.00".
	 */
	private static String formatTo2decimal(String myvalue) {
	    double tempVal = 0.0;
	    String tempValStr = null;
	    
	    try {
	        if (myvalue != null){
	            tempVal = Double.valueOf(myvalue);
	            if (tempVal > 0) {
	                // The nudge lifts binary values just under a half cent: 1.005 is stored
	                // slightly below itself, becomes 1.0051, which times 100 is 100.51 and rounds
	                // to 101, giving 1.01. Likewise -1.005 gives -1.01.
	                tempVal = tempVal + 0.0001;
	            }else if (tempVal < 0){
	                tempVal = tempVal - 0.0001;
	            }
	            tempVal = Math.round(tempVal * 100);
	            tempVal = tempVal / 100;
	            tempValStr =  new DecimalFormat("##########0.00").format(tempVal);
	        } else{
	        	tempValStr = "0.00";
	        }
	    } catch (Exception e){
	        throw e;
	    }
	    
	    return tempValStr;
	}

	/**
	 * The key is the configured secret in UTF-8, and the algorithm name comes from the response
	 * itself. The MAC covers the base64 text as received, and its base64 form must equal the
	 * signature exactly; a null signature returns false.
	 */
	private boolean isValidSignature(CommonProperties prop, String responseBase64, String responseBase64Signature, String responseSignatureAlgorithm) throws Exception {
		Mac mac = Mac.getInstance(responseSignatureAlgorithm);
		mac.init(new SecretKeySpec(prop.getPaymentSecret().getBytes("UTF-8"), responseSignatureAlgorithm));

		if (responseBase64Signature != null && responseBase64Signature.equals(DatatypeConverter.printBase64Binary(mac.doFinal(responseBase64.getBytes("UTF-8"))))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Without a parsed body the value comes from the request parameters; otherwise it comes from
	 * the body, and absent keys give null.
	 */
	private String getResponseParam(HttpServletRequest request, Map<String, Object> signedMap, String name) {
		if (signedMap == null) {
			return request.getParameter(name);
		}
		return signedMap.get(name) == null ? null : signedMap.get(name).toString();
	}

	private boolean isEmpty(String value) {
		boolean empty = true;

		if (value != null && value.length() > 0) {
			empty = false;
		}

		return empty;
	}

}
