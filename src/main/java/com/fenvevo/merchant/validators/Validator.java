package com.fenvevo.merchant.validators;

import android.text.TextUtils;
import android.widget.EditText;

import com.fenvevo.merchant.R;

import java.util.regex.Pattern;

/**
 * Base of the input validators. isValid only answers; validate also shows the outcome on the
 * field: the error and the error colour, or the field's own colour again.
 */
public abstract class Validator {
    private final int mDefaultTextColor;

    protected Validator(int defaultTextColor) {
        mDefaultTextColor = defaultTextColor;
    }

    public abstract boolean isValid();

    public abstract boolean validate();

    /**
     * Empty text passes unless the input is required; only an explicit true makes it optional.
     */
    protected boolean isValidAsRequired(String text, Boolean optional) {
        return Boolean.TRUE.equals(optional) || !TextUtils.isEmpty(text);
    }

    /**
     * The whole text must match. No pattern, or empty text (left to isValidAsRequired), passes.
     */
    protected boolean isValidOnPattern(String text, Pattern pattern) {
        return pattern == null || TextUtils.isEmpty(text) || pattern.matcher(text).matches();
    }

    protected void setErrorMessage(EditText field, boolean valid, String errorMessage) {
        if (valid) {
            field.setError(null);
            field.setTextColor(mDefaultTextColor);
        } else {
            field.setError(errorMessage);
            field.setTextColor(field.getResources().getColor(R.color.sumup_error));
        }
    }
}
