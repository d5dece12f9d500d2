/*
 * Stand-in for the card-reader vendor SDK's checkout request (the real SDK cannot be had here): only the
 * builder calls and the currency that sumup.payment.SumUpHelper uses. The stand-in checkout charges nothing
 * (SumUpStandInActivity), so the values are not kept.
 */
package com.fenvevo.merchant.api;

import java.math.BigDecimal;

public final class SumUpPayment {

    public enum Currency {
        PLN
    }

    private SumUpPayment() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder total(BigDecimal total) {
            return this;
        }

        public Builder currency(Currency currency) {
            return this;
        }

        public Builder title(String title) {
            return this;
        }

        public Builder receiptEmail(String email) {
            return this;
        }

        public Builder receiptSMS(String phone) {
            return this;
        }

        public Builder skipSuccessScreen() {
            return this;
        }

        public Builder foreignTransactionId(String id) {
            return this;
        }

        public Builder addAdditionalInfo(String key, String value) {
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment();
        }
    }
}
