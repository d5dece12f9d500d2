package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import java.math.BigDecimal;

/**
 * Shows the amount typed on the keypad. Digits fill in from the right like a till: typing 1, 2, 3
 * gives 1.23. The text shrinks to fit the width, never growing past the maximum text size.
 */
public class TerminalMoneyTextView extends TextView {

    /**
     * The longest amount that can be typed, in minor units: 9 digits, 9,999,999.99.
     */
    private static final int MAX_DIGITS = 9;

    private final StringBuilder mDigits = new StringBuilder();
    private String mCurrency;
    private float mMaxTextSize;

    public TerminalMoneyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        updateText();
    }

    /**
     * Leading zeros are not kept. Returns false, leaving the amount as it is, when the amount is
     * already as long as it may be.
     */
    public boolean addDigit(int digit) {
        if (mDigits.length() >= MAX_DIGITS) {
            return false;
        }
        if (digit != 0 || mDigits.length() > 0) {
            mDigits.append(digit);
            updateText();
        }
        return true;
    }

    public void deleteDigit() {
        if (mDigits.length() > 0) {
            mDigits.deleteCharAt(mDigits.length() - 1);
            updateText();
        }
    }

    public void clear() {
        mDigits.setLength(0);
        updateText();
    }

    public boolean isEmpty() {
        return mDigits.length() == 0;
    }

    public BigDecimal getAmount() {
        BigDecimal minorUnits = isEmpty() ? BigDecimal.ZERO : new BigDecimal(mDigits.toString());
        return minorUnits.movePointLeft(LocalMoneyFormatUtils.getDecimalPlaces());
    }

    /**
     * The amount is rounded to the local decimal places. Digits beyond the maximum are cut from
     * the left.
     */
    public void setAmount(BigDecimal amount) {
        mDigits.setLength(0);
        if (amount != null) {
            String digits = LocalMoneyFormatUtils.roundAmount(amount).unscaledValue().abs().toString();
            if (digits.length() > MAX_DIGITS) {
                digits = digits.substring(digits.length() - MAX_DIGITS);
            }
            mDigits.append(digits.replaceFirst("^0+", ""));
        }
        updateText();
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
        updateText();
    }

    public void setMaxTextSize(int maxTextSize) {
        mMaxTextSize = maxTextSize;
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void updateText() {
        setText(LocalMoneyFormatUtils.formatAmount(getAmount(), mCurrency));
        fitText();
    }

    /**
     * Starts at the maximum size and steps down until the text fits the width. Before layout the
     * width is unknown and the maximum size is used.
     */
    private void fitText() {
        float size = mMaxTextSize;
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (available > 0) {
            String text = getText().toString();
            Paint paint = new Paint(getPaint());
            paint.setTextSize(size);
            while (size > 1 && paint.measureText(text) > available) {
                size -= 1;
                paint.setTextSize(size);
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
