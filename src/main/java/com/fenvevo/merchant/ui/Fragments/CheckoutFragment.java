/*
 * Builds a vertical layout in code from the Screen and FlowState stored in the arguments.
 * createField records each field's EditText in mFields in layout order, and records a
 * FieldValidator in mValidators for fields that declare validation; both are filled in
 * onCreateView and read when a button is pressed. A press runs press, then an optional
 * confirmation dialog, then validateAndCarryOut, then carryOut. carryOut gathers each field's text
 * under its ref.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Section;
import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.ui.CardIconUpdater;
import com.fenvevo.merchant.validators.CardNumberTextWatcher;
import com.fenvevo.merchant.validators.FieldValidator;
import com.fenvevo.merchant.validators.ValidPhoneWatcher;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One screen of the checkout flow. A server-driven screen comes in the arguments, put there by
 * CheckoutFragmentFactory; this base shows its text, the fields of its sections (a card number field
 * grouped by CardNumberTextWatcher with the scheme's icon, a phone field checked by ValidPhoneWatcher, each
 * with its FieldValidator) and its buttons. A button's press asks its confirmation, checks the fields when it applies
 * validation, then hands its directive with the fields' values to the checkout (LoadSumUpPaymentsActivity).
 */
public class CheckoutFragment extends Fragment {

    /**
     * Package-private so CheckoutFragmentFactory writes the same keys this class reads.
     */
    static final String ARG_SCREEN = "screen";
    static final String ARG_FLOW_STATE = "flow_state";

    /**
     * Insertion order keeps the params in the same order as the fields on screen.
     */
    private final Map<Field, EditText> mFields = new LinkedHashMap<>();
    private final List<FieldValidator> mValidators = new ArrayList<>();
    /**
     * Stays null when there is no screen, and showMessage then ignores calls.
     */
    private TextView mMessage;

    @Nullable
    Screen getScreen() {
        // Null when there are no arguments or no screen under the key.
        return getArguments() != null ? (Screen) getArguments().getSerializable(ARG_SCREEN) : null;
    }

    /**
     * The title the hosting screen shows above this one, or null for none.
     */
    @Nullable
    public String getTitle() {
        final Screen screen = getScreen();
        return screen != null ? screen.getTitle() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView text = new TextView(getActivity());
        layout.addView(text);
        final Screen screen = getScreen();
        if (screen == null) {
            // Without a screen only an empty text view is shown: no fields, no buttons, and
            // mMessage stays null.
            return layout;
        }
        text.setText(screen.getText());
        mMessage = new TextView(getActivity());
        mMessage.setText(screen.getMessage());
        layout.addView(mMessage);
        // Buttons are built before the fields so the first one can be handed to createField, even
        // though the row is added below the fields.
        final LinearLayout buttons = new LinearLayout(getActivity());
        for (final ButtonData buttonData : screen.getButtons()) {
            final Button button = new Button(getActivity());
            button.setText(buttonData.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(buttonData);
                }
            });
            buttons.addView(button);
        }
        for (Section section : screen.getSections()) {
            for (Field field : section.getFields()) {
                // getChildAt(0) returns null when the screen has no buttons, so the phone watcher
                // then gets null.
                layout.addView(createField(field, buttons.getChildAt(0)));
            }
        }
        layout.addView(buttons);
        return layout;
    }

    private View createField(Field field, View button) {
        final EditText editText = new EditText(getActivity());
        editText.setHint(field.getPlaceholderText());
        editText.setInputType(field.getKeyboardType().getType());
        // Every field is recorded, with or without validation, so its value is still sent with the
        // directive.
        mFields.put(field, editText);
        if (!field.hasValidation()) {
            return editText;
        }
        final Validation validation = field.getValidation();
        mValidators.add(new FieldValidator(editText, validation));
        // A phone field is checked against the validation's phone spec and the business country
        // code taken from CoreState's UserModel.
        if (validation.getType() == Validation.Type.PHONE) {
            editText.addTextChangedListener(new ValidPhoneWatcher(getActivity(), editText, button, validation.getPhoneSpec(),
                    CoreState.Instance().get(UserModel.class).getBusinessCountryCode()));
        } else if (validation.getType() == Validation.Type.LUHN) {
            // A card number field is returned as a row with the scheme icon to the left of the
            // input, and the icon is updated on each change.
            final LinearLayout row = new LinearLayout(getActivity());
            final ImageView icon = new ImageView(getActivity());
            row.addView(icon);
            row.addView(editText);
            editText.addTextChangedListener(new CardNumberTextWatcher(editText, new CardIconUpdater() {
                @Override
                public void updateDrawableForInput(String cardNumberInput) {
                    final CardScheme cardScheme = findCardScheme(cardNumberInput);
                    if (cardScheme == null) {
                        // No matching scheme clears the icon.
                        icon.setImageDrawable(null);
                    } else {
                        // The icon is loaded from the scheme's URL by Universal Image Loader.
                        ImageLoader.getInstance().displayImage(cardScheme.getIconUrl(getActivity()), icon);
                    }
                }
            }));
            return row;
        }
        // Other validation types keep a plain input, checked only by its FieldValidator.
        return editText;
    }

    /**
     * Shows the reader's prompt (or null for none) under the screen's text.
     */
    public void showMessage(String message) {
        if (mMessage != null) {
            mMessage.setText(message);
        }
    }

    private void press(final ButtonData buttonData) {
        final Confirmation confirmation = buttonData.getConfirmation();
        // A missing or invalid confirmation skips the dialog and goes straight to validation.
        if (confirmation == null || !buttonData.hasValidConfirmation()) {
            validateAndCarryOut(buttonData);
            return;
        }
        // OK takes the same validation path as an unconfirmed press. Cancel carries out only the
        // cancel directive, if there is one; otherwise the dialog just closes.
        new AlertDialog.Builder(getActivity())
                .setTitle(confirmation.getNotification().getTitle())
                .setMessage(confirmation.getNotification().getMessage())
                .setPositiveButton(confirmation.getOkText(), (dialog, which) -> validateAndCarryOut(buttonData))
                .setNegativeButton(confirmation.getCancelText(), (dialog, which) -> {
                    if (buttonData.hasCancelDirective()) {
                        // The cancel directive is carried out without validating the fields.
                        carryOut(buttonData.getCancelDirective());
                    }
                })
                .show();
    }

    private void validateAndCarryOut(ButtonData buttonData) {
        boolean valid = true;
        // Buttons that do not apply validation carry out their directive whatever the fields hold.
        if (buttonData.isApplyValidation()) {
            for (FieldValidator validator : mValidators) {
                // The &= operator lets every validator run even after one fails; results true,
                // false, true leave valid false.
                valid &= validator.validate();
            }
        }
        if (valid) {
            carryOut(buttonData.getDirective());
        }
    }

    /**
     * The directive goes to the checkout with the fields' values by their refs.
     */
    private void carryOut(Directive directive) {
        final Params params = new Params();
        for (Map.Entry<Field, EditText> field : mFields.entrySet()) {
            // The raw text of each field is sent under its ref, empty strings included.
            params.putPropertyByFieldRef(field.getKey().getRef(), field.getValue().getText().toString());
        }
        // Under any other host activity the directive is dropped.
        if (getActivity() instanceof LoadSumUpPaymentsActivity) {
            ((LoadSumUpPaymentsActivity) getActivity()).carryOut(directive, params);
        }
    }

    /**
     * The scheme of the card number typed so far among the account's readers, or null.
     */
    @Nullable
    private CardScheme findCardScheme(String cardNumberInput) {
        // The flow state comes from the same arguments; without it or its readers no icon is
        // shown.
        final FlowState flowState = (FlowState) getArguments().getSerializable(ARG_FLOW_STATE);
        if (flowState == null || flowState.getReaders() == null) {
            return null;
        }
        for (Reader reader : flowState.getReaders()) {
            // Spaces are removed first, so "4111 11" is looked up as "411111". Readers are asked
            // in list order and the first match wins.
            final CardScheme cardScheme = reader.getCardScheme(cardNumberInput.replace(" ", ""));
            if (cardScheme != null) {
                return cardScheme;
            }
        }
        return null;
    }

    /**
     * Whether the hosting screen shows the order total above this one.
     */
    protected boolean shouldShowTotalBar() {
        // Subclasses override this to hide the total bar; the base always shows it.
        return true;
    }
}
