/*
 * Validates an EditText against a server-supplied Validation rule. If the rule has a typing
 * pattern, a watcher rechecks the text after each edit, stores the result in validWhenTyping and
 * shows the typing error. validate() then runs the required check and the full pattern, plus the
 * checksum for Luhn rules, and sets the final error message. isValid() runs the same checks
 * without the Luhn step and without touching the error display.
 */
package com.fenvevo.merchant.validators;

import android.text.Editable;
import android.widget.EditText;

import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

/**
 * Holds a {@link EditText} and a {@link Validation} to validate the input. Sets a custom error message.
 *
 */
public class FieldValidator extends Validator {
    private final EditText mField;
    private final Validation mValidation;
    private boolean validWhenTyping = true;

    public FieldValidator(EditText field, Validation validation) {
        super(field.getCurrentTextColor());
        mField = field;
        mValidation = validation;
        // This runs after both fields are assigned, because it reads mValidation at once and the
        // watcher reads mField on every edit.
        addValidationWhileTyping();
    }

    /**
     * Adds a {@link android.text.TextWatcher} to the field that validates only on afterTextChanged.
     */
    private void addValidationWhileTyping() {
        if (mValidation.getRegexDuringTyping() != null) {
            mField.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String text = prepareForValidation(s.toString());
                    validWhenTyping = isValidOnPattern(text, mValidation.getRegexWhileTypingPattern());
                    setErrorMessage(mField, validWhenTyping, mValidation.getErrorDuringTyping());
                }
            });
        }
    }

    private String prepareForValidation(String text) {
        // Luhn rules strip whitespace first, so "4111 1111" is checked as "41111111".
        if (requiresLuhnValidation()) {
            return StringUtils.removeWhiteSpaces(text);
        } else {
            return text;
        }
    }

    private boolean requiresLuhnValidation() {
        return Validation.Type.LUHN.equals(mValidation.getType());
    }

    @Override
    public boolean isValid() {
        String text = prepareForValidation(mField.getText().toString());
        return validWhenTyping && isValidAsRequired(text, mValidation.isOptional()) && isValidOnPattern(text, mValidation.getRegexPattern());
    }

    @Override
    public boolean validate() {
        boolean valid = true;
        String text = prepareForValidation(mField.getText().toString());
        // When the typing check has failed, the typing error stays on screen and false is returned
        // without running the full checks.
        if (validWhenTyping) {
            valid = isValidAsRequired(text, mValidation.isOptional()) && isValidOnPattern(text, mValidation.getRegexPattern());
            if (valid && requiresLuhnValidation()) {
                valid = Utils.LuhnCheck.isValid(text);
            }
            setErrorMessage(mField, valid, mValidation.getErrorMessage());
        }
        return validWhenTyping && valid;
    }

}
