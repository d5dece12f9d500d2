/*
 * Holds phone rules as a list of Country entries plus the local country.
 * getValidationRuleForCountry finds a country's rule by ISO code, case-insensitively. It caches
 * each answer, including a null for a miss, in a lazily created map keyed by the exact string
 * passed in. countries starts as an empty list, so lookups before setCountries simply find
 * nothing.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneSpec implements Serializable {

	private List<Country> countries;

	private Country localCountry;

	private Map<String, Country> map;

	public PhoneSpec() {
		countries = Collections.emptyList();
	}

	/**
	 * Searches for spec rule for given ISO country code
	 *
	 * @param countryCode ISO country code
	 * @return rule or null if nothing found
	 */
	private Country findRuleFor(String countryCode) {
		// Linear scan with equalsIgnoreCase, where the first matching entry wins. For example,
		// "de" and "DE" both find a Country whose code is "DE".
		for (Country country : countries) {
			if (country.getCountryCode().equalsIgnoreCase(countryCode)) {
				return country;
			}
		}
		return null;
	}

	public List<Country> getCountries() {
		return countries;
	}

	public Country getLocalCountry() {
		// Only logs when the local country is missing or has an empty code. It still returns the
		// value, which may be null.
		if (localCountry == null || TextUtils.isEmpty(localCountry.getCountryCode())) {
			Log.e("Local country spec is null or otherwise invalid!");
		}

		return localCountry;
	}

	public Country getValidationRuleForCountry(String countryCode) {
		if (map == null) {
			map = new HashMap<>();
		}

		// Uses containsKey rather than a null check on get, so a cached miss is not searched
		// again. Cache keys keep the caller's case, so "de" and "DE" get separate entries even
		// though both resolve to the same rule.
		if (!map.containsKey(countryCode)) {
			map.put(countryCode, findRuleFor(countryCode));
		}

		return map.get(countryCode);
	}

	protected void setCountries(List<Country> rules) {
		countries = rules;
	}

	protected void setLocalCountry(Country localCountry) {
		this.localCountry = localCountry;
	}
}
