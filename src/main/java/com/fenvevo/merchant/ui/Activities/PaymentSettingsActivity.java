package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutPreference;
import com.fenvevo.merchant.Models.UserModel;

/**
 * The merchant's payment settings: the checkout preferences of the account, the selected one
 * checked.
 */
public class PaymentSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UserModel userModel = CoreState.Instance().get(UserModel.class);
        final RadioGroup preferences = new RadioGroup(this);
        for (CheckoutPreference checkoutPreference : userModel.getCheckoutPreferences()) {
            final RadioButton button = new RadioButton(this);
            button.setId(checkoutPreference.getId());
            button.setText(checkoutPreference.getTitle());
            button.setEnabled(false);
            preferences.addView(button);
        }
        preferences.check(userModel.getSelectedCheckoutPreferenceId());
        setContentView(preferences);
    }
}
