/*
 * Records one transaction's code, amount, timestamp, integer status and last four card digits,
 * exposing only getters. The no-arg constructor leaves every field at its default: null, or 0 for
 * status. The full constructor sets all five at once.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class LastTransaction implements Serializable {

	private String transactionCode;

	private BigDecimal amount;

	private Date timeStamp;

	private int status;

	@SerializedName("last_4_digits")
	private String last4Digits;

	public LastTransaction() {
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public String getLast4Digits() {
		return last4Digits;
	}

	public int getStatus() {
		return status;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public String getTransactionCode() {
		return transactionCode;
	}

	public LastTransaction(String transactionCode, BigDecimal amount, Date timeStamp, int status, String last4Digits) {
		this.transactionCode = transactionCode;
		this.amount = amount;
		this.timeStamp = timeStamp;
		this.status = status;
		this.last4Digits = last4Digits;
	}
}
