/*
 * Tracks one payment order per row of a single interface table. A row is inserted as not valid
 * when the order is sent, updated with the gateway's result when a notification arrives, and read
 * back to report whether the order counts as paid. Every method takes a connection owned by the
 * caller, closes only its own statement and result set, and rethrows SQL failures to the caller.
 */
package com.cynonor.wire.dao;

import com.cynonor.wire.common.CommonConstants;
import com.cynonor.wire.model.PaymentWire;
import com.cynonor.wire.model.ResponseWire;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class WireInterface {
	private Logger log = Logger.getLogger(WireInterface.class);
	private static final String TABLE_INTERFACE = "WIRE_INTERFACE";

	/**
	 * Returns the affected row count, 1 for this single-row insert. The creation time comes from
	 * the database clock, not the JVM.
	 */
	public int insertTransaction(Connection conn, PaymentWire pay) throws SQLException {
		int updatedRecords = 0;
		int i = 0;
		PreparedStatement sqlStatement = null;
	    StringBuilder sb = null;

		try {
			sb = new StringBuilder("INSERT INTO ");
			sb.append(TABLE_INTERFACE);
	        sb.append(" (ORDER_ID, TRX_TYPE, SHOPPER_REF_NO, CURRENCY, CHARGE_AMT, IS_VALID, CREATE_DATETIME) ");
	        sb.append("VALUES (?,?,?,?,?,?,CURRENT TIMESTAMP) ");

	        sqlStatement = conn.prepareStatement(sb.toString());
			// Parameter indexes follow the column list, with i advanced before each set so that
			// the first index is 1. A new column needs its setter at the matching position.
			i++; sqlStatement.setString(i, pay.getOrderId());//OrderID
			i++; sqlStatement.setString(i, pay.getTrxType());//Transaction type (purchase)
			i++; sqlStatement.setInt(i, pay.getShopperRefNo());//Shopper Ref No
			i++; sqlStatement.setString(i, pay.getCurrency());
			i++; sqlStatement.setDouble(i, pay.getAmount());
			// Every new row starts as not valid; only a successful status update later changes it
			// to Y.
			i++; sqlStatement.setString(i, CommonConstants.IS_VALID_N);

			updatedRecords = sqlStatement.executeUpdate();

			log.info(updatedRecords + "  transaction record inserted. Order ID[" + pay.getOrderId() + "]");

		} catch (SQLException e) {
			throw e;
		} finally {

			if (sqlStatement != null) {
	            try {
	            	sqlStatement.close();
	            } catch (SQLException e) {
	            }
	        }
		}

		return updatedRecords;
	}


	/**
	 * Writes the gateway result onto the order's row. Rows already marked valid are excluded, so
	 * once an order succeeds, later notifications for it update 0 rows and its stored result stays
	 * unchanged.
	 */
	public int updateStatusByOrderNo(Connection conn, ResponseWire res) throws SQLException {
		int updatedRecords = 0;
		PreparedStatement sqlStatement = null;
		int i = 0;
		StringBuilder sb = null;

		try {

			sb = new StringBuilder("UPDATE ");
			sb.append(TABLE_INTERFACE);
			sb.append(" SET ");
			sb.append("APP_CODE=?, STATUS=?, ERROR_CODE=?, ERROR_DESC=?, ");
			sb.append("IS_VALID=?, PAY_DATE=?, TRAN_ID=?, MODIFY_DATETIME=CURRENT TIMESTAMP ");
			sb.append("WHERE ORDER_ID=? AND IS_VALID != ? ");

			sqlStatement = conn.prepareStatement(sb.toString());
			i++;sqlStatement.setString(i, res.getAppCode());
			i++;sqlStatement.setString(i, res.getStatus());
			i++;sqlStatement.setString(i, res.getErrorCode());
			i++;sqlStatement.setString(i, res.getErrorDesc());
			// Valid becomes Y only for status "success" in any letter case; "failed" or
			// "in-progress" give N. A null status throws NullPointerException before the update
			// runs.
			i++;sqlStatement.setString(i, (res.getStatus().equalsIgnoreCase(CommonConstants.STATUS_SUCCESS)) ? CommonConstants.IS_VALID_Y : CommonConstants.IS_VALID_N);
			// Without a pay date the column is bound as SQL NULL, so the indexes of the later
			// parameters do not shift.
			if (res.getPayDate() == null) {
				i++;sqlStatement.setNull(i, java.sql.Types.TIMESTAMP);
			}
			else {
				i++;sqlStatement.setTimestamp(i, new Timestamp(res.getPayDate().getTime()));
			}
			i++;sqlStatement.setString(i, res.getTranId());
			i++;sqlStatement.setString(i, res.getOrderId());
			// Binds Y to the IS_VALID != ? guard in the WHERE clause.
			i++;sqlStatement.setString(i, CommonConstants.IS_VALID_Y);

			updatedRecords = sqlStatement.executeUpdate();
			System.out.println(updatedRecords + "  transaction status updated. Order No[" + res.getOrderId() + "]");
			log.info(updatedRecords + "  transaction status updated. Order No[" + res.getOrderId() + "]");

		} catch (SQLException e) {
			System.out.println("Update STATUS fail for Order No[" + res.getOrderId() + "]");
			e.printStackTrace();
			log.error("Update STATUS fail for Order No[" + res.getOrderId() + "]");
			log.error(e.getMessage(), e);
			throw e;
		} finally {

			if (sqlStatement != null) {
	            try {
	            	sqlStatement.close();
	            } catch (SQLException e) {
	            }
	        }
		}
		return updatedRecords;
	}


	/**
	 * Fills the valid flag and transaction type of res from the row for its order id and returns
	 * the same object. When no row matches, res comes back unchanged; when several match, only the
	 * first is read.
	 */
	public ResponseWire getTrxValid(Connection conn, ResponseWire res) throws SQLException {
		PreparedStatement sqlStatement = null;
		ResultSet rs = null;

		try {
			sqlStatement = conn.prepareStatement(new StringBuilder("SELECT IS_VALID, TRX_TYPE FROM ")
					.append(TABLE_INTERFACE)
					.append(" WHERE ORDER_ID=? ").toString());

			sqlStatement.setString(1, res.getOrderId());
			rs = sqlStatement.executeQuery();

			if (rs.next()) {
				// The stored flag must equal "Y" exactly, so a lowercase y reads as not valid.
				res.setValid(rs.getObject("IS_VALID").equals(CommonConstants.IS_VALID_Y));
				res.setTrxType(rs.getString("TRX_TYPE"));
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {

			if (rs != null) {
	            try {
	            	rs.close();
	            } catch (SQLException e) {
	            }
	        }
			if (sqlStatement != null) {
	            try {
	            	sqlStatement.close();
	            } catch (SQLException e) {
	            }
	        }
		}

		return res;
	}

}
