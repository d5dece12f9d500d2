/*
 * Holds what a card-payment signature screen shows: amount, card and cardholder details, payee,
 * button labels, legal texts and an images map, each filled by a setter and read back by a getter.
 * Values are stored as given. Only three getters derive anything: the legal text falls back to its
 * long variant, card-scheme logos are pulled out of the images map, and a card-number suffix is
 * cut on demand. The screen variant is set either as an enum or from a string that is upper-cased
 * and matched to a constant.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class SignatureData extends RefEntity implements Serializable {

    /**
     * Screen variants; setType(String) upper-cases its input before matching, so these constant
     * names are exactly the strings it accepts.
     */
    public enum Type {
        SIGNATURE_CREDIT,
        SIGNATURE_ELV,
        SIGNATURE_ELV_LONG
    }

    public static final String SIGNATURE_SCREEN_TYPE = "signature_screen_type";

    /**
     * Resolves to the simple class name, "SignatureData".
     */
    public static final String LOG_TAG = SignatureData.class.getSimpleName();

    private String mAmount;
    private String mCancelButtonText;
    private String mCardNumber;
    private String mCardSchemeLogo;
    private String mCardholderName;
    /**
     * Untyped so mixed values fit; getCardSchemeLogos reads the entry under card_scheme_logo and
     * expects it to be a string-to-string map.
     */
    private Map<String, Object> mImages;
    private String mLegalText;
    private String mLongLegalText;
    private String mPayButtonText;
    private String mShortLegalText;
    private String mToBusiness;
    private Type mType;

    /* Getters */

    public String getAmount() {
        return mAmount;
    }

    public String getCancelButtonText() {
        return mCancelButtonText;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public String getCardSchemeLogo() {
        return mCardSchemeLogo;
    }

    /**
     * Returns null when there is no images map or no card_scheme_logo key. Only the cast to Map is
     * checked at runtime, so a map with non-string values fails with ClassCastException later,
     * where its entries are used.
     */
    public Map<String, String> getCardSchemeLogos() {
        // Hack to get a map<String, String>
        if (mImages == null || !mImages.containsKey("card_scheme_logo")) {
            return null;
        }
        return (Map<String, String>) mImages.get("card_scheme_logo");
    }

    public String getCardholderName() {
        return mCardholderName;
    }

    /**
     * Prefers the plain legal text and falls back to the long variant only when it is null; an
     * empty string still wins, and null comes back when both are unset.
     */
    public String getLegalText() {
        if (mLegalText != null) {
            return mLegalText;
        }
        return mLongLegalText;
    }

    public String getPayButtonText() {
        return mPayButtonText;
    }

    public String getShortLegalText() {
        return mShortLegalText;
    }

    public String getToBusiness() {
        return mToBusiness;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Returns the last length characters, e.g. card number "1234567890123456" with length 4 gives
     * "3456". A negative length or one longer than the number throws
     * StringIndexOutOfBoundsException, and an unset card number throws NullPointerException.
     */
    public String getSubstringOfCardNumber(int length) {
        String mCardNumber = this.mCardNumber;
        return mCardNumber.substring(mCardNumber.length() - length, this.mCardNumber.length());
    }

    /* Setters */

    public void setAmount(String amount) {
        this.mAmount = amount;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.mCancelButtonText = cancelButtonText;
    }

    public void setCardNumber(String cardNumber) {
        this.mCardNumber = cardNumber;
    }

    public void setCardSchemeLogo(String cardSchemeLogo) {
        this.mCardSchemeLogo = cardSchemeLogo;
    }

    public void setCardholderName(String cardholderName) {
        this.mCardholderName = cardholderName;
    }

    public void setImages(Map<String, Object> images) {
        this.mImages = images;
    }

    public void setLegalText(String legalText) {
        this.mLegalText = legalText;
    }

    public void setLongLegalText(String longLegalText) {
        this.mLongLegalText = longLegalText;
    }

    public void setPayButtonText(String payButtonText) {
        this.mPayButtonText = payButtonText;
    }

    public void setShortLegalText(String shortLegalText) {
        this.mShortLegalText = shortLegalText;
    }

    public void setToBusiness(String toBusiness) {
        this.mToBusiness = toBusiness;
    }

    public void setType(Type type){
        this.mType = type;
    }

    @Override
    public String toString() {
        return "SignatureData{" +
                "mType=" + mType +
                ", mToBusiness='" + mToBusiness + '\'' +
                ", mAmount='" + mAmount + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                ", mCardSchemeLogo='" + mCardSchemeLogo + '\'' +
                ", mCardNumber='" + mCardNumber + '\'' +
                ", mLegalText='" + mLegalText + '\'' +
                ", mShortLegalText='" + mShortLegalText + '\'' +
                ", mLongLegalText='" + mLongLegalText + '\'' +
                ", mPayButtonText='" + mPayButtonText + '\'' +
                ", mCancelButtonText='" + mCancelButtonText + '\'' +
                ", mImages=" + mImages +
                '}';
    }

    /**
     * Upper-cases with Locale.US so a device locale such as Turkish cannot change the letter
     * mapping, e.g. "signature_elv_long" becomes SIGNATURE_ELV_LONG. An unknown name throws
     * IllegalArgumentException and null throws NullPointerException, leaving mType unchanged in
     * both cases.
     */
    public void setType(String type){
        this.mType = Type.valueOf(type.toUpperCase(Locale.US));
    }
}
