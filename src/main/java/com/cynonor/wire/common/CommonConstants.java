/*
 * Holds the shared string values that the interface table and payment responses are written with
 * and compared against: validity flags, transaction states, currency codes and the purchase
 * transaction type.
 */
package com.cynonor.wire.common;

public class CommonConstants {
	// Y or N
	public static final String IS_VALID_Y = "Y";
	public static final String IS_VALID_N = "N";

	//Transaction Status
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_IN_PROGRESS = "in-progress";

	public static final String CURRENCY_CODE_TAIWAN = "TWD";
	public static final String CURRENCY_CODE_USD = "USD";
	public static final String CURRENCY_CODE_CHINA = "RMB";
	public static final String CURRENCY_CODE_HONG_KONG = "HKD";

	public static final String TRANSACTION_TYPE_WIRE_PURCHASE = "purchase";

}
