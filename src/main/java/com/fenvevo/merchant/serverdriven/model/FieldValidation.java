package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * The server's verdict on one field of a submitted screen: the field's ref and what is wrong.
 */
public class FieldValidation extends RefEntity implements Serializable {

	private String message;

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "FieldValidation{" +
				"ref='" + ref + '\'' +
				", message='" + message + '\'' +
				'}';
	}
}
