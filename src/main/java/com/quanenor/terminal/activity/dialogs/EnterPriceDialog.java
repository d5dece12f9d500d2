/*
 * Collects a fare on a full-screen numeric keypad and reports it through PriceListener as a price
 * before and after discount. onCreate binds the views and wires two NumericKeyboard instances, one
 * for the first entry and one for an optional second entry. The show methods switch among four
 * containers: entry, confirmation, confirmation error and discount summary. Send on the entry
 * keypad has three outcomes: it opens confirmation when the price reaches the preference limit,
 * reports at once when there is no DiscountType, or computes the discounted price and waits for
 * yes or no on the summary. All these steps share the keyed strings, the parsed prices and the
 * before/after mode, and most helpers touch views, so they work only after onCreate has run.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.display.CurrencyFormat;
import app.session.TaxiState;

public class EnterPriceDialog extends Dialog {

    /**
     * Receives the outcome: onConfirm gets the base price and the price to charge, which are equal
     * when no discount applies, and onCancel is called before the dialog is cancelled from either
     * keypad.
     */
    public interface PriceListener {
        void onConfirm(double priceBeforeDiscount, double priceAfterDiscount);

        void onCancel();
    }

    /**
     * Reference to the dialog, used inside the keyboard listeners to dismiss or cancel it.
     */
    private final EnterPriceDialog self = this;
    private NumericKeyboard enterKeyboard;
    private NumericKeyboard confirmKeyboard;

    private Button beforeDiscountButton;
    private Button afterDiscountButton;
    private Button confirmOkButton;
    private Button discountYesButton;
    private Button discountNoButton;

    /**
     * Raw keyed text written with decimalSeparator, capped at 10 characters and two decimals; it
     * is parsed only on send.
     */
    private String enteredPrice = "";
    /**
     * Second entry in the same format, compared with the first entry on send.
     */
    private String confirmPrice = "";

    private TextView enteredPriceText;
    private TextView confirmPriceText;

    private PriceListener listener = null;

    private TextView beforeDiscountText;
    private TextView afterDiscountText;
    private TextView discountText;
    private TextView beforeDiscountBtnText;
    private TextView afterDiscountBtnText;

    private TextView titleText;
    private View enterPriceContainer;
    private View confirmPriceContainer;
    private View confirmErrorContainer;
    private View discountSummaryContainer;
    private View discountButtonsContainer;

    /**
     * Starts as a dot, but onCreate replaces it with the R.string.comma resource before any
     * prefilled price is normalised, so keyed strings use that separator.
     */
    private String decimalSeparator = ".";

    /**
     * Prefilled price text built in the constructor; when present, the dialog also starts in
     * after-discount mode.
     */
    private String initialPrice = null;

    private DiscountType discountType = null;
    /**
     * True when the typed price is the base price; false when it already includes the discount and
     * has to be reverted on send.
     */
    private boolean beforeDiscount = true;

    /**
     * Holds the parsed first entry, which is the value the second entry must match; in
     * after-discount mode it is later replaced by the reverted base price.
     */
    private double priceBeforeDiscount = 0;
    private double priceAfterDiscount = 0;
    private double confirmedPrice = 0;

    /**
     * A nonzero default price is discounted and formatted as the prefilled value. A nonzero price
     * on TaxiState's active order overrides it and is used without discounting. With
     * setDefaultPriceIfDefined false the entry starts empty. No views are touched here because
     * they exist only after onCreate.
     */
    public EnterPriceDialog(Context context, boolean setDefaultPriceIfDefined, double defaultPrice, DiscountType discType) {
        super(context);
        this.discountType = discType;

        if (setDefaultPriceIfDefined) {
            if (defaultPrice != 0) {
                this.initialPrice = CurrencyFormat.formatTwoDecimals(DiscountCalculator.applyDiscountType(defaultPrice, discType));
            }
            TaxiState state = TaxiState.instance;
            if (state.getActiveOrder() != null) {
                if (state.getActiveOrder().price != 0) {
                    this.initialPrice = CurrencyFormat.formatTwoDecimals(state.getActiveOrder().price);
                }
            }
        }
    }

    /**
     * Returns to an empty entry step in the mode the buttons show and drops the prefilled price so
     * it is not restored. Touches views, so only valid after onCreate.
     */
    private void reset() {
        this.priceBeforeDiscount = 0;
        this.priceAfterDiscount = 0;
        this.enteredPrice = "";
        this.enteredPriceText.setText("");
        this.enterKeyboard.setCustomButtonEnabled(false);
        this.initialPrice = null;
        // Clears the second entry as well, so the next over-limit price starts a fresh
        // confirmation.
        this.resetConfirm();
        showEnterPrice();
    }

    private void deleteConfirmDigit() {
        // Backspace on an empty entry does nothing.
        if (this.confirmPrice.length() == 0) {
            return;
        }
        this.confirmPrice = this.confirmPrice.substring(0, this.confirmPrice.length() - 1);
        if (this.confirmPrice.length() != 0) {
            this.confirmPriceText.setText(CurrencyFormat.withCurrencySymbol(this.confirmPrice));
        } else {
            // Cleared to blank rather than showing a lone currency symbol.
            this.confirmPriceText.setText("");
        }
    }

    private void deleteDigit() {
        if (this.enteredPrice.length() == 0) {
            return;
        }
        this.enteredPrice = this.enteredPrice.substring(0, this.enteredPrice.length() - 1);
        if (this.enteredPrice.length() != 0) {
            this.enteredPriceText.setText(CurrencyFormat.withCurrencySymbol(this.enteredPrice));
        } else {
            this.enteredPriceText.setText("");
        }
    }

    private void setupConfirmKeyboard() {
        this.confirmKeyboard = ((NumericKeyboard) findViewById(R.id.dialog_enter_price_confirm_keyboard));
        this.confirmKeyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onDigitClick(int digit) {
                EnterPriceDialog.this.appendConfirmDigit(digit);
                // The custom button is enabled only while the second entry has text.
                if (EnterPriceDialog.this.confirmPrice.length() != 0) {
                    EnterPriceDialog.this.confirmKeyboard.setCustomButtonEnabled(true);
                } else
                    EnterPriceDialog.this.confirmKeyboard.setCustomButtonEnabled(false);

            }

            @Override
            public void onCommaClick() {
                appendDecimalToConfirm();
            }

            @Override
            public void onOkClick() {
            }

            @Override
            public void onSendClick() {
                // parseDouble needs a dot, so any comma is converted, and a trailing separator is
                // dropped so that 12, parses as 12.
                String priceStr = EnterPriceDialog.this.confirmPrice.replace(",", ".");
                if (priceStr.endsWith(".")) {
                    priceStr = priceStr.substring(0, priceStr.length() - 1);
                }
                double price = Double.parseDouble(priceStr);
                EnterPriceDialog.this.confirmedPrice = price;

                // Exact match against the first entry: 12,5 and 12,50 both parse to 12.5 and pass,
                // while 12,05 leads to the error step. The first entry is still the typed value at
                // this point, because in the entry path a revert happens only when no confirmation
                // is needed.
                if (EnterPriceDialog.this.confirmedPrice == EnterPriceDialog.this.priceBeforeDiscount) {
                    DiscountType t = EnterPriceDialog.this.discountType;
                    if (t == null) {
                        EnterPriceDialog.this.listener.onConfirm(EnterPriceDialog.this.priceBeforeDiscount, EnterPriceDialog.this.priceBeforeDiscount);
                        EnterPriceDialog.this.self.dismiss();
                    } else {
                        // The typed price already includes the discount, so recover the base price.
                        if (!EnterPriceDialog.this.beforeDiscount) {
                            EnterPriceDialog.this.priceBeforeDiscount = DiscountCalculator.revertDiscountType(Double.parseDouble(priceStr), t);
                        }

                        showDiscountSummary(t);
                    }
                } else {
                    showConfirmError();
                }
            }

            @Override
            public void onCancelClick() {
                if (EnterPriceDialog.this.listener != null) {
                    EnterPriceDialog.this.listener.onCancel();
                }
                // The listener is told first, then the dialog is cancelled.
                EnterPriceDialog.this.self.cancel();
            }

            @Override
            public void onBackspaceClick() {
                EnterPriceDialog.this.deleteConfirmDigit();
                if (EnterPriceDialog.this.confirmPrice.length() != 0) {
                    EnterPriceDialog.this.confirmKeyboard.setCustomButtonEnabled(true);
                } else
                    EnterPriceDialog.this.confirmKeyboard.setCustomButtonEnabled(false);
            }
        });
        // Starts disabled until a digit is keyed.
        this.confirmKeyboard.setCommaEnabled(true);
        this.confirmKeyboard.setCustomButtonEnabled(false);
    }

    private void setupPriceKeyboard() {
        this.enterKeyboard = ((NumericKeyboard) findViewById(R.id.dialog_enter_price_keyboard));
        this.enterKeyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onDigitClick(int digit) {
                EnterPriceDialog.this.appendDigit(digit);
                if (EnterPriceDialog.this.enteredPrice.length() != 0) {
                    EnterPriceDialog.this.enterKeyboard.setCustomButtonEnabled(true);
                } else
                    EnterPriceDialog.this.enterKeyboard.setCustomButtonEnabled(false);

            }

            @Override
            public void onCommaClick() {
                appendDecimalToPrice();
            }

            @Override
            public void onOkClick() {
            }

            @Override
            public void onSendClick() {
                // With no listener set, send does nothing and the dialog stays open.
                if (EnterPriceDialog.this.listener != null) {
                    String priceStr = EnterPriceDialog.this.enteredPrice.replace(",", ".");
                    if (priceStr.endsWith(".")) {
                        priceStr = priceStr.substring(0, priceStr.length() - 1);
                    }
                    double price = Double.parseDouble(priceStr);
                    EnterPriceDialog.this.priceBeforeDiscount = price;

                    // Prices at or above the configured limit have to be typed in a second time.
                    if (AppPreferences.getAskForPriceDoubleVerificationLimit() > 0 && EnterPriceDialog.this.priceBeforeDiscount >= AppPreferences.getAskForPriceDoubleVerificationLimit()) {
                        // Example: with a limit of 100, typing 150 opens the confirmation step
                        // while 99,99 goes straight on; a limit of 0 or less turns the step off.
                        EnterPriceDialog.this.showConfirmPrice();
                    } else {
                        DiscountType t = EnterPriceDialog.this.discountType;
                        if (t == null) {
                            // Without a discount, the same price is reported as both values and
                            // the dialog closes.
                            EnterPriceDialog.this.listener.onConfirm(EnterPriceDialog.this.priceBeforeDiscount, EnterPriceDialog.this.priceBeforeDiscount);
                            EnterPriceDialog.this.self.dismiss();
                        } else {
                            if (!EnterPriceDialog.this.beforeDiscount) {
                                // The summary then applies the discount forward again to the base
                                // price, so both modes end with the same pair of values.
                                EnterPriceDialog.this.priceBeforeDiscount = DiscountCalculator.revertDiscountType(Double.parseDouble(priceStr), t);
                            }
                            showDiscountSummary(t);
                        }
                    }
                }
            }

            @Override
            public void onCancelClick() {
                if (EnterPriceDialog.this.listener != null) {
                    EnterPriceDialog.this.listener.onCancel();
                }
                EnterPriceDialog.this.self.cancel();
            }

            @Override
            public void onBackspaceClick() {
                // After backspace, the custom button follows whether any text is left.
                EnterPriceDialog.this.deleteDigit();
                if (EnterPriceDialog.this.enteredPrice.length() != 0) {
                    EnterPriceDialog.this.enterKeyboard.setCustomButtonEnabled(true);
                } else
                    EnterPriceDialog.this.enterKeyboard.setCustomButtonEnabled(false);
            }
        });
        this.enterKeyboard.setCommaEnabled(true);
        this.enterKeyboard.setCustomButtonEnabled(false);
    }

    private void onBeforeDiscountClick(View view) {
        selectBeforeDiscount();
    }

    private void onAfterDiscountClick(View view) {
        selectAfterDiscount();
    }

    private void onConfirmOkClick(View view) {
        // After a mismatch, reset discards the first entry too, so both prices must be keyed
        // again.
        reset();
    }

    private void onDiscountYesClick(View view) {
        if (this.listener != null) {
            // Reports the base price together with the discounted price computed in
            // showDiscountSummary.
            this.listener.onConfirm(this.priceBeforeDiscount, this.priceAfterDiscount);
        }
        this.self.dismiss();
    }

    private void onDiscountNoClick(View view) {
        // Returns to entry with the typed text kept, so the next send recomputes both prices from
        // it and honours any mode change made in between.
        showEnterPrice();
    }

    private void setInitialPrice(String initialPriceStr) {
        // Both comma and dot are mapped to the keypad separator, so prefilled text follows the
        // same rules as typed input; a prefilled value with two decimals accepts no further
        // digits.
        this.enteredPrice = initialPriceStr.replace(",", this.decimalSeparator).replace(".", this.decimalSeparator);
        String priceStr = this.enteredPrice;
        this.enteredPriceText.setText(CurrencyFormat.withCurrencySymbol(priceStr));
        // Send is possible at once because a value is already shown.
        this.enterKeyboard.setCustomButtonEnabled(true);
    }

    /**
     * Only the error container is visible; its OK button leads to reset.
     */
    private void showConfirmError() {
        this.titleText.setText(R.string.confirm_amount);

        this.enterPriceContainer.setVisibility(View.GONE);
        this.confirmPriceContainer.setVisibility(View.GONE);
        this.confirmErrorContainer.setVisibility(View.VISIBLE);
        this.discountSummaryContainer.setVisibility(View.GONE);
    }

    private void showConfirmPrice() {
        // Clears any earlier second entry each time the step opens.
        this.resetConfirm();
        this.titleText.setText(R.string.confirm_amount);

        this.enterPriceContainer.setVisibility(View.GONE);
        this.confirmPriceContainer.setVisibility(View.VISIBLE);
        this.confirmErrorContainer.setVisibility(View.GONE);
        this.discountSummaryContainer.setVisibility(View.GONE);
    }

    private void showDiscountSummary(DiscountType t) {
        this.titleText.setText(R.string.enter_price_to_pay);

        // With no DiscountType there is nothing to summarise, so entry is shown again.
        if (t == null) {
            showEnterPrice();
        } else {
            // In both modes priceBeforeDiscount holds the base price here, so the discount is
            // applied forward.
            this.priceAfterDiscount = DiscountCalculator.applyDiscountType(this.priceBeforeDiscount, t);

            this.beforeDiscountText.setText(getContext().getString(R.string.before) + " " + CurrencyFormat.formatMoney(this.priceBeforeDiscount));
            this.afterDiscountText.setText(getContext().getString(R.string.after) + " " + CurrencyFormat.formatMoney(this.priceAfterDiscount));
            this.discountText.setText(getContext().getString(R.string.discount) + " " + t.formatValue());

            this.enterPriceContainer.setVisibility(View.GONE);
            this.confirmPriceContainer.setVisibility(View.GONE);
            this.confirmErrorContainer.setVisibility(View.GONE);
            this.discountSummaryContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showEnterPrice() {
        this.titleText.setText(R.string.enter_price_to_pay);

        this.enterPriceContainer.setVisibility(View.VISIBLE);
        this.confirmPriceContainer.setVisibility(View.GONE);
        this.confirmErrorContainer.setVisibility(View.GONE);
        this.discountSummaryContainer.setVisibility(View.GONE);
    }

    private void selectAfterDiscount() {
        this.beforeDiscount = false;
        // The active mode is shown as a plain label, and only the other mode's button stays
        // visible so a tap on it switches modes; the hint tells which price is expected.
        this.beforeDiscountButton.setVisibility(View.VISIBLE);
        this.beforeDiscountBtnText.setVisibility(View.GONE);

        this.afterDiscountButton.setVisibility(View.GONE);
        this.afterDiscountBtnText.setVisibility(View.VISIBLE);

        this.enteredPriceText.setHint(R.string.after_discount);
    }

    private void selectBeforeDiscount() {
        this.beforeDiscount = true;
        this.beforeDiscountButton.setVisibility(View.GONE);
        this.beforeDiscountBtnText.setVisibility(View.VISIBLE);

        this.afterDiscountButton.setVisibility(View.VISIBLE);
        this.afterDiscountBtnText.setVisibility(View.GONE);
        // An empty entry text shows this hint.
        this.enteredPriceText.setHint(R.string.before_discount);
    }

    private void appendDecimalToPrice() {
        // Only one separator is allowed; a second tap is ignored.
        if (enteredPrice.contains(this.decimalSeparator)) {
            return;
        }
        this.enteredPrice += this.decimalSeparator;
        this.enteredPriceText.setText(CurrencyFormat.withCurrencySymbol(this.enteredPrice));
    }

    private void appendDecimalToConfirm() {
        if (confirmPrice.contains(this.decimalSeparator)) {
            return;
        }
        this.confirmPrice += this.decimalSeparator;
        this.confirmPriceText.setText(CurrencyFormat.withCurrencySymbol(this.confirmPrice));
    }

    private void appendConfirmDigit(int digit) {
        // At most 10 characters, separator included.
        if (this.confirmPrice.length() >= 10) {
            return;
        }

        // Rejects a third decimal. For 12,34 the separator is at index 2 and 2 < 5 - 2, so the
        // digit is dropped; for 12,3 the test is 2 < 2, false, so one more digit is accepted.
        if (this.confirmPrice.contains(this.decimalSeparator)
                && this.confirmPrice.lastIndexOf(this.decimalSeparator) < this.confirmPrice.length() - 2) {
            return;
        }
        this.confirmPrice += Integer.toString(digit);
        this.confirmPriceText.setText(CurrencyFormat.withCurrencySymbol(this.confirmPrice));
    }

    private void appendDigit(int digit) {
        if (this.enteredPrice.length() >= 10) {
            return;
        }

        // Same 10-character and two-decimal limits as the confirmation entry.
        if (this.enteredPrice.contains(this.decimalSeparator)
                && this.enteredPrice.lastIndexOf(this.decimalSeparator) < this.enteredPrice.length() - 2) {
            return;
        }
        this.enteredPrice += Integer.toString(digit);
        this.enteredPriceText.setText(CurrencyFormat.withCurrencySymbol(this.enteredPrice));
    }

    private void resetConfirm() {
        this.confirmedPrice = 0;
        this.confirmPrice = "";
        this.confirmPriceText.setText("");
        this.confirmKeyboard.setCustomButtonEnabled(false);
    }

    public void setListener(EnterPriceDialog.PriceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title-less, full-screen window stretched to the whole display.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_enter_price);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        this.titleText = findViewById(R.id.dialog_enter_price_title);
        this.enterPriceContainer = findViewById(R.id.dialog_enter_price_enter_price_container);
        this.confirmPriceContainer = findViewById(R.id.dialog_enter_price_confirm_price_container);
        this.confirmErrorContainer = findViewById(R.id.dialog_enter_price_confirm_error_container);
        this.discountSummaryContainer = findViewById(R.id.dialog_enter_price_discount_summary_container);
        this.discountButtonsContainer = findViewById(R.id.dialog_enter_price_discount_buttons_container);

        enteredPriceText = (TextView) findViewById(R.id.dialog_enter_price_number);
        enteredPriceText.setText("");
        confirmPriceText = (TextView) findViewById(R.id.dialog_enter_price_confirm_number);
        confirmPriceText.setText("");
        this.beforeDiscountBtnText = (TextView) findViewById(R.id.dialog_enter_price_before_discount_btn_tv);
        this.afterDiscountBtnText = (TextView) findViewById(R.id.dialog_enter_price_after_discount_btn_tv);
        beforeDiscountButton =
                (Button) findViewById(R.id.dialog_enter_price_before_discount_btn);
        beforeDiscountButton.setOnClickListener(this::onBeforeDiscountClick);
        afterDiscountButton =
                (Button) findViewById(R.id.dialog_enter_price_after_discount_btn);
        afterDiscountButton.setOnClickListener(this::onAfterDiscountClick);

        this.confirmOkButton =
                (Button) findViewById(R.id.dialog_enter_price_confirm_ok_btn);
        this.confirmOkButton.setOnClickListener(this::onConfirmOkClick);

        // The discount mode buttons appear only when a DiscountType was given.
        if (this.discountType != null) {
            if (this.initialPrice != null)
                selectAfterDiscount();
            else
                selectBeforeDiscount();
            this.discountButtonsContainer.setVisibility(View.VISIBLE);
        } else {
            this.discountButtonsContainer.setVisibility(View.GONE);
        }

        // Has to be set before setInitialPrice and before any key press, because both write this
        // separator into the keyed string.
        this.decimalSeparator = getContext().getString(R.string.comma);

        beforeDiscountText =
                (TextView) findViewById(R.id.dialog_enter_price_before_discount_tv);
        afterDiscountText =
                (TextView) findViewById(R.id.dialog_enter_price_after_discount_tv);
        discountText =
                (TextView) findViewById(R.id.dialog_enter_price_discount_tv);

        // Keyboards are wired before setInitialPrice, which enables the entry keyboard's custom
        // button.
        setupPriceKeyboard();
        setupConfirmKeyboard();

        this.discountYesButton = (Button) findViewById(R.id.dialog_enter_price_discount_yes_btn);
        this.discountYesButton.setOnClickListener(this::onDiscountYesClick);

        this.discountNoButton = (Button) findViewById(R.id.dialog_enter_price_discount_no_btn);
        this.discountNoButton.setOnClickListener(this::onDiscountNoClick);

        if (this.initialPrice != null) {
            setInitialPrice(this.initialPrice);
        }

        // Every run of the dialog opens on the entry step.
        showEnterPrice();
    }
}
