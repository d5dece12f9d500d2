/*
 * Holds an affiliate app's checkout values, set through Builder and read by
 * LoadSumUpPaymentsActivity.takePayment, which copies currency, receipt contacts, foreign id and
 * extra info into APIInformation and makes title and total the order's single item. Being
 * Serializable, the whole object travels as the intent extra. A value the builder never set stays
 * null or false.
 */
package com.fenvevo.merchant.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * An affiliate app's checkout request, handed to LoadSumUpPaymentsActivity as an intent extra.
 */
public final class SumUpPayment implements Serializable {

    /**
     * The only choice; takePayment stores its name() as the currency, so a checkout needs it set.
     */
    public enum Currency {
        PLN
    }

    private BigDecimal mTotal;
    private Currency mCurrency;
    private String mTitle;
    private String mReceiptEmail;
    private String mReceiptSMS;
    private boolean mSkipSuccessScreen;
    private String mForeignTransactionId;
    /**
     * Filled only through addAdditionalInfo; a repeated key keeps the last value, as HashMap.put
     * replaces it.
     */
    private final HashMap<String, String> mAdditionalInfo = new HashMap<>();

    private SumUpPayment() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public BigDecimal getTotal() {
        return mTotal;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getReceiptEmail() {
        return mReceiptEmail;
    }

    public String getReceiptSMS() {
        return mReceiptSMS;
    }

    public boolean skipSuccessScreen() {
        return mSkipSuccessScreen;
    }

    public String getForeignTransactionId() {
        return mForeignTransactionId;
    }

    /**
     * Returns the payment's own map, so the caller's changes reach the payment.
     */
    public HashMap<String, String> getAdditionalInfo() {
        return mAdditionalInfo;
    }

    public static final class Builder {
        /**
         * build() returns this same object each time, so setters called after build() still change
         * the built payment.
         */
        private final SumUpPayment mPayment = new SumUpPayment();

        public Builder total(BigDecimal total) {
            mPayment.mTotal = total;
            return this;
        }

        public Builder currency(Currency currency) {
            mPayment.mCurrency = currency;
            return this;
        }

        public Builder title(String title) {
            mPayment.mTitle = title;
            return this;
        }

        public Builder receiptEmail(String email) {
            mPayment.mReceiptEmail = email;
            return this;
        }

        public Builder receiptSMS(String phone) {
            mPayment.mReceiptSMS = phone;
            return this;
        }

        /**
         * Nothing sets it back to false; takePayment hands it to OrderModel.setSkipSuccessScreen.
         */
        public Builder skipSuccessScreen() {
            mPayment.mSkipSuccessScreen = true;
            return this;
        }

        public Builder foreignTransactionId(String id) {
            mPayment.mForeignTransactionId = id;
            return this;
        }

        public Builder addAdditionalInfo(String key, String value) {
            mPayment.mAdditionalInfo.put(key, value);
            return this;
        }

        public SumUpPayment build() {
            return mPayment;
        }
    }
}
