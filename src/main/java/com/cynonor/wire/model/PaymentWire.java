/*
 * Holds one order's payment request as plain mutable properties: what is charged, to whom, and the
 * three pages the shopper is sent back to. WireExample.order fills every field and
 * WireService.getURL takes the bean; the test then expects the trade type, shopper reference,
 * currency and amount in that order's WIRE_INTERFACE row.
 */
package com.cynonor.wire.model;

public class PaymentWire {
	private String orderId;
	private String trxType;
	private int shopperRefNo;
	private String currency;
	/**
	 * Kept as a binary double, so a value such as 1250.5 is exact but most decimal fractions are
	 * not.
	 */
	private double amount;
	private String shopperName;
	private String successURL;
	private String failURL;
	private String cancelURL;

	public String getOrderId() { return orderId; }
	public void setOrderId(String orderId) { this.orderId = orderId; }

	public String getTrxType() { return trxType; }
	public void setTrxType(String trxType) { this.trxType = trxType; }

	public int getShopperRefNo() { return shopperRefNo; }
	public void setShopperRefNo(int shopperRefNo) { this.shopperRefNo = shopperRefNo; }

	public String getCurrency() { return currency; }
	public void setCurrency(String currency) { this.currency = currency; }

	public double getAmount() { return amount; }
	public void setAmount(double amount) { this.amount = amount; }

	public String getShopperName() { return shopperName; }
	public void setShopperName(String shopperName) { this.shopperName = shopperName; }

	public String getSuccessURL() { return successURL; }
	public void setSuccessURL(String successURL) { this.successURL = successURL; }

	public String getFailURL() { return failURL; }
	public void setFailURL(String failURL) { this.failURL = failURL; }

	public String getCancelURL() { return cancelURL; }
	public void setCancelURL(String cancelURL) { this.cancelURL = cancelURL; }
}
