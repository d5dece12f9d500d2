/*
 * Stand-in for the card-reader vendor SDK's login request (the real SDK cannot be had here): only the
 * builder that sumup.payment.SumUpHelper calls. The stand-in login checks the app's SumUp settings instead
 * (SumUpStandInActivity), so the affiliate key is not kept.
 */
package com.fenvevo.merchant.api;

public final class SumUpLogin {

    private SumUpLogin() {
    }

    public static Builder builder(String affiliateKey) {
        return new Builder();
    }

    public static final class Builder {

        public SumUpLogin build() {
            return new SumUpLogin();
        }
    }
}
