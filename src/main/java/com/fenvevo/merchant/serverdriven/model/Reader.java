/*
 * Describes a card reader: button text, description, supported Android versions, the API it uses,
 * the card schemes it accepts, a notification for unmatched cards, and a flag to ignore card
 * schemes. getCardScheme picks the first scheme whose regex occurs somewhere in a card number.
 * getPinPlusReader builds a preset PIN+ reader, and PIN_PLUS_READER holds one such instance
 * created at class initialisation.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reader implements Serializable {

	/**
	 * A single instance shared by all users of the constant. getPinPlusReader, by contrast,
	 * returns a new instance on each call.
	 */
	public static final Reader PIN_PLUS_READER = getPinPlusReader();

	private String buttonText;

	private List<CardScheme> cardSchemes;

	private String description;

	private Notification notificationUnmatchedCard;

	private List<String> versionAndroid;

	private boolean ignoreCardSchemes;

	private Directive.Api api;

	public static Reader getPinPlusReader() {
		// Sets only four values: the version list ["1.0"], the TXGW_PINPLUS_READER api,
		// ignoreCardSchemes true and description "PIN+". buttonText, cardSchemes and
		// notificationUnmatchedCard stay null.
		Reader pinPlus = new Reader();
		pinPlus.versionAndroid = Collections.singletonList("1.0");
		pinPlus.api = Directive.Api.TXGW_PINPLUS_READER;
		pinPlus.ignoreCardSchemes = true;
		pinPlus.description = "PIN+";
		return pinPlus;
	}

	public Directive.Api getApi() {
		return api;
	}

	public String getButtonText() {
		return buttonText;
	}

	/**
	 * Returns null for a null or empty card number, a missing scheme list, or no match. Schemes
	 * without a regex are skipped, and list order decides which scheme wins when several match.
	 */
	public CardScheme getCardScheme(String cardNumber) {
		if (TextUtils.isEmpty(cardNumber)) {
			return null;
		}

		List<CardScheme> cs = getCardSchemes();
		if (cs == null) {
			return null;
		}

		for (CardScheme c : cs) {
			if (c.getRegex() == null) {
				continue;
			}
			Pattern p = Pattern.compile(c.getRegex());
			Matcher m = p.matcher(cardNumber);
			// find() matches anywhere in the number, not just at the start. An unanchored regex
			// such as "4" therefore matches "5400000000000000". A scheme that should test the
			// prefix needs "^" in its regex.
			if (m.find()) {
				return c;
			}
		}

		return null;
	}

	public List<CardScheme> getCardSchemes() {
		return cardSchemes;
	}

	public String getDescription() {
		return description;
	}

	public Notification getNotificationUnmatchedCard() {
		return notificationUnmatchedCard;
	}

	public List<String> getVersionAndroid() {
		return versionAndroid;
	}

	public boolean isIgnoreCardSchemes() {
		return ignoreCardSchemes;
	}

	void setCardSchemes(CardScheme... cardSchemes) {
		// Arrays.asList returns a fixed-size list backed by the varargs array, so the scheme list
		// cannot grow or shrink afterwards.
		this.cardSchemes = Arrays.asList(cardSchemes);
	}

	@Override
	public String toString() {
		return "Reader{" +
				"description=" + description + "', notification=" + notificationUnmatchedCard +
				", version=" + versionAndroid +
				", ignore card schemes=" + ignoreCardSchemes +
				", api=" + api +
				'}';
	}
}
