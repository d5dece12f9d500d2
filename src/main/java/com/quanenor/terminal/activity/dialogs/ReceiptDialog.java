/*
 * Collects a taxi receipt over several on-screen steps and passes the built Receipt to a
 * ReceiptListener. Step 1 takes the price and step 2 takes the distance. Each is typed on a
 * NumericKeyboard into a text buffer, which onNextClick parses before advancing; setStep shows the
 * matching container and buttons. Step 3 takes the delivery channel, phone, e-mail and NIP.
 * onSaveClick checks them, switches to the progress step 4, fills the shared ReceiptBuilder in
 * submitReceipt, validates the built receipt, calls onSuccess or onError and dismisses. A global
 * layout listener hides the buttons while the soft keyboard takes up the screen.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.common.Receipt;
import com.quanenor.common.ReceiptBuilder;
import com.quanenor.common.enums.DeliveryChannel;
import com.quanenor.common.enums.Group;
import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ChecksumValidator;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen dialog. setListener must be called before the Save step is reached, because
 * submitReceipt calls the listener directly.
 */
public class ReceiptDialog extends Dialog {
    private final FragmentActivity activity;

    /**
     * Widoki
     */
    protected ImageView progressIv;
    /**
     * The containers are switched by setStep; initContainer holds the spinning progress image
     * shown in step 4.
     */
    private View initContainer;
    private View distanceContainer;
    private View priceContainer;
    private View detailsContainer;

    private Button nextButton;
    private Button cancelButton;
    private Button saveButton;
    private TextView distanceTv;
    private TextView distanceDisabledTv;
    /**
     * Its key events edit distanceText and distanceTv, as wired in onCreate.
     */
    private NumericKeyboard priceKeyboard;
    private TextView priceTv;
    private TextView priceDisabledTv;
    /**
     * Its key events edit priceText. setStep makes it visible in the price step and hides it in
     * step 4.
     */
    private NumericKeyboard waitTimeKeyboard;

    private Spinner taxRateSpinner;
    private ArrayAdapter<TaxRateItem> taxRateAdapter;
    private ImageView taxRateBtn;

    private Spinner deliverySpinner;
    private ArrayAdapter<DeliveryTypeItem> deliveryTypeAdapter;
    private ImageView deliveryBtn;

    private EditText phoneNumberEt;
    private View phoneNumberGroup;

    private EditText emailEt;
    private View emailGroup;

    private EditText nipEt;

    /**
     * Listener zdarzen dla formularza
     */
    public interface ReceiptListener {
        void onSuccess(Receipt receipt);

        void onCancel();

        void onError(String errorText);
    }

    private ReceiptListener listener;
    /**
     * Stops submitReceipt from running twice in one Save sequence; onNextClick clears it after
     * each successful parse.
     */
    private boolean submitted = false;

    /**
     * price is the amount as parsed and distance is in metres; onNextClick sets either to -1 when
     * its text cannot be parsed.
     */
    private double price = 0;
    private double distance = 0;

    /**
     * Shared builder: loadDefaults resets it and submitReceipt fills it just before building.
     */
    ReceiptBuilder receiptBuilder = new ReceiptBuilder();

    /**
     * Replaced in onCreate by the comma string resource. The buffers keep text as typed, and
     * onNextClick converts commas to dots before parsing.
     */
    private String decimalSeparator = ".";
    /**
     * Raw keypad buffers without unit or currency symbol: distanceText holds kilometres, priceText
     * holds the amount.
     */
    private String distanceText = "";
    private String priceText = "";

    /**
     * Etap wprowadzania danych
     */
    private int step = 2;

    public ReceiptDialog(FragmentActivity activity) {
        super(activity);

        this.activity = activity;
    }

    /**
     * Rozwiń listę stawek podatku
     */
    private void openTaxRateSpinner(View view) {
        // performClick opens the dropdown as if the spinner itself had been tapped.
        taxRateSpinner.performClick();
    }

    /**
     * Rozwiń przycisk wysylki
     */
    private void openDeliverySpinner(View view) {
        deliverySpinner.performClick();
    }

    /**
     * Obsługa anulowania dialogu
     */
    private void onDialogCancel(DialogInterface dialog) {
        // Same outcome as the Cancel button: notify the listener, then dismiss.
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * Wykryj przysloniecie przez klawiature
     */
    private void onLayoutChanged(View v) {
        Rect r = new Rect();
        v.getWindowVisibleDisplayFrame(r);
        int screenHeight = v.getRootView().getHeight();

        // Root height minus visible frame height. For example, a 1920 px root with a 1100 px
        // visible frame gives 820, so the keyboard counts as open.
        int keyboardHeight = screenHeight - (r.bottom - r.top);

        // Differences beyond 100 px either way count as covered; the buttons are hidden so they do
        // not float above the keyboard.
        if (keyboardHeight > 100 || keyboardHeight < -100) {
            nextButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {
            // Re-applies the visibility of the current step instead of a fixed set, so only that
            // step's buttons come back.
            setStep(step);
        }
    }

    /**
     * Ustaw dystans calkowity
     */
    private void setDistance(double distanceMeters) {
        distance = distanceMeters;
        // 1500 m becomes 1.5 km and is shown as "1.50". String.format uses the default locale, so
        // the separator follows it. Below 100 m the buffer and view are cleared.
        if (distanceMeters >= 100) {
            distanceText = String.format("%.2f", distanceMeters / 1000);
            String fullText = distanceText + " " + getContext().getString(R.string.distance_unit);
            distanceTv.setText(fullText);

        } else {
            distanceText = "";
            distanceTv.setText("");
        }
    }

    /**
     * Ustaw cenę
     */
    private void setPrice(double pricePLN) {
        price = pricePLN;
        // Zero or negative amounts leave the buffer and view empty, so typing starts from scratch.
        if (price > 0) {
            priceText = CurrencyFormat.formatTwoDecimals(price);
            String fullText = CurrencyFormat.withCurrencySymbol(priceText);
            priceTv.setText(fullText);
        } else {
            priceText = "";
            priceTv.setText("");
        }
    }

    /**
     * Set the current step
     */
    private void setStep(int step) {
        this.step = step;

        // Leaving step 4 hides the progress container and stops its rotation.
        if (step != 4) {
            this.initContainer.setVisibility(View.GONE);
            progressIv.clearAnimation();
        }

        if (step == 4) {
            this.initContainer.setVisibility(View.VISIBLE);

            // The animation is reloaded and restarted on every call with step 4, including calls
            // from onLayoutChanged.
            Animation rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.progress_rotation);
            progressIv.startAnimation(rotateAnim);

            distanceContainer.setVisibility(View.GONE);
            priceContainer.setVisibility(View.GONE);
            detailsContainer.setVisibility(View.GONE);

            nextButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            waitTimeKeyboard.setVisibility(View.GONE);
        } else if (this.step == 2) {
            distanceContainer.setVisibility(View.VISIBLE);
            priceContainer.setVisibility(View.GONE);
            detailsContainer.setVisibility(View.GONE);

            nextButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        } else if (this.step == 3) {
            distanceContainer.setVisibility(View.GONE);
            priceContainer.setVisibility(View.GONE);
            detailsContainer.setVisibility(View.VISIBLE);

            nextButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            distanceContainer.setVisibility(View.GONE);
            priceContainer.setVisibility(View.VISIBLE);
            detailsContainer.setVisibility(View.GONE);

            waitTimeKeyboard.setVisibility(View.VISIBLE);

            nextButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Dodaj separator dziesiętny
     */
    private void appendDistanceSeparator() {
        // At most one separator per buffer; repeated comma presses are ignored.
        if (distanceText.contains(decimalSeparator)) {
            return;
        }
        distanceText = distanceText + decimalSeparator;
        String fullText = distanceText + " " + getContext().getString(R.string.distance_unit);
        distanceTv.setText(fullText);

    }

    /**
     * Dodaj digit do formatki
     */
    private void appendDistanceDigit(int number) {
        // At most 10 characters, separator included.
        if (distanceText.length() >= 10) {
            return;
        }

        if (distanceText.contains(decimalSeparator)) {
            // Allows at most two digits after the separator. With "12,5" the separator is at index
            // 2 and 2 < 2 is false, so a digit is appended to give "12,55". Then 2 < 3 is true and
            // further digits are refused.
            if (distanceText.lastIndexOf(decimalSeparator) < (distanceText.length() - 2)) return;
        }

        // Only text is built here; the number is parsed in onNextClick.
        distanceText = distanceText + Integer.toString(number);
        String fullText = distanceText + " " + getContext().getString(R.string.distance_unit);
        if (step == 2) {
            distanceTv.setText(fullText);
        } else {
            priceTv.setText(fullText);
        }
    }

    /**
     * Dodaj separator dziesiętny
     */
    private void appendPriceSeparator() {
        if (priceText.contains(decimalSeparator)) {
            return;
        }
        priceText = priceText + decimalSeparator;
        priceTv.setText(CurrencyFormat.withCurrencySymbol(priceText));
    }

    /**
     * Rozszerz bieżącą liczbę o digit
     */
    private void appendPriceDigit(int number) {
        // Same length and two-decimal rules as for distance, applied to priceText.
        if (priceText.length() >= 10) {
            return;
        }
        if (priceText.contains(decimalSeparator)) {
            if (priceText.lastIndexOf(decimalSeparator) < (priceText.length() - 2)) return;
        }
        priceText = priceText + Integer.toString(number);
        priceTv.setText(CurrencyFormat.withCurrencySymbol(priceText));
    }

    /**
     * Wysyłanie Rachunku
     */
    private void submitReceipt() {
        // Taksometr
        receiptBuilder.setTaximeterPrice(price);
        // Distance in metres, as computed in onNextClick.
        receiptBuilder.setDistance(distance);

        // Szczegóły wysyłki
        receiptBuilder.setDeliveryType(((DeliveryTypeItem)deliverySpinner.getSelectedItem()).getDeliveryType());
        // Text fields are passed as typed and may be empty; channel-specific checks were already
        // done in onSaveClick.
        receiptBuilder.setCustomerEmail(emailEt.getText().toString());
        receiptBuilder.setCustomerPhoneNumber(phoneNumberEt.getText().toString());
        receiptBuilder.setCustomerNip(nipEt.getText().toString());

        Receipt receipt = receiptBuilder.buildReceipt();

        // Validation looks at fields of the built receipt that this dialog never sets, such as
        // plate and taxi number.
        String errorText = validateReceipt(receipt);
        if (errorText == null) {
            // onSuccess only when validateReceipt returned null; otherwise the first error message
            // goes to onError.
            listener.onSuccess(receipt);
        } else {
            listener.onError(errorText);
        }
    }

    /**
     * Usun digit z formatki
     */
    private void deleteDistanceDigit() {
        if (distanceText.length() == 0) {
            return;
        }
        // Removes the last character, which may be the separator.
        distanceText = distanceText.substring(0, distanceText.length() - 1);
        if (distanceText.length() == 0) {
            distanceTv.setText("");
        } else {
            String fullText = distanceText + " " + getContext().getString(R.string.distance_unit);
            distanceTv.setText(fullText);
        }
    }

    /**
     * Usun digit z formatki
     */
    private void deletePriceDigit() {
        if (priceText.length() == 0) {
            return;
        }
        priceText = priceText.substring(0, priceText.length() - 1);
        if (priceText.length() == 0) {
            priceTv.setText("");
        } else {
            priceTv.setText(CurrencyFormat.withCurrencySymbol(priceText));
        }
    }

    /**
     * Próba wczytania domyślnych danych z orderType
     */
    private void loadDefaults() {
        // Active order from the shared TaxiState, used to prefill contact fields.
        OrderType order = TaxiState.instance.getActiveOrder();

        if (order != null) {
            if (!order.phoneNumber.isEmpty()) {
                phoneNumberEt.setText(order.phoneNumber);
            }

            if (!order.customerEmail.isEmpty()) {
                emailEt.setText(order.customerEmail);
            }
        }

        // The reset comes after the prefill and touches only the builder, not the edit texts.
        receiptBuilder.reset();

        // Shows the builder's values after the reset. setPrice shows only positive amounts and
        // setDistance only 100 m or more; otherwise the buffers start empty.
        setPrice(receiptBuilder.getPrice());
        setDistance(receiptBuilder.getTaximeterDistance());
    }

    /**
     * Walidowanie
     */
    private String validateReceipt(Receipt receipt) {
        // Checks run in order and the first failure's message is returned; a taxi number of 0
        // counts as invalid.
        if (receipt.getReceiptData() == null) {
            return getContext().getString(R.string.receipt_invalid_missing_details);
        } else if (TextUtils.isEmpty(receipt.getReceiptData().getCarPlateNumber())) {
            return getContext().getString(R.string.receipt_invalid_missing_car_plate_number);
        } else if (receipt.getReceiptData().getTaxiNumber() == 0) {
            return getContext().getString(R.string.receipt_invalid_taxi_number);
        }

        return null;
    }

    /**
     * Element spinnera stawek podatku
     */
    private static class TaxRateItem {
        /**
         * The spinner text comes from toString, which returns this label.
         */
        private final String label;

        public TaxRateItem(Group group, String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Element spinnera typu wysyłki
     */
    private static class DeliveryTypeItem {
        /**
         * Read back from the selected spinner item in onSaveClick and submitReceipt.
         */
        private final DeliveryChannel deliveryType;
        private final String label;

        public DeliveryTypeItem(DeliveryChannel deliveryType, String label) {
            this.deliveryType = deliveryType;
            this.label = label;
        }

        public DeliveryChannel getDeliveryType() {
            return deliveryType;
        }


        @Override
        public String toString() {
            // ArrayAdapter shows toString as the row text.
            return label;
        }
    }

    /**
     * Kliknięcie przycisku Anuluj
     */
    private void onCancelClick(View view) {
        // Same as the dialog cancel path: notify, then dismiss.
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * Kliknięcie przycisku Dalej
     */
    private void onNextClick(View view) {
        // The step 2 block comes before the step 1 block, so a click that moves from step 1 to 2
        // does not parse the distance in the same click.
        if (step == 2) {
            try {
                // "12,5" becomes "12.5", then 12.5 km becomes 12500 m. Empty text or a lone comma
                // throws and sets -1.
                double enteredDistanceKm = Double.parseDouble(distanceText.replace(",", "."));
                distance = enteredDistanceKm * 1000;
                submitted = false;
            } catch (Exception ignore) {
                distance = -1;
            }

            // Zero is rejected as well as failed parses; the toast appears and the step stays the
            // same.
            if (distance > 0) {
                setStep(3);
            } else {
                MyApplication.getInstance().showErrorRes(R.string.dialog_via_finish_incorrect_distance_toast);
            }
        }
        if (step == 1) {
            try {
                // "25,50" parses to 25.5; empty text throws and sets -1, which fails the check
                // below.
                price = Double.parseDouble(priceText.replace(",", "."));
                submitted = false;
            } catch (Exception ignore) {
                price = -1;
            }

            if (price > 0) {
                setStep(2);
            } else {
                MyApplication.getInstance().showErrorRes(R.string.dialog_create_receipt_incorrect_price_toast);
            }
        }

    }

    /**
     * Kliknięcie przycisku Zapisz
     */
    private void onSaveClick(View view) {
        if (step == 3) {
            DeliveryTypeItem deliveryTypeItem = (DeliveryTypeItem)deliverySpinner.getSelectedItem();
            DeliveryChannel deliveryChannel = deliveryTypeItem.getDeliveryType();
            String customerEmail = emailEt.getText().toString();
            String phoneNumber = phoneNumberEt.getText().toString();
            String nip = nipEt.getText().toString();

            // NIP is optional, but when entered it must pass the checksum.
            if (TextUtils.isEmpty(nip) || ChecksumValidator.isValidChecksum(nip)) {
                // E-mail is required and must match the format only for the EMAIL channel.
                if (deliveryChannel == DeliveryChannel.EMAIL && (TextUtils.isEmpty(customerEmail) || !TerminalSettings.isValidEmail(customerEmail))) {
                    MyApplication.getInstance().showErrorRes(R.string.email_is_not_valid);
                } else if (deliveryChannel == DeliveryChannel.SMS && (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 9)) {
                    MyApplication.getInstance().showErrorRes(R.string.phone_number_to_short);
                } else {
                    // Shows the progress step before the receipt is built and reported.
                    setStep(4);

                    // The flag makes a second Save click before the next parse skip the
                    // submission.
                    if (!submitted) {
                        submitted = true;
                        submitReceipt();
                    }
                    // Dismissed right after submitting; the result reaches the host only through
                    // the listener.
                    dismiss();
                }
            } else {
                MyApplication.getInstance().showErrorRes(R.string.nip_is_invalid);
            }
        }
    }

    /**
     * Rejestruj listener
     *
     * @param listener The listener
     */
    public void setListener(ReceiptListener listener) {
        // Replaces any earlier listener; only one is kept.
        this.listener = listener;
    }

    /**
     * Utwórz widoki
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; window features cannot be requested after content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the soft keyboard closed when the dialog opens, since input goes through the
        // NumericKeyboards.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The layout must be set before any findViewById below.
        setContentView(R.layout.dialog_create_receipt);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Stretches the dialog window to fill the screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(params);

        // Etapy

        progressIv = findViewById(R.id.dialog_create_receipt_progress_iv);
        initContainer = findViewById(R.id.dialog_create_receipt_init_container);
        distanceContainer = findViewById(R.id.dialog_create_receipt_distance_container);
        priceContainer = findViewById(R.id.dialog_create_receipt_price_container);
        detailsContainer = findViewById(R.id.dialog_create_receipt_details_container);

        emailGroup = findViewById(R.id.dialog_create_receipt_email_group);
        phoneNumberGroup = findViewById(R.id.dialog_create_receipt_phone_number_group);

        // Separator used by the buffers. It must match the comma key, because onNextClick replaces
        // commas before parsing.
        decimalSeparator = getContext().getString(R.string.comma);

        // Klawiatury

        distanceTv = findViewById(R.id.dialog_create_receipt_distance_tv);
        distanceTv.setText("");
        distanceDisabledTv = findViewById(R.id.dialog_create_receipt_distance_disabled_tv);

        priceKeyboard = findViewById(R.id.dialog_enter_price_keyboard);
        // Comma key on, footer buttons off, and the custom button off until some text is typed.
        priceKeyboard.setCommaEnabled(true);
        priceKeyboard.setFooterButtonsEnabled(false);
        priceKeyboard.setCustomButtonEnabled(false);
        // This keyboard's events go to the distance methods.
        priceKeyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onCommaClick() {
                appendDistanceSeparator();
            }

            @Override
            public void onBackspaceClick() {
                deleteDistanceDigit();
                // The custom button is enabled only while the buffer holds text.
                if (distanceText.length() != 0) {
                    priceKeyboard.setCustomButtonEnabled(true);
                } else {
                    priceKeyboard.setCustomButtonEnabled(false);
                }
            }

            @Override
            public void onDigitClick(int digit) {
                appendDistanceDigit(digit);
                if (distanceText.length() != 0) {
                    priceKeyboard.setCustomButtonEnabled(true);
                } else {
                    priceKeyboard.setCustomButtonEnabled(false);
                }
            }

            // Send, OK and cancel keys do nothing; navigation uses the dialog's own buttons.
            @Override
            public void onSendClick() {
            }

            @Override
            public void onOkClick() {
            }

            @Override
            public void onCancelClick() {
            }
        });
        priceKeyboard.setVisibility(View.VISIBLE);
        distanceDisabledTv.setVisibility(View.GONE);

        priceTv = findViewById(R.id.dialog_create_receipt_price_tv);
        priceTv.setText("");
        priceTv.setEnabled(true);
        priceDisabledTv = findViewById(R.id.dialog_create_receipt_price_disabled_tv);
        priceDisabledTv.setVisibility(View.GONE);
        waitTimeKeyboard = findViewById(R.id.dialog_create_receipt_wait_time_keyboard);
        waitTimeKeyboard.setVisibility(View.GONE);
        waitTimeKeyboard.setCommaEnabled(true);
        waitTimeKeyboard.setFooterButtonsEnabled(false);
        waitTimeKeyboard.setCustomButtonEnabled(false);
        // This keyboard's events go to the price methods.
        waitTimeKeyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onCommaClick() {
                appendPriceSeparator();
            }

            @Override
            public void onBackspaceClick() {
                deletePriceDigit();
                if (priceText.length() != 0) {
                    waitTimeKeyboard.setCustomButtonEnabled(true);
                } else {
                    waitTimeKeyboard.setCustomButtonEnabled(false);
                }
            }

            @Override
            public void onDigitClick(int digit) {
                appendPriceDigit(digit);
                if (priceText.length() != 0) {
                    waitTimeKeyboard.setCustomButtonEnabled(true);
                } else {
                    waitTimeKeyboard.setCustomButtonEnabled(false);
                }
            }

            @Override
            public void onSendClick() {
            }

            @Override
            public void onOkClick() {
            }

            @Override
            public void onCancelClick() {
            }
        });

        // Przyciski

        cancelButton = findViewById(R.id.dialog_create_receipt_cancel_btn);
        cancelButton.setOnClickListener(this::onCancelClick);

        nextButton = findViewById(R.id.dialog_via_finish_next_btn);
        nextButton.setOnClickListener(this::onNextClick);

        saveButton = findViewById(R.id.dialog_create_receipt_save_btn);
        // Save stays hidden until setStep shows it in step 3.
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(this::onSaveClick);

        //Tax rate (a,b,c..)
        taxRateBtn = findViewById(R.id.dialog_create_receipt_tax_rate_spinner_btn);
        taxRateBtn.setOnClickListener(this::openTaxRateSpinner);

        // Four tax-rate choices fill the spinner; its surrounding view is hidden just below, and
        // no selection reaches the builder.
        List<TaxRateItem> taxRateItems = new ArrayList<>();
        taxRateItems.add(new TaxRateItem(Group.A, activity.getString(R.string.dialog_create_receipt_tax_rate_A)));
        taxRateItems.add(new TaxRateItem(Group.B, activity.getString(R.string.dialog_create_receipt_tax_rate_B)));
        taxRateItems.add(new TaxRateItem(Group.C, activity.getString(R.string.dialog_create_receipt_tax_rate_C)));
        taxRateItems.add(new TaxRateItem(Group.D, activity.getString(R.string.dialog_create_receipt_tax_rate_D)));

        taxRateAdapter = new ArrayAdapter<>(
            activity,
            R.layout.text_spinner_item,
            taxRateItems
        );

        taxRateSpinner = findViewById(R.id.dialog_create_receipt_tax_rate_spinner);
        taxRateSpinner.setAdapter(taxRateAdapter);
        findViewById(R.id.dialog_create_receipt_tax_rate_view).setVisibility(View.GONE);

        //Delivery channel ( SMS, EMAIL, PAPER).
        deliveryBtn = findViewById(R.id.dialog_create_receipt_delivery_type_spinner_btn);
        deliveryBtn.setOnClickListener(this::openDeliverySpinner);

        // List order sets the positions that onItemSelected switches on: 0 SMS, 1 e-mail, 2 paper.
        List<DeliveryTypeItem> deliveryTypeItems = new ArrayList<>();
        deliveryTypeItems.add(new DeliveryTypeItem(DeliveryChannel.SMS, activity.getString(R.string.bill_delivery_type_sms)));
        deliveryTypeItems.add(new DeliveryTypeItem(DeliveryChannel.EMAIL, activity.getString(R.string.bill_delivery_type_email)));
        deliveryTypeItems.add(new DeliveryTypeItem(DeliveryChannel.PAPER, activity.getString(R.string.bill_delivery_type_print)));

        deliveryTypeAdapter = new ArrayAdapter<>(
            activity,
            R.layout.text_spinner_item,
            deliveryTypeItems
        );

        deliverySpinner = findViewById(R.id.dialog_create_receipt_delivery_type_spinner);
        deliverySpinner.setAdapter(deliveryTypeAdapter);
        deliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Shows only the contact field that the chosen channel needs; paper shows neither.
                switch (position) {
                    case 0: // SMS
                        emailGroup.setVisibility(View.GONE);
                        phoneNumberGroup.setVisibility(View.VISIBLE);
                        break;

                    case 1: // E-mail
                        emailGroup.setVisibility(View.VISIBLE);
                        phoneNumberGroup.setVisibility(View.GONE);
                        break;

                    case 2: // Paragon wydrukowany
                        emailGroup.setVisibility(View.GONE);
                        phoneNumberGroup.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Numer telefonu
        phoneNumberEt = findViewById(R.id.dialog_create_receipt_phone_number_et);

        // Adres e-mail
        emailEt = findViewById(R.id.dialog_create_receipt_email_et);

        // NIP
        nipEt = findViewById(R.id.dialog_create_receipt_nip_et);

        // Listener kasowania
        setOnCancelListener(this::onDialogCancel);

        // Obserwuj klawiaturę
        View rootView = findViewById(R.id.root_view);
        // Runs on every layout pass, so the buttons follow each keyboard open and close.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged(rootView));

        // Ustaw poczatkowy etap
        setStep(1);

        // Wczytaj istniejace parametry
        loadDefaults();

    }
}
