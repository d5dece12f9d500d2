/*
 * Gives live feedback on a phone-number field. After each edit the text turns the error colour
 * when PhoneNumberValidator rejects it for the spec and business country. The linked button is
 * enabled only while the field is non-empty.
 */
package com.fenvevo.merchant.validators;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.util.ViewUtils;

public class ValidPhoneWatcher extends Utils.AfterTextChangedOnlyTextWatcher {

    private Activity mActivity;
    private EditText mEditText;
    private int mDefaultEditTextColour;
    private int mErrorColour;
    private PhoneSpec mSpec;
    private View mButton;
    private String mBusinessCountryCode;

    public ValidPhoneWatcher(Activity activity, EditText editText, View button, PhoneSpec spec, String businessCountryCode ) {
        mActivity = activity;
        mEditText = editText;
        mButton = button;
        mSpec = spec;
        mBusinessCountryCode = businessCountryCode;
        // Captured once here, so a valid number restores the field's original colour.
        mDefaultEditTextColour = editText.getCurrentTextColor();
        mErrorColour = mActivity.getResources().getColor(R.color.sumup_error);
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean isPhoneValid = PhoneNumberValidator.isPhoneValid(s, mSpec, mBusinessCountryCode);
        mEditText.setTextColor( isPhoneValid ? mDefaultEditTextColour : mErrorColour);

        boolean isNotEmpty = s.length() > 0;
        ViewUtils.setEnabled(mButton, isNotEmpty);
        // Emptying the field also sets a required-data error and plays the shake animation.
        if (!isNotEmpty) {
            mEditText.setError(mActivity.getString(R.string.L10N_Err_MustProvideData));
            ViewUtils.shakeView(mEditText);
        }
    }
}
