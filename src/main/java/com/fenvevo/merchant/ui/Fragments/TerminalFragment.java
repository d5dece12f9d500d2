/*
 * Amount-entry screen for plain terminal charges, manual item entry, two barcode-driven modes and
 * cash checkout, with the active mode held in mTerminalMode. Keypad presses go into the money
 * view, while description EditTexts supply text joined with "~". These fields are built from the
 * user's configured fields, or a single unvalidated one. The charge button checks the amount, cash
 * sufficiency and field validators, then onHandleEnter hands amount, VAT id and description to the
 * OnEnterListener. Input toggles between the keypad and a child BarcodeFragment, and a global
 * layout listener tracks the soft keyboard to hide the payment input and check the first
 * description when the keyboard closes. In cash checkout the typed amount is compared with the
 * order total to show change or the sum still required, and a cash drawer may be opened.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.BarcodeHelper;
import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.print.ReceiptPrintService;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Interfaces.BarcodeScanner;
import com.fenvevo.merchant.ui.Views.SegmentedButton;
import com.fenvevo.merchant.ui.Views.TerminalKeyboardView;
import com.fenvevo.merchant.ui.Views.TerminalMoneyTextView;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.KeyboardUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.ViewUtils;
import com.fenvevo.merchant.validators.FieldValidator;

import icepick.Icepick;
import icepick.State;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class TerminalFragment extends CheckoutFragment {

    /**
     * Joins the description fields into one string and splits a stored product title back into
     * fields, so text containing "~" comes back as extra pieces on refill.
     */
    private static final String DELIMITER_DESC = "~";
    private static final int INDEX_NOT_FOUND = -1;
    /**
     * Measured in dp and converted to px in the layout listener; a hidden strip taller than this
     * counts as an open soft keyboard.
     */
    private static final int THRESHOLD_SIZE_KEYBOARD_VISIBLE = 200;
    private static final int BARCODE_DHL_LENGTH = 10;
    private OnEnterListener mListener;
    private TerminalMoneyTextView mMoneyView;
    private SegmentedButton mVatSelector;
    /**
     * VAT rate id sent with onEnter; set from the default rate in onResume and from the clicked
     * segment's view id in the VAT selector.
     */
    private int mSelectedVatId;
    @Inject
    EventTracker mTracker;
    @Inject
    UserModel mUserModel;
    @Inject
    ReaderLibManager mReaderLibManager;
    /**
     * Starts as KEYBOARD; only startScanningForBarcode and stopScanningForBarcode change it, and
     * the layout listener ignores layout passes while it is BARCODE.
     */
    private InputMode mInputMode = InputMode.KEYBOARD;
    private BarcodeFragment mBarcodeFragment;
    private FrameLayout mBarcodeInput;
    /**
     * Previous scan, kept so that a new scan replaces it inside the description instead of being
     * appended a second time.
     */
    private String mLastScanResult;
    /**
     * One entry per description EditText in display order; index 0 gets the barcode icon, the
     * alerts and the scan results.
     */
    private List<ValidatingDescriptionField> mValidatedDescriptionFields = new ArrayList<>();
    /**
     * Requires exactly BARCODE_DHL_LENGTH digits; the same length caps the first field's input in
     * the isDhlApp build.
     */
    private final Pattern BARCODE_DHL_REGEX = Pattern.compile("\\d{" + BARCODE_DHL_LENGTH + "}");
    @State
    TerminalMode mTerminalMode;

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mInputMode != InputMode.KEYBOARD) {
                return;
            }

            final View decorView = getView();
            if (decorView == null) {
                return;
            }

            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);

            int screenHeight = decorView.getRootView().getHeight();
            // Height hidden below the visible frame. For example, a root of 1920 px with a visible
            // frame of 1200 px gives 720 px, which exceeds 200 dp at 3x density (600 px), so the
            // keyboard counts as visible.
            int keypadHeight = screenHeight - (r.bottom - r.top);

            if (keypadHeight > ViewUtils.convertDpToPx(getContext(), THRESHOLD_SIZE_KEYBOARD_VISIBLE)) {
                // keyboard visible
                mKeyboardVisible = true;
                mPaymentInput.setVisibility(View.INVISIBLE);
            } else {
                // keyboard hidden
                mPaymentInput.setVisibility(View.VISIBLE);

                // Only a visible-to-hidden change goes on, so repeated layout passes with the
                // keyboard closed do not show the alert again.
                if (!mKeyboardVisible) {
                    return;
                }
                mKeyboardVisible = false;

                final EditText description = getFirstDescription();
                if (description == null) {
                    return;
                }

                final String text = description.getText().toString();
                // Checks the first description once the keyboard closes; showAlert does nothing
                // for NONE.
                final Alert alert = getAlertToShow(text);
                showAlert(alert);
            }
        }
    };
    private LinearLayout mPaymentInput;
    private TextView mMoneyRequiredView;
    private TextView mMoneyTotalView;
    private TextView mMoneyRequiredNote;
    /**
     * Reset in onResume so wakePinPlus sends at most one wake request per resume.
     */
    private boolean mWakePinPlusSent = false;
    private boolean mKeyboardVisible = false;
    private RelativeLayout mMoneyRequiredLabel;
    private LinearLayout mMoneyTotalLabel;
    private TextView mReceivedNote;
    /**
     * Cash-checkout state. mCashDrawerEnabled is computed in updateUIForCashScreen, and
     * mHaveEnoughCash blocks the charge button. mHaveOpenedDrawer stops the drawer reopening until
     * the amount falls below the total again.
     */
    private boolean mCashDrawerEnabled;
    private boolean mHaveOpenedDrawer;
    private boolean mHaveEnoughCash;

    /**
     * Goes through TerminalFragmentBuilder so the mode lands in the arguments and is read back by
     * injectArguments in onCreate.
     */
    public static TerminalFragment newInstanceForMode(final TerminalMode terminalMode) {
        return new TerminalFragmentBuilder().terminalMode(terminalMode).build();
    }

    @Nullable
    @Override
    public String getTitle() {
        if (isCashCheckout()) {
            return getString(R.string.cash_checkout_title);
        }
        return null;
    }

    public TerminalMoneyTextView getMoneyView() {
        return mMoneyView;
    }

    public boolean hasOnEnterListener() {
        return mListener != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hidden state keeps the soft keyboard closed on entry, and adjust-pan pans the window
        // rather than resizing it, which keeps the layout listener's height comparison meaningful.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        endDescriptionInput();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final View view = getView();
        // Reloads the keypad from its XML after a configuration change; getView() is assumed
        // non-null here.
        final TerminalKeyboardView keyboard = view.findViewById(R.id.keyboard);
        keyboard.setKeyboard(new Keyboard(getActivity(), R.xml.keyboard_terminal));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes first, then the Icepick restore, then argument injection. The
        // part_of_checkout flag finally overrides whatever mode those set.
        CoreState.Instance().inject(this);
        Icepick.restoreInstanceState(this, savedInstanceState);
        TerminalFragmentBuilder.injectArguments(this);

        if (this.getArguments().getBoolean("part_of_checkout")) {
            mTerminalMode = TerminalMode.CASH_CHECKOUT;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // If logged out, do not display a view
        if (!mUserModel.isLoggedIn()) {
            // With no view, the lifecycle methods below return early on their getView() null
            // checks.
            return null;
        }

        final View view = inflater.inflate(R.layout.terminal, null, false);

        view.setFocusableInTouchMode(true);

        mMoneyRequiredLabel = view.findViewById(R.id.money_required_label);
        mMoneyRequiredView = view.findViewById(R.id.money_required);
        mMoneyRequiredNote = view.findViewById(R.id.money_required_note);
        mMoneyTotalLabel = view.findViewById(R.id.money_total_label);
        mMoneyTotalView = view.findViewById(R.id.money_total);
        mReceivedNote = view.findViewById(R.id.money_received_note);
        mMoneyView = view.findViewById(R.id.money);

        mMoneyView.setCurrency(OrderModel.Instance().getCurrency());
        mMoneyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the amount closes the scanner in barcode mode. In keyboard mode it hides
                // the soft keyboard only when the first description raises no alert; otherwise the
                // alert is shown and the keyboard stays.
                if (isBarcodeInputSelected()) {
                    stopScanningForBarcode();
                } else if (isKeyboardInputSelected()) {
                    final EditText description = getFirstDescription();
                    if (description == null) {
                        endDescriptionInput();
                        return;
                    }

                    final String text = description.getText().toString();
                    final Alert alert = getAlertToShow(text);
                    if (alert == Alert.NONE) {
                        endDescriptionInput();
                    } else {
                        showAlert(alert);
                    }
                }
            }
        });

        mPaymentInput = view.findViewById(R.id.payment_input);
        mBarcodeInput = view.findViewById(R.id.barcode_input);

        if (shouldShowTaxes()) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // On screens below 320 dpi the amount's maximum text size is halved whenever the VAT
            // selector is shown (MANUAL_ENTRY only).
            if (dm.densityDpi < 320) { // below xhdpi
                mMoneyView.setMaxTextSize((int) (mMoneyView.getTextSize() / 2));
            }
        }

        // Runs before setUpDescriptionFields, so in TERMINAL mode the refill finds no fields yet;
        // onResume repeats fillWithExistingOrder once they exist.
        updateBalance();
        setUpVatSelector(view);
        setUpKeyboardView(view);
        setUpChargeButton(view);
        setUpDescriptionFields(view, inflater);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.screen("/terminal");

        mWakePinPlusSent = false;

        if (getView() == null) {
            return;
        }

        // Repeated after the description fields exist, so the stored descriptions reach them.
        fillWithExistingOrder();

        VatRateHelper.addVatRatesToUI(mVatSelector, mUserModel.getVatRates());

        final VatRate defaultVatRate = mUserModel.getDefaultVatRate();
        if (defaultVatRate != null) {
            // Each resume resets the selection to the default rate; without a default the previous
            // id is kept.
            mSelectedVatId = defaultVatRate.getId();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        final View view = getView();
        if (view == null) {
            return;
        }

        // Paired with the removal in onStop, so the listener is only active between start and
        // stop.
        view.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        if (!CoreState.Instance().isDhlApp()) {
            return;
        }

        // In the isDhlApp build, DELIVERY and PICKUP open directly in barcode mode, since
        // switchInputMode starts from KEYBOARD.
        if (mTerminalMode == TerminalMode.DELIVERY || mTerminalMode == TerminalMode.PICKUP) {
            switchInputMode();
        }
    }

    @Override
    public void onStop() {
        final View view = getView();
        if (view == null) {
            super.onStop();
            return;
        }

        view.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);

        // Stops the child scanner before super.onStop and returns the mode to KEYBOARD, so the
        // next start begins in keypad mode.
        if (isBarcodeInputSelected()) {
            stopScanningForBarcode();
        }

        super.onStop();
    }

    public void setOnEnterListener(OnEnterListener listener) {
        mListener = listener;
    }

    /**
     * Returns NONE outside the isDhlApp build or for empty text. Otherwise it gives
     * INVALID_BARCODE when BarcodeHelper rejects the text against the ten-digit pattern (e.g.
     * "12345"), DUPLICATE_BARCODE when the barcode is already in the order, and NONE if neither
     * applies.
     */
    private Alert getAlertToShow(final String text) {
        if (!CoreState.Instance().isDhlApp()) {
            return Alert.NONE;
        }

        if (!(text.length() > 0)) {
            return Alert.NONE;
        } else if (!BarcodeHelper.isValidBarcode(BARCODE_DHL_REGEX, text)) {
            return Alert.INVALID_BARCODE;
        } else if (BarcodeHelper.isBarcodeInOrder(text)) {
            return Alert.DUPLICATE_BARCODE;
        }
        return Alert.NONE;
    }

    private String getChargeButtonLabel() {
        switch (mTerminalMode) {
            case MANUAL_ENTRY:
                return getString(R.string.sumup_add_item);
            case DELIVERY:
                return getString(R.string.sumup_dhl_title_delivery);
            case PICKUP:
                return getString(R.string.sumup_dhl_title_pickup);
            // The default covers TERMINAL and CASH_CHECKOUT.
            default:
                return getString(R.string.sumup_order_charge);
        }
    }

    /**
     * The custom item description is stored as the title of the first order item's product.
     *
     * @return the last, already entered custom item description
     */
    private String getCustomItemDescription() {
        // Requires an item at index 0; fillWithExistingOrder only calls this after confirming the
        // order holds exactly one item.
        return OrderModel.Instance().getOrderItem(0).getProduct().getTitle();
    }

    private String getDescriptionText() {
        // Joins each field's live text through ValidatingDescriptionField.toString. Fields "A" and
        // "B" give "A~B", and an empty first field still counts, so "" and "B" give "~B".
        return TextUtils.join(DELIMITER_DESC, mValidatedDescriptionFields);
    }

    /**
     * @return The first description field or null.
     */
    @Nullable
    private EditText getFirstDescription() {
        if (mValidatedDescriptionFields.isEmpty()) {
            return null;
        }
        return mValidatedDescriptionFields.get(0).getEditText();
    }

    /**
     * @return The first description field's left compound drawable (the usual bar code scan  icon) or null.
     */
    @Nullable
    private Drawable getFirstDescriptionLeftCompoundDrawable() {
        final EditText firstDescription = getFirstDescription();
        if (firstDescription == null) {
            return null;
        }
        // Index 0 of getCompoundDrawables is the left drawable; this is null when none was set.
        return firstDescription.getCompoundDrawables()[0];
    }

    /**
     * Hides all description fields.
     */
    private void hideDescription() {
        for (ValidatingDescriptionField validatingDescriptionField : mValidatedDescriptionFields) {
            validatingDescriptionField.getEditText().setVisibility(View.GONE);
        }
    }

    private boolean isBarcodeInputSelected() {
        return mInputMode == InputMode.BARCODE;
    }

    private boolean isCashCheckout() {
        return mTerminalMode == TerminalMode.CASH_CHECKOUT;
    }

    private boolean isKeyboardInputSelected() {
        return mInputMode == InputMode.KEYBOARD;
    }

    /**
     * Fields without a validator always pass; the loop stops at the first validator that fails.
     */
    private boolean isValidDescription() {
        for (ValidatingDescriptionField field : mValidatedDescriptionFields) {
            final FieldValidator validator = field.getValidator();
            if (validator != null && !validator.validate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only in TERMINAL mode: a one-item order is loaded back into the amount and description
     * fields, while any other item count clears the order pad, the amount and every field.
     */
    private void fillWithExistingOrder() {
        if (mTerminalMode != TerminalMode.TERMINAL) {
            return;
        }

        if (OrderModel.Instance().getTotalItemCount() != 1) {
            new StringBuilder("Tried to update terminal mode with more than one product is not allowed: ")
                    .append(OrderModel.Instance().getCount());
            OrderModel.Instance().clearOrderPad();
            mMoneyView.clear();
            for (ValidatingDescriptionField field : mValidatedDescriptionFields) {
                field.getEditText().setText(null);
            }
            return;
        }

        mMoneyView.setAmount(OrderModel.Instance().getGrossAmount());
        // With the title "ref~note" and two fields, they get "ref" and "note"; a third field would
        // keep its text, and surplus pieces are dropped.
        final String[] descriptions = getCustomItemDescription().split(DELIMITER_DESC);
        for (int i = 0; i < mValidatedDescriptionFields.size() && i < descriptions.length; i++) {
            mValidatedDescriptionFields.get(i).getEditText().setText(descriptions[i]);
        }
    }

    private void onHandleEnter() {
        if (mListener != null) {
            // Sends the wake request before reading the amount, at most once per resume.
            wakePinPlus();

            final BigDecimal moneyValue = mMoneyView.getAmount();

            // The trimmed joined text. For DELIVERY and PICKUP a localized suffix is added after a
            // space, e.g. "1234567890" becomes "1234567890 " plus the suffix.
            String description = getDescriptionText().trim();

            switch (mTerminalMode) {
                case DELIVERY:
                    description = String.format("%s %s", description, getString(R.string.sumup_dhl_suffix_delivery));
                    break;
                case PICKUP:
                    description = String.format("%s %s", description, getString(R.string.sumup_dhl_suffix_pickup));
                    break;
            }

            mListener.onEnter(moneyValue, mSelectedVatId, description);
        }
    }

    /**
     * Positive button of both alerts: restarts scanning in barcode mode, or in keyboard mode
     * focuses the first description and opens the soft keyboard for editing.
     */
    private void onOkClicked() {
        switch (mInputMode) {
            case BARCODE:
                mBarcodeFragment.startScanning();
                break;
            case KEYBOARD:
                final EditText firstDescription = getFirstDescription();
                if (firstDescription != null) {
                    firstDescription.requestFocus();
                    KeyboardUtils.showKeyboard(firstDescription);
                }
                break;
        }
    }

    private void setUpBarcodeDescriptionField(final EditText editText) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.barcode));
        // Bounds form a square from the intrinsic height; the grey tint is swapped for the
        // highlight color while scanning.
        wrappedDrawable.setBounds(0, 0, wrappedDrawable.getIntrinsicHeight(), wrappedDrawable.getIntrinsicHeight());
        tintDrawable(wrappedDrawable, R.color.sumup_dark_grey);

        final Drawable[] compoundDrawables = editText.getCompoundDrawables();
        // Only the left drawable is replaced; top, right and bottom are kept.
        editText.setCompoundDrawables(wrappedDrawable, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);

        editText.setOnTouchListener(new View.OnTouchListener() {

            // Read when the listener is created, so it holds the width of the icon set just above.
            final int mLeftCompoundDrawableWidth = editText.getCompoundDrawables()[0].getIntrinsicWidth();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches left of the icon's width are consumed. On release the typed text is
                // checked, and the mode switches only when no alert is raised; touches elsewhere
                // fall through to normal editing.
                if ((int) event.getX() < mLeftCompoundDrawableWidth) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        final String text = editText.getText().toString();
                        final Alert alert = getAlertToShow(text);
                        showAlert(alert);
                        if (alert == Alert.NONE) {
                            switchInputMode();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        if (CoreState.Instance().isDhlApp()) {
            editText.setHint(getString(R.string.sumup_manual_entry));
            // In the isDhlApp build the field takes only digits, at most ten, matching the barcode
            // pattern.
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(BARCODE_DHL_LENGTH)});
            editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    private void setUpBarcodeFragment() {
        mBarcodeFragment = BarcodeFragment.newInstance();
        mBarcodeFragment.setListener(new BarcodeScanner.Listener() {
            @Override
            public boolean isValidResult(String result) {
                if (!CoreState.Instance().isDhlApp()) {
                    return true;
                }
                // Outside the isDhlApp build every result is accepted.
                return BarcodeHelper.isValidBarcode(BARCODE_DHL_REGEX, result);
            }

            @Override
            public void onResult(String result) {
                // DHL specific actions
                if (CoreState.Instance().isDhlApp()) {
                    // A duplicate shows the alert with the scan-again label and leaves the
                    // description as it was.
                    if (BarcodeHelper.isBarcodeInOrder(result)) {
                        showDuplicateBarcodeAlert(false);
                        return;
                    }
                }

                final EditText description = getFirstDescription();
                if (description == null) {
                    return;
                }
                // Writes into the first field via updateDescriptionWithScanResult, then remembers
                // this result for the next replacement.
                description.setText(updateDescriptionWithScanResult(description.getText(), mLastScanResult, result));
                mLastScanResult = result;

                // A successful scan returns to keyboard mode.
                stopScanningForBarcode();
            }
        });

        // Added as a child fragment into the barcode_input container, which
        // startScanningForBarcode then makes visible.
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.barcode_input, mBarcodeFragment);
        transaction.commit();
    }

    private void setUpChargeButton(final View view) {
        final Button chargeButton = view.findViewById(R.id.charge);
        chargeButton.setText(getChargeButtonLabel());
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText description = getFirstDescription();
                // Shakes the amount when it is empty, when cash checkout lacks enough cash, or
                // when any validator fails. Next, DELIVERY and PICKUP require a non-empty first
                // field. Only then is onEnter reached.
                if (mMoneyView.isEmpty() || (isCashCheckout() && !mHaveEnoughCash) || !isValidDescription()) {
                    ViewUtils.shakeView(mMoneyView);
                } else if (shouldRequireDescription() && description != null && !(description.getText().length() > 0)) {
                    ViewUtils.shakeView(getFirstDescription());
                } else {
                    onHandleEnter();
                }
            }
        });
    }

    private void setUpDescriptionFields(View view, LayoutInflater inflater) {
        final ViewGroup descriptionContainer = view.findViewById(R.id.description_fields);
        if (isCashCheckout()) {
            descriptionContainer.setVisibility(View.GONE);
        }

        final List<Field> descriptionFields = mUserModel.getTerminalDescriptionFields();
        // With no configured fields, one field without a validator is created, so the index-0
        // logic always has a field to use.
        if (descriptionFields.isEmpty()) {
            final EditText editText = (EditText) inflater.inflate(R.layout.terminal_description_field, null);
            bindDescriptionField(editText);
            mValidatedDescriptionFields.add(new ValidatingDescriptionField(editText, null));
            descriptionContainer.addView(editText);
        } else {
            for (final Field descriptionField : descriptionFields) {
                final EditText editText = (EditText) inflater.inflate(R.layout.terminal_description_field, null);
                editText.setHint(descriptionField.getPlaceholderText());
                bindDescriptionField(editText);
                // The validator is bound to this EditText and checked by isValidDescription on
                // charge.
                final FieldValidator descriptionFieldValidator = new FieldValidator(editText, descriptionField.getValidation());
                mValidatedDescriptionFields.add(new ValidatingDescriptionField(editText, descriptionFieldValidator));
                descriptionContainer.addView(editText);
            }
        }

        // Without scanning support, no field gets the barcode icon or touch handler, so
        // switchInputMode is reached only from onStart.
        if (!BarcodeFragment.isBarcodeScanningAvailable(getContext(), mUserModel)) {
            // No barcode scanning integration possible at the moment
            return;
        }

        final EditText firstDescription = getFirstDescription();
        if (firstDescription == null) {
            return;
        }

        setUpBarcodeDescriptionField(firstDescription);
    }

    private void bindDescriptionField(EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes while the fragment is being removed are ignored.
                if (isRemoving()) {
                    return;
                }

                if (!hasFocus) {
                    return;
                }

                // Focusing any description field while scanning stops the scanner and returns to
                // keyboard mode.
                if (isBarcodeInputSelected()) {
                    Log.e("Disabling barcode scanner because user is manually entering description.");
                    stopScanningForBarcode();
                }
            }
        });
    }

    private void setUpKeyboardView(final View view) {
        final TerminalKeyboardView keyboard = view.findViewById(R.id.keyboard);
        keyboard.setKeyboard(new Keyboard(getActivity(), R.xml.keyboard_terminal));
        keyboard.setOnPrimaryCodeHandler(new TerminalKeyboardView.OnPrimaryCodeHandler() {

            private final KeyCharacterMap mMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

            @Override
            public void perform(final int primaryCode) {
                // Every key press first hides the soft keyboard.
                endDescriptionInput();

                switch (primaryCode) {
                    case KeyEvent.KEYCODE_DEL:
                        mMoneyView.deleteDigit();
                        if (isCashCheckout()) {
                            // In cash checkout each change to the amount recomputes change or the
                            // sum still required.
                            updateBalanceForCashCheckout();
                        }
                        break;
                    case 30: // "00" key
                        // add 2 zeros
                        final boolean deletedFirstDigit = addDigit(0);
                        // The second zero is added only if the first was accepted, so a full
                        // amount shakes once and gains nothing.
                        if (deletedFirstDigit) {
                            addDigit(0);
                        }
                        wakePinPlus();
                        break;
                    default:
                        // 48 is the character code of '0'
                        final int rawValue = mMap.getNumber(primaryCode) - 48;
                        // Keys that map to no digit add nothing but still trigger wakePinPlus.
                        if (rawValue >= 0 && rawValue <= 9) {
                            addDigit(rawValue);
                        }
                        wakePinPlus();
                }
            }

            // Returns the money view's acceptance. A rejected digit shakes the amount, and an
            // accepted one refreshes the cash balance in cash checkout.
            private boolean addDigit(int digit) {
                final boolean result = mMoneyView.addDigit(digit);
                if (!result) {
                    ViewUtils.shakeView(mMoneyView);
                } else if (isCashCheckout()) {
                    updateBalanceForCashCheckout();
                }
                return result;
            }
        });
    }

    private void setUpVatSelector(View view) {
        mVatSelector = view.findViewById(R.id.vat_selector);
        mVatSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's id is stored as the VAT rate id.
                mSelectedVatId = v.getId();
            }
        });
        mVatSelector.setVisibility(shouldShowTaxes() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean shouldShowTotalBar() {
        // When this resource is false, updateUIForCashScreen shows the in-fragment total label
        // instead.
        return getResources().getBoolean(R.bool.show_total_bar_in_cash_checkout);
    }

    private boolean shouldRequireDescription() {
        return mTerminalMode == TerminalMode.DELIVERY || mTerminalMode == TerminalMode.PICKUP;
    }

    private boolean shouldShowTaxes() {
        return mTerminalMode == TerminalMode.MANUAL_ENTRY;
    }

    private void showAlert(final Alert alert) {
        switch (alert) {
            case NONE:
                break;
            case DUPLICATE_BARCODE:
                showDuplicateBarcodeAlert(true);
                break;
            case INVALID_BARCODE:
                showInvalidBarcodeAlert();
                break;
            default:
                throw new IllegalStateException("Tried to handle unknown alert %s." + alert.name());
        }
    }

    /**
     * showEdit picks the positive label: edit when raised from typed text, scan again when raised
     * from a scan result. Both labels run onOkClicked, and cancel calls the listener's onCancel
     * only when a listener is set.
     */
    private void showDuplicateBarcodeAlert(final boolean showEdit) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(getString(R.string.sumup_text_awb_scanned));
        alertDialog.setPositiveButton(showEdit ? R.string.sumup_btn_edit : R.string.sumup_btn_awb_scan, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onOkClicked();
            }
        });
        alertDialog.setNegativeButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!hasOnEnterListener()) {
                    return;
                }
                mListener.onCancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Shown when the typed text fails the barcode pattern; its buttons behave like the duplicate
     * alert with the edit label.
     */
    private void showInvalidBarcodeAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(getString(R.string.sumup_dhl_no_waybill_text));
        alertDialog.setPositiveButton(R.string.sumup_btn_edit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onOkClicked();
            }
        });
        alertDialog.setNegativeButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!hasOnEnterListener()) {
                    return;
                }
                mListener.onCancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Swaps the payment input for the scanner area, highlights the field icon and sets BARCODE
     * before starting; mBarcodeFragment must already exist.
     */
    private void startScanningForBarcode() {
        mBarcodeInput.setVisibility(View.VISIBLE);
        mPaymentInput.setVisibility(View.GONE);
        tintDrawable(getFirstDescriptionLeftCompoundDrawable(), R.color.sumup_highlight);

        mInputMode = InputMode.BARCODE;

        mBarcodeFragment.startScanning();
    }

    /**
     * Stops scanning for barcodes and does some housekeeping as well.
     */
    private void stopScanningForBarcode() {
        // Undoes startScanningForBarcode step by step and sets the mode back to KEYBOARD.
        mBarcodeFragment.stopScanning();

        mPaymentInput.setVisibility(View.VISIBLE);
        mBarcodeInput.setVisibility(View.GONE);
        tintDrawable(getFirstDescriptionLeftCompoundDrawable(), R.color.sumup_dark_grey);

        mInputMode = InputMode.KEYBOARD;
    }

    /**
     * Toggles between the two modes and creates the child barcode fragment lazily on the first
     * switch to barcode mode.
     */
    private void switchInputMode() {
        if (isKeyboardInputSelected()) {

            if (mBarcodeFragment == null) {
                setUpBarcodeFragment();
            }

            startScanningForBarcode();
            // Closes the soft keyboard so it does not cover the scanner.
            endDescriptionInput();

        } else if (isBarcodeInputSelected()) {
            stopScanningForBarcode();
        }
    }

    private void tintDrawable(Drawable drawable, final int tintColorResId) {
        // A null drawable is ignored, which covers a missing first field or a missing left icon.
        if (drawable == null) {
            return;
        }

        final int tintColor = getResources().getColor(tintColorResId);
        DrawableCompat.setTint(drawable, tintColor);
    }

    private void endDescriptionInput() {
        KeyboardUtils.hideKeyboard(getActivity());
    }

    /**
     * Cash checkout reconfigures the screen and computes the balance, while TERMINAL refills from
     * the order; other modes do nothing here.
     */
    private void updateBalance() {
        if (isCashCheckout()) {
            updateUIForCashScreen();
            updateBalanceForCashCheckout();
        } else if (mTerminalMode == TerminalMode.TERMINAL) {
            fillWithExistingOrder();
        }
    }

    /**
     * Example: total 10.00 and amount 7.50 give a remainder of -2.50, so 2.50 is shown with the
     * required note and mHaveEnoughCash is false. Amount 20.00 shows 10.00 change and opens the
     * drawer once if it is enabled. Returns the formatted absolute remainder.
     */
    private String updateBalanceForCashCheckout() {
        final BigDecimal total = OrderModel.Instance().getGrossAmount();
        final BigDecimal amount = mMoneyView.getAmount();
        final BigDecimal remainder = amount.subtract(
                LocalMoneyFormatUtils.roundAmount(total));

        int noteResource = R.string.sumup_cash_change;
        if (BigDecimalUtils.compareTo(remainder, BigDecimal.ZERO) < 0) {
            noteResource = R.string.sumup_required;
        }

        final String formattedAmount = LocalMoneyFormatUtils.formatAmount(remainder.abs(), OrderModel.Instance().getCurrency());
        mMoneyRequiredView.setText(formattedAmount);
        mMoneyRequiredNote.setText(noteResource);

        mHaveEnoughCash = BigDecimalUtils.compareTo(remainder, BigDecimal.ZERO) >= 0;
        if (mHaveEnoughCash) {
            if (mCashDrawerEnabled && !mHaveOpenedDrawer) {
                ReceiptPrintService.openCashDrawer(getActivity());
                mHaveOpenedDrawer = true;
            }
        } else {
            // Dropping below the total re-arms the drawer, so reaching enough cash again opens it
            // once more.
            mHaveOpenedDrawer = false;
        }

        return formattedAmount;
    }

    /**
     * The isDhlApp build replaces the text with the scan. Otherwise the last occurrence of the
     * previous scan is replaced, e.g. "box A123 note" with last "A123" and new "B9" becomes "box
     * B9 note". With no previous scan, or when it is no longer present, the new scan is appended.
     */
    private Editable updateDescriptionWithScanResult(final Editable text, final String lastResult, final String result) {
        if (CoreState.Instance().isDhlApp()) {
            return Editable.Factory.getInstance().newEditable(result);
        } else if (lastResult == null) {
            return text.append(result);
        }
        // Find the last occurrence of our old result
        final String originalDescription = text.toString();
        final int index = originalDescription.lastIndexOf(lastResult);
        if (index == INDEX_NOT_FOUND) {
            return text.append(result);
        }
        return text.replace(index, index + lastResult.length(), result);
    }

    /**
     * Reconfigures the payments UI for cash payments: shows the received and required amounts
     * and hides the description fields.
     */
    private void updateUIForCashScreen() {
        // The drawer opens only when app printing is enabled, printing is available to the user, a
        // printer is selected and its cash drawer option is on.
        mCashDrawerEnabled = CoreState.isPrintingEnabled() && !mUserModel.isPrintingUnavailable() &&
                ReceiptPrintService.isPrintingEnabled() && ReceiptPrintService.isPrinterSelected() &&
                ReceiptPrintService.isCashDrawerEnabled();

        // This first call runs before mHaveOpenedDrawer can be set, so with an initial amount
        // already covering the total the drawer opens here.
        final String formattedAmount = updateBalanceForCashCheckout();

        // The total label shows the same formatted remainder returned above.
        if (!shouldShowTotalBar()) {
            mMoneyTotalLabel.setVisibility(View.VISIBLE);
            mMoneyTotalView.setText(formattedAmount);
        }

        mMoneyRequiredLabel.setVisibility(View.VISIBLE);
        mReceivedNote.setVisibility(View.VISIBLE);
        hideDescription();
    }

    private void wakePinPlus() {
        // Sends the wake request only when that reader type is selected, and only once until
        // onResume resets the flag.
        if (CoreState.isPinPlusSelected() && !mWakePinPlusSent) {
            mWakePinPlusSent = true;
            mReaderLibManager.cleanAndWakePinPlusDevice();
        }
    }

    /**
     * The modes in which the terminal fragment can work.
     */
    public enum TerminalMode {
        TERMINAL, MANUAL_ENTRY, DELIVERY, PICKUP, CASH_CHECKOUT
    }

    /**
     * Defines an interface for activities that will embed this fragment.
     */
    public interface OnEnterListener {

        // called when the user pressed the charge button
        void onEnter(BigDecimal moneyValue, int vatId, String description);

        // called when the user pressed the cancel button (only in DHL apps)
        void onCancel();
    }

    private enum Alert {
        NONE, DUPLICATE_BARCODE, INVALID_BARCODE
    }

    private enum InputMode {
        BARCODE(1), KEYBOARD(2);

        private final int mId;

        InputMode(final int id) {
            mId = id;
        }

        public final int getId() {
            return mId;
        }
    }

    /**
     * Pairs a description field with an optional validator. toString returns the field's live
     * text, which getDescriptionText relies on when joining.
     */
    private class ValidatingDescriptionField {

        private EditText mEditText;
        private FieldValidator mValidator;

        public ValidatingDescriptionField(final EditText editText, final FieldValidator validator) {
            mEditText = editText;
            mValidator = validator;
        }

        public EditText getEditText() {
            return mEditText;
        }

        public FieldValidator getValidator() {
            return mValidator;
        }

        @Override
        public String toString() {
            return getEditText().getText().toString();
        }
    }
}
