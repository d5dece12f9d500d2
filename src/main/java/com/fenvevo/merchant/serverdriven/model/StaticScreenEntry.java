package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * A screen of the app that the server names by ref: the fragment or activity class that shows it,
 * and whether it is shown inside the checkout (true) or started on its own.
 */
public class StaticScreenEntry implements Serializable {

	private final Class<?> screenClass;
	private final boolean shownInCheckout;

	public StaticScreenEntry(Class<?> screenClass) {
		this(screenClass, false);
	}

	public StaticScreenEntry(Class<?> screenClass, boolean shownInCheckout) {
		this.screenClass = screenClass;
		this.shownInCheckout = shownInCheckout;
	}

	public Class<?> getScreenClass() {
		return screenClass;
	}

	public boolean isShownInCheckout() {
		return shownInCheckout;
	}

	@Override
	public String toString() {
		return "StaticScreenEntry{" +
				"screenClass=" + screenClass +
				", shownInCheckout=" + shownInCheckout +
				'}';
	}
}
