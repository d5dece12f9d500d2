/*
 * Top-level result holding the screen to show, the list of screens, EMV errors, readers, an
 * unmatched-reader notification, the last transaction, a total and payment types. Screen lookups
 * by ref go through screenMap, which is built lazily from screens on the first call to getScreen
 * or getScreenMap. After that first build, the map is reused.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapping RPC result class
 */
public class RpcResult {

	private String showScreen;

	private List<Screen> screens;

	private Map<String, Screen> screenMap;

	private Map<String, String> emvErrors;

	private List<Reader> readers;

	private Notification notificationUnmatchedReader;

	private LastTransaction lastTransaction;

	private Integer total;

	private Map<String, Integer> paymentTypes;
	/**
	 * Requires screens to be non-null, otherwise the loop throws NullPointerException. When two
	 * screens share a ref, the later one in the list replaces the earlier one in the map.
	 */
	private void initScreenMap() {
		screenMap = new HashMap<>();
		for (Screen s : screens) {
			screenMap.put(s.getRef(), s);
		}
	}

	public Map<String, String> getEmvErrors() {
		return emvErrors;
	}

	public LastTransaction getLastTransaction() {
		return lastTransaction;
	}

	public Notification getNotificationUnmatchedReader() {
		return notificationUnmatchedReader;
	}

	public Map<String, Integer> getPaymentTypes() {
		return paymentTypes;
	}

	public List<Reader> getReaders() {
		return readers;
	}

	/**
	 * Returns null for a ref that matches no screen.
	 */
	public Screen getScreen(String ref) {
		if (screenMap == null) {
			initScreenMap();
		}
		return screenMap.get(ref);
	}

	public Map<String, Screen> getScreenMap() {
		if (screenMap == null) {
			initScreenMap();
		}
		return screenMap;
	}

	public List<Screen> getScreens() {
		return screens;
	}

	public String getShowScreen() {
		return showScreen;
	}

	public Integer getTotal() {
		return total;
	}

	public void setReaders(List<Reader> readers) {
		this.readers = readers;
	}

	@Override
	public String toString() {
		// Shows only showScreen, not the screens or other fields.
		return String.format("RpcResult{show_screen=%s}", showScreen);
	}


}
