/*
 * Carries the outcome of one gateway answer for an order, as WireService.updateTransaction returns
 * it: the state, the approval and error codes, the payment time, the gateway transaction id and a
 * validity flag. The tests expect the same values in the order's row, with valid matching its
 * IS_VALID of Y or N.
 */
package com.cynonor.wire.model;

import java.util.Date;

public class ResponseWire {
	private String orderId;
	private String trxType;
	private String status;
	private String appCode;
	private String errorCode;
	private String errorDesc;
	private Date payDate;
	private String tranId;
	/**
	 * Starts as false until setValid is called.
	 */
	private boolean valid;

	public String getOrderId() { return orderId; }
	public void setOrderId(String orderId) { this.orderId = orderId; }

	public String getTrxType() { return trxType; }
	public void setTrxType(String trxType) { this.trxType = trxType; }

	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }

	public String getAppCode() { return appCode; }
	public void setAppCode(String appCode) { this.appCode = appCode; }

	public String getErrorCode() { return errorCode; }
	public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

	public String getErrorDesc() { return errorDesc; }
	public void setErrorDesc(String errorDesc) { this.errorDesc = errorDesc; }

	public Date getPayDate() { return payDate; }
	public void setPayDate(Date payDate) { this.payDate = payDate; }

	public String getTranId() { return tranId; }
	public void setTranId(String tranId) { this.tranId = tranId; }

	public boolean isValid() { return valid; }
	public void setValid(boolean valid) { this.valid = valid; }
}
