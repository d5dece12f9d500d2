/*
 * Wraps a string-keyed map of parameter values in which keys are stored in lowercase. Key and
 * PassThroughKey constants are stored under their name lowercased with Locale.ROOT. Free-form
 * field refs go through putPropertyByFieldRef, which first tries to match a Key constant by
 * uppercasing the ref. get(String) does no case conversion, so it finds only entries whose stored
 * key equals the argument exactly.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Params implements Serializable {

	/**
	 * Known parameter keys
	 */
	public enum Key {
		SWITCH_REF, SWITCH_VALUE,
		CUSTOMER_MOBILE_PHONE, CUSTOMER_EMAIL_ADDRESS,
		PAYMENT_TYPE, SIGNATURE, TRANSACTION_CODE
	}

	public enum PassThroughKey {
		INSTALLMENTS
	}

	private static final String TAG = Params.class.getSimpleName();

	private Map<String, Object> mParams;

	public Params() {
		mParams = new HashMap<>();
	}

	public Params(Key key, Object value) {
		this();
		put(key, value);
	}

	/**
	 * Key.valueOf is case-sensitive and throws for any name that is not a constant. The exception
	 * is logged and turned into a null return, so callers test for null instead of catching.
	 */
	private Key findMatchingKeyValue(String keyMaybeParam) {
		Key key = null;
		try {
			key = Key.valueOf(keyMaybeParam);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Unknown key from field mapping: " + keyMaybeParam);
		}

		return key;
	}

	public Object get(Key key) {
		return mParams.get(key.name().toLowerCase(Locale.ROOT));
	}

	public Collection<String> getKeys() {
		return mParams.keySet();
	}

	public boolean hasKey(Key key) {
		return mParams.containsKey(key.name().toLowerCase(Locale.ROOT));
	}

	public boolean isEmpty() {
		return mParams.isEmpty();
	}

	/**
	 * Passes the string unchanged, so "SIGNATURE" counts as known but "signature" does not, and
	 * the miss is logged as an error.
	 */
	public boolean isKnownKeyParam(String param) {
		return findMatchingKeyValue(param) != null;
	}

	public void put(Key key, Object value) {
		mParams.put(key.name().toLowerCase(Locale.ROOT), value);
	}

	/**
	 * Puts map mapping fieldRef to value to our parameters either as a known key if present in {@link Params.Key} or the mapping itself
	 *
	 * @param fieldRef field ref
	 * @param value    value
	 */
	public void putPropertyByFieldRef(String fieldRef, Object value) {
		// Example: "customer_email_address" uppercases to CUSTOMER_EMAIL_ADDRESS, matches a Key,
		// and is stored as "customer_email_address". By contrast, "installments" matches no Key,
		// because PassThroughKey is not checked here. That miss is logged, the ref is stored as
		// "installments", and get(PassThroughKey.INSTALLMENTS) later finds it.
		Key matchingKeyValue = findMatchingKeyValue(fieldRef.toUpperCase(Locale.ROOT));
		if (matchingKeyValue != null) {
			put(matchingKeyValue, value);
		} else {
			mParams.put(fieldRef.toLowerCase(), value);
		}
	}

	@Override
	public String toString() {
		// Each entry is written as "{key:value}," including a trailing comma, so an empty map
		// prints as an empty string.
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Object> p : mParams.entrySet()) {
			s.append("{").append(p.getKey()).append(":").append(p.getValue()).append("},");
		}
		return s.toString();
	}

	public Object get(PassThroughKey key) {
		return mParams.get(key.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Every entry goes through putPropertyByFieldRef. If two incoming keys map to the same
	 * lowercase key, the later one processed overwrites the earlier one.
	 */
	public void put(Map<String, Object> params) {
		for (Map.Entry<String, Object> param : params.entrySet()) {
			putPropertyByFieldRef(param.getKey(), param.getValue());
		}
	}

	public Object get(String ref) {
		return mParams.get(ref);
	}
}
