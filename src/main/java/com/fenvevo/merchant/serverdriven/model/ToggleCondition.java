package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * Shows its section only while the field with the given ref holds the given value.
 */
public class ToggleCondition implements Serializable {

	private String fieldRef;
	private String value;

	public String getFieldRef() {
		return fieldRef;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "ToggleCondition{" +
				"fieldRef='" + fieldRef + '\'' +
				", value='" + value + '\'' +
				'}';
	}
}
