package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.common.Receipt;
import com.quanenor.terminal.R;
import com.quanenor.terminal.util.ReceiptHelper;
import com.quanenor.terminal.util.SoundPlayer;
import com.quanenor.terminal.util.display.CurrencyFormat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen summary of a submitted receipt, with up to three buttons and an optional countdown.
 * Listeners, texts, colours, countdown and cancelable are read only in onCreate, which runs on the
 * first show(), so set them before that.
 */
public class ReceiptSummaryDialog extends Dialog {

    public interface TimeoutListener {

        /**
         * Gets called when the countdown falls down to zero
         */
        void onTimeout();
    }

    final FragmentActivity activity;

    /**
     * Reference to this dialog.
     */
    final Dialog dialog;

    /**
     * The dialog box title
     */
    final String title;

    private Receipt receipt;

    /**
     * The text for positive button and its listener
     */
    DialogInterface.OnClickListener positiveListener = null;
    CharSequence positiveText = null;

    /**
     * The text for left button and its listener
     */
    DialogInterface.OnClickListener leftListener = null;
    CharSequence leftText = null;

    /**
     * The text for cancel button and its listener
     */
    DialogInterface.OnClickListener cancelListener;
    CharSequence cancelText;

    /**
     * The listener of the countdown
     */
    TimeoutListener timeoutListener = null;

    /**
     * The number of seconds for the countdown to fire the event
     * (more or less seconds left for modal to disappear if
     * no action will take place).
     */
    int countdown = 0;

    /**
     * Timer controlling the countdown
     */
    Timer countdownTimer = null;

    /**
     * The view responsible for displaying countdown
     */
    TextView countdownText;

    /**
     * The flag which determines whether the whole content
     * and title should be colored
     */
    boolean colored = false;

    /**
     * Taxrate
     */
    View taxRateGroup;
    private TextView taxRateTv;

    /**
     * Widoki
     */
    private TextView priceTv;
    private TextView distanceTv;
    private TextView plateNumberTv;
    private TextView sideNumberTv;

    /**
     * Sound played when showing the dialog.
     */
    SoundPlayer.NotificationEvent taxRateType = SoundPlayer.NotificationEvent.UNDEFINED;

    /**
     * Should the dialog be cancelable
     */
    private boolean cancelable = true;

    
    /**
     * Zachowywanie stanów xml overridów
     */
    private int rightButtonBackground = 0;
    private int contentBackground = 0;
    private int titleBackground = 0;

    /**
     * title must not be null and receipt must carry receipt data, because onCreate reads both
     * without null checks.
     */
    public ReceiptSummaryDialog(FragmentActivity activity, String title, Receipt receipt) {
        super(activity);
        // Lets the anonymous listeners below pass and dismiss the dialog, since inside them "this"
        // is the listener.
        dialog = this;
        this.activity = activity;
        this.title = title;
        this.receipt = receipt;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_receipt_summary);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(params);

        // An empty title hides the whole title bar.
        if (title.length() != 0) {
            // Jesli tytuł został zdefiniowany
            TextView text = findViewById(R.id.dialog_base_title);
            text.setText(title);
        } else {
            LinearLayout linearLayout = findViewById(R.id.dialog_base_title_layout);
            linearLayout.setVisibility(View.GONE);
        }

        TextView receiptSummaryUrl = findViewById(R.id.dialog_receipt_summary_link_tv);
        receiptSummaryUrl.setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod makes the link tappable. The same URL is both the link target and the
        // visible text.
        receiptSummaryUrl.setText(Html.fromHtml("<a href=\"" + receipt.getPdfUrl() + "\">" + receipt.getPdfUrl() + "</a>"));
        receiptSummaryUrl.setLinkTextColor(Color.WHITE);
        receiptSummaryUrl.setTextIsSelectable(true);

        if (colored) {
            // Kolorowe tło tytułu i treści
            findViewById(R.id.dialog_base_title_layout).setBackgroundResource(R.color.g);
            findViewById(R.id.dialog_base_content).setBackgroundResource(R.color.g_t);
        }

        // Pole dla zegara
        countdownText = findViewById(R.id.dialog_base_timer);

        // Kwota bilingu
        priceTv = findViewById(R.id.dialog_receipt_summary_price_tv);
        priceTv.setText(CurrencyFormat.withCurrencySymbol(CurrencyFormat.formatTwoDecimals((receipt.getReceiptData().getPrice()))));

        // Dystans
        distanceTv = findViewById(R.id.dialog_receipt_summary_distance_tv);
        String distanceStr = String.format("%.2f", receipt.getReceiptData().getDistance()) + " " + getContext().getString(R.string.distance_unit);
        distanceTv.setText(distanceStr);

        taxRateGroup = findViewById(R.id.dialog_receipt_summary_taxrate_group);
        taxRateTv = findViewById(R.id.dialog_receipt_summary_taxrate_tv);
        if (receipt.getReceiptData().getTaxRate() != null) {
            taxRateTv.setText(ReceiptHelper.getTaxRateLabel(receipt.getReceiptData().getTaxRate()));
        } else {
            taxRateGroup.setVisibility(View.GONE);
        }

        // Numer rejestracyjny samochodu
        plateNumberTv = findViewById(R.id.dialog_receipt_summary_plate_number_tv);
        plateNumberTv.setText(receipt.getReceiptData().getCarPlateNumber());

        // Numer boczny samochodu
        sideNumberTv = findViewById(R.id.dialog_receipt_summary_side_number_tv);
        sideNumberTv.setText(String.format("%d", receipt.getReceiptData().getTaxiNumber()));

        // Przycisk 1 (prawy, domyślny)
        Button rightButton = findViewById(R.id.right_bottom_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, 0);
                }

                // The timer is cancelled before dismiss so that a pending tick can't call
                // onTimeout after a button has been chosen.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }

                dialog.dismiss();
            }
        });
        if (positiveText != null) {
            rightButton.setText(positiveText);
        }

        // Przycisk 2 (lewy, tylko jak zdefiniowany)
        Button leftButton = findViewById(R.id.left_bottom_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftListener != null) {
                    leftListener.onClick(dialog, 0);
                }

                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }

                dialog.dismiss();
            }
        });
        if (leftText != null) {
            leftButton.setText(leftText);
        }
        // The left button appears only when it has a listener. Setting leftText alone doesn't show
        // it.
        if (leftListener == null) {
            leftButton.setVisibility(View.GONE);
        }
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (leftListener != null) {
                    leftListener.onClick(dialog, 0);
                }
            }
        });

        // Przycisk 3 (cancel, tylko jak zdefiniowany)
        Button cancelButton = findViewById(R.id.cancel_bottom_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, 0);
                }

                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }

                dialog.dismiss();
            }
        });
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }
        if (cancelListener == null) {
            cancelButton.setVisibility(View.GONE);
        }
        // Dialog keeps a single cancel listener, so this one replaces the one set above.
        // Cancelling calls cancelListener, not leftListener, and stops the countdown.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }

                if (cancelListener != null) {
                    cancelListener.onClick(dialog, 0);
                }
            }
        });

        // Odliczanie
        if ((timeoutListener != null) && (countdown > 0)) {
            // The countdown runs only with both a listener and a positive value. Otherwise the
            // timer text is hidden.
            countdownText.setText(Integer.toString(countdown));
            countdownTimer = new Timer();
            // The first tick comes after 1 s, then one every second, on the Timer's background
            // thread. Each tick is posted to the UI thread, where the text update, onTimeout and
            // dismiss run. For example, a countdown of 3 fires the timeout on the third tick,
            // about 3 s after show.
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (countdownTimer == null) {
                                return;
                            }

                            countdownText.setText(Integer.toString(countdown));

                            countdown--;

                            if (countdown == 0) {
                                countdownTimer.cancel();
                                countdownTimer = null;

                                timeoutListener.onTimeout();
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }, 1000, 1000);
        } else {
            // Jeśli odliczanie nie jest ustawione
            countdownText.setVisibility(View.GONE);
        }

        // Sprawdż, czy nie nadpisać jakiś tło
        if (rightButtonBackground != 0) {
            // Applied after the colored backgrounds, so these overrides win. A value of 0 means no
            // override.
            findViewById(R.id.right_bottom_btn).setBackgroundResource(rightButtonBackground);
        }

        if (titleBackground != 0) {
            findViewById(R.id.dialog_base_title_layout).setBackgroundResource(titleBackground);
        }

        if (contentBackground != 0) {
            findViewById(R.id.dialog_base_content).setBackgroundResource(contentBackground);
        }

        // Czy zamykalny
        super.setCancelable(cancelable);

        // Graj dzwięk notyfikacji
        SoundPlayer.playNotification(getContext(), taxRateType);
    }

    @Override
    public void show() {
        super.show();
    }
}
