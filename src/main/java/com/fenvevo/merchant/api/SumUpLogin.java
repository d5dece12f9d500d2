/*
 * Holds the affiliate key that SumUpAPI.openLoginActivity puts in the login intent; an instance
 * comes only from builder(key).build(), and its key cannot change afterwards.
 */
package com.fenvevo.merchant.api;

/**
 * An affiliate app's login request: the affiliate key it logs in under.
 */
public final class SumUpLogin {

    private final String mAffiliateKey;

    private SumUpLogin(String affiliateKey) {
        mAffiliateKey = affiliateKey;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public String getAffiliateKey() {
        return mAffiliateKey;
    }

    public static final class Builder {
        private final String mAffiliateKey;

        private Builder(String affiliateKey) {
            mAffiliateKey = affiliateKey;
        }

        /**
         * Each call makes a new SumUpLogin with the builder's key, which may be null.
         */
        public SumUpLogin build() {
            return new SumUpLogin(mAffiliateKey);
        }
    }
}
