package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * An on/off switch on a screen, with its label and whether it starts on.
 */
public class SwitchControl extends RefEntity implements Serializable {

	private String title;
	private boolean on;

	public String getTitle() {
		return title;
	}

	public boolean isOn() {
		return on;
	}

	@Override
	public String toString() {
		return "SwitchControl{" +
				"ref='" + ref + '\'' +
				", title='" + title + '\'' +
				", on=" + on +
				'}';
	}
}
