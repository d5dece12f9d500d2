package com.fenvevo.merchant.validators;

import android.text.TextUtils;

import com.fenvevo.merchant.serverdriven.model.PhoneSpec;

import java.util.regex.Pattern;

/**
 * Checks a mobile phone number against the rule of the business's country (or the spec's local
 * country). The number may be written with the "+" or international prefix and the country code,
 * or with the national trunk; spaces, dashes, dots and brackets are ignored.
 */
public class PhoneNumberValidator {

    private PhoneNumberValidator() {
    }

    public static boolean isPhoneValid(CharSequence phone, PhoneSpec spec, String businessCountryCode) {
        String number = phone == null ? "" : phone.toString().replaceAll("[\\s\\-.()/]", "");
        if (number.isEmpty()) {
            return false;
        }
        CountryValidationRule rule = spec == null ? null : spec.getValidationRuleForCountry(businessCountryCode);
        if (rule == null && spec != null) {
            rule = spec.getLocalCountry();
        }
        if (rule == null || rule.isEmpty()) {
            // No rule to check against: any number of digits, with an optional "+", passes.
            return number.matches("\\+?\\d+");
        }
        String subscriberNumber = getSubscriberNumber(number, rule);
        return subscriberNumber != null && isValidSubscriberNumber(subscriberNumber, rule);
    }

    /**
     * Strips the country code or the national trunk; null when the number is dialled to another
     * country.
     */
    private static String getSubscriberNumber(String number, CountryValidationRule rule) {
        String countryPrefix = rule.getCountryPrefix().startsWith("+") ? rule.getCountryPrefix().substring(1) : rule.getCountryPrefix();
        String international = null;
        if (number.startsWith("+")) {
            international = number.substring(1);
        } else if (!TextUtils.isEmpty(rule.getInternationalPrefix()) && number.startsWith(rule.getInternationalPrefix())) {
            international = number.substring(rule.getInternationalPrefix().length());
        }
        if (international != null) {
            return international.startsWith(countryPrefix) ? international.substring(countryPrefix.length()) : null;
        }
        if (!TextUtils.isEmpty(rule.getNationalTrunk()) && number.startsWith(rule.getNationalTrunk())) {
            return number.substring(rule.getNationalTrunk().length());
        }
        return number;
    }

    private static boolean isValidSubscriberNumber(String subscriberNumber, CountryValidationRule rule) {
        if (!subscriberNumber.matches("\\d+")) {
            return false;
        }
        int length = subscriberNumber.length();
        if (length < rule.getSubscriberNumberLengthMin()
                || (rule.getSubscriberNumberLengthMax() > 0 && length > rule.getSubscriberNumberLengthMax())) {
            return false;
        }
        String mobilePrefixRegex = rule.getMobilePrefixRegex();
        return TextUtils.isEmpty(mobilePrefixRegex) || Pattern.compile(mobilePrefixRegex).matcher(subscriberNumber).lookingAt();
    }
}
