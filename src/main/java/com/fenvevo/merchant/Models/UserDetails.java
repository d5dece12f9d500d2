package com.fenvevo.merchant.Models;

import com.google.gson.annotations.SerializedName;
import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.merchant.serverdriven.model.Field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the user's business, settings and related data. Nested objects may be null unless a getter
 * substitutes a default.
 */
public class UserDetails {

    public static class Business {

        /**
         * The JSON key is fixed here, whatever the field is named.
         */
        @SerializedName("address_line_1")
        String addressLine1;
        @SerializedName("address_line_2")
        String addressLine2;
        String businessName;
        String city;
        Country country;
        String merchantCode;
        String postCode;

        public String getAddressLine1() {
            return addressLine1;
        }

        public String getAddressLine2() {
            return addressLine2;
        }

        public String getBusinessName() {
            return businessName;
        }

        public String getCity() {
            return city;
        }

        public Country getCountry() {
            return country;
        }

        public String getMerchantCode() {
            return merchantCode;
        }

        public String getPostCode() {
            return postCode;
        }
    }

    public static class Country {

        /**
         * Compare this with Country.getIsoCode().
         */
        public static final String ISOCODE_BRAZIL = "BR";

        Currency currency;
        String enName;
        String isoCode;

        public Currency getCurrency() {
            return currency;
        }

        public String getEnName() {
            return enName;
        }

        public String getIsoCode() {
            return isoCode;
        }
    }

    public static class Currency {

        String code;
        String description;

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * The boolean flags are primitives and read false when they were never set. Each
     * FeatureSetting getter replaces a null with FeatureSetting.UNAVAILABLE and stores it, so
     * those getters never return null and later calls return the same object.
     */
    public static class Settings {

        FeatureSetting advancedMode;
        FeatureSetting barcodeScanner;
        FeatureSetting cashPayment;
        Integer checkoutPreferenceId;
        boolean employeesEnabled;
        boolean includeVat;
        boolean printersUnavailable;
        FeatureSetting manualEntry;
        FeatureSetting mobilePayment;
        FeatureSetting readerPayment;
        FeatureSetting referral;
        List<BigDecimal> tipRates;
        FeatureSetting tipping;

        /**
         * Provides the advanced mode settings
         *
         * @return The provided settings or unavailable if not present
         */
        public FeatureSetting getAdvancedMode() {
            if (advancedMode == null) {
                advancedMode = FeatureSetting.UNAVAILABLE;
            }
            return advancedMode;
        }

        /**
         * Provides the barcode scanner settings
         *
         * @return The provided settings or unavailable if not present
         */
        public FeatureSetting getBarcodeScanner() {
            if (barcodeScanner == null) {
                barcodeScanner = FeatureSetting.UNAVAILABLE;
            }
            return barcodeScanner;
        }

        /**
         * Provides the cash payment settings
         *
         * @return The provided settings or unavailable if not present
         */
        public FeatureSetting getCashPayment() {
            if (cashPayment == null) {
                cashPayment = FeatureSetting.UNAVAILABLE;
            }
            return cashPayment;
        }

        /**
         * Get the ID of the user's {@code CheckoutPreference}.
         *
         * @return Null if not present, the ID otherwise.
         */
        public Integer getCheckoutPreferenceId() {
            return checkoutPreferenceId;
        }

        /**
         * Provides the manual entry settings
         *
         * @return The provided settings or unavailable if not present
         */
        public FeatureSetting getManualEntry() {
            if (manualEntry == null) {
                manualEntry = FeatureSetting.UNAVAILABLE;
            }
            return manualEntry;
        }

        /**
         * Provides the mobile payment settings
         *
         * @return The provided settings or unavailable if not present
         */
        public FeatureSetting getMobilePayment() {
            if (mobilePayment == null) {
                mobilePayment = FeatureSetting.UNAVAILABLE;
            }
            return mobilePayment;
        }

        /**
         * Provides the reader payment settings
         *
         * @return The provided settings or unavailable if not present
         */
        public FeatureSetting getReaderPayment() {
            if (readerPayment == null) {
                readerPayment = FeatureSetting.UNAVAILABLE;
            }
            return readerPayment;
        }

        /**
         * Provides the referral settings
         *
         * @return The provided settings or unavailable if not present
         */
        public FeatureSetting getReferral() {
            if (referral == null) {
                referral = FeatureSetting.UNAVAILABLE;
            }
            return referral;
        }

        /**
         * Collections.emptyList() is immutable, so adding to the returned list throws
         * UnsupportedOperationException until real rates are set.
         */
        public List<BigDecimal> getTipRates() {
            if (tipRates == null) {
                tipRates = Collections.emptyList();
            }
            return tipRates;
        }

        public FeatureSetting getTipping() {
            if (tipping == null) {
                tipping = FeatureSetting.UNAVAILABLE;
            }
            return tipping;
        }

        public boolean isEmployeesEnabled() {
            return employeesEnabled;
        }

        public boolean isIncludeVat() {
            return includeVat;
        }

        public boolean isPrintersUnavailable() {
            return printersUnavailable;
        }
    }

    public static class SupportPhone {

        String formatted;
        String unformatted;

    public String getFormatted() {
        return formatted;
    }

        public String getUnformatted() {
        return unformatted;

    }

}

    public static class Signup {

        boolean enforced;
        String label;
        String url;

    public String getLabel() {
        return label;
    }

        public String getUrl() {
        return url;
    }

        public boolean isEnforced() {
        return enforced;

    }

}

    public static class Data {

        List<BrandingLogo> brandingLogos;
        /**
         * The JSON key "referral" fills campaign.
         */
        @SerializedName("referral")
        Campaign campaign;
        Signup signup;

        SupportPhone supportPhone;
        /**
         * The JSON key "merchant_vat_rates" fills vatRates.
         */
        @SerializedName("merchant_vat_rates")
        ArrayList<VatRate> vatRates;

        /**
         * A missing list becomes an immutable empty list, so callers must not add to it.
         */
        public List<BrandingLogo> getBrandingLogos() {
            if (brandingLogos == null) {
                brandingLogos = Collections.emptyList();
            }
            return brandingLogos;
        }

        /**
         * Provides the campaign info for the referral
         *
         * @return Null if not present or the campaign info
         */
        public Campaign getCampaign() {
            return campaign;
        }

        /**
         * Provides the signup relevant data
         *
         * @return Null if not present or the {@code Signup}
         */
        public Signup getSignup() {
            return signup;
        }

        /**
         * Provides the user's support phone numbers
         *
         * @return Null if not present or the {@code SupportPhone}
         */
        public SupportPhone getSupportPhone() {
            return supportPhone;
        }

        /**
         * Unlike the other list getters, a missing list becomes a new mutable ArrayList stored on
         * the field. Additions made by callers therefore persist in this object.
         */
        public ArrayList<VatRate> getVatRates() {
            if (vatRates == null) {
                vatRates = new ArrayList<>();
            }
            new StringBuilder("getVatRates() returned: ").append(vatRates);
            return vatRates;
        }

        /**
         * Sorts the caller's list in place by VatRate's natural order and keeps that same list, so
         * later outside changes show up here. A null argument makes Collections.sort throw
         * NullPointerException.
         */
        public void setVatRates(final ArrayList<VatRate> vatRates) {
            new StringBuilder("setVatRates() called with: vatRates = [").append(vatRates).append("]");
            Collections.sort(vatRates);
            this.vatRates = vatRates;
        }
    }

    public static class User {

        AdyenCredentials credentialsAdyen;

        String credentialsStone;

        /**
         * A primitive, so it reads false when never set.
         */
        boolean isMigratedPaylevenBr;

        public AdyenCredentials getAdyenCredentials() {
            return credentialsAdyen;
        }

        /**
         * Gets the stone credentials
         *
         * @return String containing the credentials or null if not present
         */
        public String getStoneCredentials() {
            return credentialsStone;
        }

        public boolean isMigratedPaylevenBr() {
            return isMigratedPaylevenBr;
        }
    }

    Business business;
    List<CheckoutPreference> checkoutPreferences;
    Data data;
    List<Field> description;
    Settings settings;
    User user;

    public Business getBusiness() {
        return business;
    }

    /**
     * Get the elements of the collection.
     *
     * @return Empty list if no {@code CheckoutPreference} is available, the list of objects otherwise.
     */
    public List<CheckoutPreference> getCheckoutPreferences() {
        // The stored empty list is immutable, so callers must not add to it.
        if (checkoutPreferences == null) {
            checkoutPreferences = Collections.emptyList();
        }
        return checkoutPreferences;
    }

    /**
     * Get the user info related data
     *
     * @return Null if no data is available, the info otherwise
     */
    public Data getData() {
        return data;
    }

    public List<Field> getDescription() {
        // Returns an empty list for null without storing it, so the field stays null.
        return description == null ? Collections.<Field>emptyList() : description;
    }

    /**
     * May return null. The FeatureSetting defaults apply only once a Settings object exists.
     */
    public Settings getSettings() {
        return settings;
    }

    public User getUser() {
        return user;
    }
}
