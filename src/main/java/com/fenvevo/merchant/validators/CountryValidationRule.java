package com.fenvevo.merchant.validators;

/**
 * A country's rules for phone numbers: how numbers are dialled into it and how long its
 * subscriber numbers are.
 */
public interface CountryValidationRule {

    /**
     * The country calling code, e.g. "49", with or without a leading "+".
     */
    String getCountryPrefix();

    /**
     * What is dialled before a country code from inside the country, e.g. "00".
     */
    String getInternationalPrefix();

    /**
     * Matches the start of a mobile subscriber number; null when any start is allowed.
     */
    String getMobilePrefixRegex();

    /**
     * What is dialled before a national number, e.g. "0".
     */
    String getNationalTrunk();

    int getSubscriberNumberLengthMax();

    int getSubscriberNumberLengthMin();

    /**
     * True when the rule lacks what is needed to check a number.
     */
    boolean isEmpty();
}
