package com.fenvevo.merchant.ui;

/**
 * Shows the icon of the card scheme that the card number typed so far belongs to.
 */
public interface CardIconUpdater {

    void updateDrawableForInput(String cardNumberInput);
}
