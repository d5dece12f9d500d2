/*
 * Serializable set of phone-number rules for one country, implementing CountryValidationRule. It
 * holds a mobile prefix regex, an international dial prefix, a national trunk prefix, a country
 * code and country prefix, and minimum and maximum subscriber number lengths. Getters expose each
 * value. The protected setters cover all of them except countryCode.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.fenvevo.merchant.validators.CountryValidationRule;

import java.io.Serializable;

public class Country implements CountryValidationRule, Serializable {

    private String mobilePrefixRegex;
    private String internationalDialPrefix;
    private String nationalTrunk;
    private String countryCode;
    private String countryPrefix;
    private int subscriberNumberLengthMin;
    private int subscriberNumberLengthMax;

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getCountryPrefix() {
        return countryPrefix;
    }

    /**
     * Returns the internationalDialPrefix field under the interface's method name.
     */
    @Override
    public String getInternationalPrefix() {
        return internationalDialPrefix;
    }

    @Override
    public String getMobilePrefixRegex() {
        return mobilePrefixRegex;
    }

    @Override
    public String getNationalTrunk() {
        return nationalTrunk;
    }

    @Override
    public int getSubscriberNumberLengthMax() {
        return subscriberNumberLengthMax;
    }

    @Override
    public int getSubscriberNumberLengthMin() {
        return subscriberNumberLengthMin;
    }

    /**
     * Checks only the three prefix strings: any one being null makes the rule empty.
     * mobilePrefixRegex, countryCode and the lengths do not count, and the lengths stay 0 when
     * unset.
     */
    @Override
    public boolean isEmpty() {
        return internationalDialPrefix == null
                || nationalTrunk == null
                || countryPrefix == null;
    }

    protected void setCountryPrefix(String countryPrefix) {
        this.countryPrefix = countryPrefix;
    }

    protected void setInternationalDialPrefix(String internationalDialPrefix) {
        this.internationalDialPrefix = internationalDialPrefix;
    }

    protected void setMobilePrefixRegex(String mobilePrefixRegex) {
        this.mobilePrefixRegex = mobilePrefixRegex;
    }

    protected void setNationalTrunk(String nationalTrunk) {
        this.nationalTrunk = nationalTrunk;
    }

    protected void setSubscriberNumberLengthMax(int subscriberNumberLengthMax) {
        this.subscriberNumberLengthMax = subscriberNumberLengthMax;
    }

    protected void setSubscriberNumberLengthMin(int subscriberNumberLengthMin) {
        this.subscriberNumberLengthMin = subscriberNumberLengthMin;
    }
}
