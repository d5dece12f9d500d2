package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * A message the server gives to show the user: a title and a text.
 */
public class Notification implements Serializable {

	private String title;
	private String message;

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "Notification{" +
				"title='" + title + '\'' +
				", message='" + message + '\'' +
				'}';
	}
}
