package com.fenvevo.merchant.Models;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

/**
 * A product that can be put in the order pad: a catalogue product with one or more prices, or a
 * custom item (a typed-in amount) that has a single price and gets its id from the order pad.
 * Prices are addressed by their index in the product's price list.
 */
public class kcProduct extends kcEntity {

    /**
     * One price of a product: the server's price id, its label and the net amount.
     */
    public static class Price {
        private final int mId;
        private final String mLabel;
        private final BigDecimal mNetAmount;

        public Price(int id, String label, BigDecimal netAmount) {
            mId = id;
            mLabel = label;
            mNetAmount = netAmount;
        }
    }

    private final String mTitle;
    private final int mVatId;
    private final boolean mCustomItem;
    private final List<Price> mPrices;

    public kcProduct(int id, String title, int vatId, List<Price> prices) {
        this(id, title, vatId, false, prices);
    }

    /**
     * A custom item with the given net amount. Its id is set when it is added to the order pad.
     */
    public kcProduct(String title, BigDecimal netAmount, int vatId) {
        this(0, title, vatId, true, Collections.singletonList(new Price(0, null, netAmount)));
    }

    private kcProduct(int id, String title, int vatId, boolean customItem, List<Price> prices) {
        mId = id;
        mTitle = title;
        mVatId = vatId;
        mCustomItem = customItem;
        mPrices = prices;
    }

    public BigDecimal getNetBalance(int priceIndex) {
        return mPrices.get(priceIndex).mNetAmount;
    }

    public int getPriceIdFrom(int priceIndex) {
        return mPrices.get(priceIndex).mId;
    }

    public String getPriceLabelOnly(int priceIndex) {
        return mPrices.get(priceIndex).mLabel;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getVatId() {
        return mVatId;
    }

    public boolean isCustomItem() {
        return mCustomItem;
    }
}
