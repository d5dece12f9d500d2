/*
 * Runs a card payment for the active order on a tablet screen. On resume it reads the order and
 * any stored payment id from TaxiState, then either resumes polling that payment or waits for a
 * price to be set. It also starts a background fetch of the amount already paid for the order. The
 * continue button sends a create request, which stores the new payment id in TaxiState through
 * setDelay and starts a poll loop. Each poll result goes through applyPaymentState, which redraws
 * the screen; on a final state it stops the loop and clears the stored id. Background work uses
 * AsyncTask subclasses that share the wait dialog, the pollTask reference and the price,
 * paidAmount and paymentId fields.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.EnterPriceDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.dialogs.ProgressDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;
import app.connection.ConnectionState;
import app.payment.PaymentClient;
import api.response.BalanceResponse;
import api.response.PaymentResponse;
import api.response.SimpleResponse;
import api.response.TimeResponse;

/**
 * Card payment screen. Requests a card payment for the order's price, polls the payment state
 * and shows the result. On success the fare is reported to the connected service.
 */

public class PaymentByCardFragment extends Fragment {

    /**
     * Seconds after a payment is created during which cancelling an in-progress payment is
     * refused. updateCancelCountdown subtracts the elapsed seconds from it.
     */
    private static final long DISABLE_CANCEL_TIME = 120;
    /**
     * Delay between the end of one payment state poll and the start of the next.
     */
    private static final int POLL_INTERVAL_MILLIS = 3000;

    /**
     * Payment state codes that applyPaymentState switches on. The poll task passes the server's
     * response.code here unchanged, so the numbers must match what that response carries;
     * PAYMENT_UNKNOWN is also the local state while no payment exists.
     */
    private static final int PAYMENT_UNKNOWN = 0;
    private static final int PAYMENT_NEW = 1;
    private static final int PAYMENT_IN_PROGRESS = 2;
    private static final int PAYMENT_SUCCEEDED = 3;
    private static final int PAYMENT_FAILED = 4;
    private static final int PAYMENT_CANCELED_BY_OPERATOR = 5;
    private static final int PAYMENT_CANCELED_BY_USER = 6;

    /**
     * Action code sent through notifyTaximeterAction to pause a running taximeter before a card
     * payment starts.
     */
    private static final int TAXIMETER_PAUSE = 1;

    private FragmentActivity activity;
    /**
     * Registered in onResume and unregistered in onPause, so back button broadcasts are handled
     * only while this screen is resumed.
     */
    private BackButtonReceiver receiver = null;

    private Button priceButton;
    private Button continueButton;
    private Button cancelButton;
    private TextView priceView;
    private TextView paidAmountView;
    private TextView titleView;
    private TextView infoView;
    private TextView secondsToCancelView;
    private View progressView;
    private ImageView progressIcon;
    private View separator1;
    private View separator2;

    private ProgressDialog waitDialog;

    private OrderType order;
    /**
     * Price last shown by showPrice. It is overwritten on every state change, including by each
     * poll result's amount, and it is the amount sent when a payment is requested.
     */
    private double price = 0.0;
    /**
     * Amount already paid for the order, from FetchPaidAmountTask. It stays 0.0 when the fetch
     * fails, because showPaidAmount ignores negative values.
     */
    private double paidAmount = 0.0;
    /**
     * Server id of the current card payment; 0 means none. It mirrors the value TaxiState keeps
     * through setDelay/getDelay, so a payment survives leaving and reopening this screen.
     */
    private long paymentId = 0L;
    private long paymentState = PAYMENT_UNKNOWN;
    /**
     * Set by updateCancelCountdown. The cancel button checks it only while the state is
     * PAYMENT_IN_PROGRESS.
     */
    private boolean cancelEnabled = false;

    /**
     * The current link of the poll chain. Setting it to null, or replacing it, stops the old
     * chain: the scheduled runnable only continues if this field still points at the task that
     * scheduled it.
     */
    private PaymentStatusPollTask pollTask = null;
    private FetchPaidAmountTask paidAmountTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the dialogs and callbacks, which cast it to TerminalCallbacks for goBack and
        // getConnectionCallbacks.
        activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_payment_by_card, container, false);

        // Tapping the header sends the same broadcast as the hardware back button. While resumed,
        // BackButtonReceiver turns it into goBack.
        view.findViewById(R.id.fragment_payment_by_card_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TerminalBroadcaster(getActivity()).notifyBackButtonPressed();
            }
        });

        priceView = view.findViewById(R.id.fragment_payment_by_card_price);
        paidAmountView = view.findViewById(R.id.fragment_payment_by_card_paid_amount);
        titleView = view.findViewById(R.id.fragment_payment_by_card_title);
        infoView = view.findViewById(R.id.fragment_payment_by_card_info);
        secondsToCancelView = view.findViewById(R.id.fragment_payment_by_card_seconds_to_cancel);
        progressView = view.findViewById(R.id.fragment_payment_by_card_progress);
        progressIcon = view.findViewById(R.id.fragment_payment_by_card_progress_iv);
        separator1 = view.findViewById(R.id.fragment_payment_by_card_separator_1);
        separator2 = view.findViewById(R.id.fragment_payment_by_card_separator_2);

        continueButton = view.findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If money was already collected for this order, the driver must confirm before a
                // further payment is requested for the current price. Choosing no leaves
                // everything as it is.
                if (paidAmount > 0.0) {
                    MessageDialog dialog = new MessageDialog(activity,
                            getString(R.string.attention),
                            String.format(getString(R.string.order_paid_msg), CurrencyFormat.formatMoney(paidAmount)));
                    dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new RequestPaymentTask(order, price).execute();
                        }
                    });
                    dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    new RequestPaymentTask(order, price).execute();
                }
            }
        });

        priceButton = view.findViewById(R.id.price_btn);
        priceButton.setText(getString(R.string.PRICE));
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is seeded with TaxiState's pre-discount price and discount, not with
                // the price now shown. On confirm the second value is used when it is positive,
                // otherwise the first. The state is reset to PAYMENT_UNKNOWN, so the continue
                // button appears only if the chosen value is above zero. Exceptions from redrawing
                // are swallowed.
                EnterPriceDialog dialog = new EnterPriceDialog(activity, true,
                        TaxiState.instance.getPriceBeforeDiscount(), TaxiState.instance.getDiscount());
                dialog.setListener(new EnterPriceDialog.PriceListener() {
                    @Override
                    public void onConfirm(double price1, double price2) {
                        try {
                            if (price2 > 0) {
                                setPaymentState(PAYMENT_UNKNOWN, price2);
                            } else {
                                setPaymentState(PAYMENT_UNKNOWN, price1);
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    }

                    @Override
                    public void onCancel() {
                        // nothing
                    }
                });
                dialog.show();
            }
        });

        cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling is refused only while in progress and inside the countdown. In every
                // other state the driver is asked to confirm, then CancelPaymentTask is sent for
                // the current paymentId.
                if (paymentState == PAYMENT_IN_PROGRESS && !cancelEnabled) {
                    MessageDialog dialog = new MessageDialog(activity,
                            getString(R.string.cancel_card_payment),
                            getString(R.string.cancel_card_payment_disabled));
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing
                        }
                    });
                    dialog.show();
                } else {
                    MessageDialog dialog1 = new MessageDialog(activity,
                            getString(R.string.cancel_card_payment),
                            getString(R.string.cancel_card_payment_request));
                    dialog1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new CancelPaymentTask(paymentId).execute();
                        }
                    });
                    dialog1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing
                        }
                    });
                    dialog1.show();
                }
            }
        });
        // Hidden until applyPaymentState picks a state that shows it.
        cancelButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the poll chain here means no state updates touch the views while paused.
        // onResume restarts it from the stored payment id.
        cancelPollTask();
        // The paid amount task is cancelled too, and cancelPaidAmountTask also closes its wait
        // dialog, because a cancelled AsyncTask does not run onPostExecute.
        cancelPaidAmountTask();
        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new BackButtonReceiver();
        // The action string must match the one checked in BackButtonReceiver.onReceive. Registered
        // as not exported, so only broadcasts from this app reach it.
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Both values are re-read on every resume, so a payment created earlier, even on another
        // visit to this screen, is picked up again.
        order = TaxiState.instance.getActiveOrder();
        paymentId = TaxiState.instance.getDelay();

        // Card payment needs an order with a non-empty espagoClientId. Otherwise an error dialog
        // is shown and its only button leaves the screen.
        if (order != null && order.espagoClientId.compareTo("") != 0) {
            // A stored payment id means a payment is still pending, so polling resumes at once.
            // The cancel countdown starts from the full 120 seconds, because setPaymentState
            // passes zero elapsed seconds, until the first poll result brings the real value.
            if (paymentId != 0L) {
                setPaymentState(PAYMENT_IN_PROGRESS, price);
                startPolling();
            } else {
                String cfg = "SharedPreferences_ConfigurationBundle";
                SharedPreferences preferences = getActivity().getSharedPreferences(cfg, Context.MODE_PRIVATE);
                // The preference is stored as the string "true" or "false". A running taximeter is
                // paused by broadcast, and a message tells the driver, so the fare does not keep
                // changing while the card is charged.
                if (preferences.getString("UseTaximeter", "false").equals("true")
                        && TaxiState.instance.getTaximeter().isRunning) {
                    TerminalBroadcaster broadcaster = new TerminalBroadcaster(getActivity());
                    broadcaster.notifyTaximeterAction(TAXIMETER_PAUSE);
                    MyApplication app = MyApplication.getInstance();
                    app.showErrorRes(R.string.taximeter_paused);
                }
                // With the taximeter enabled, the price is preset from TaxiState.getPriceBeforeDiscount()
                // with the discount applied. Without it the price starts at 0.0, which hides the
                // continue button until a price is entered.
                if (preferences.getString("UseTaximeter", "false").equals("true")) {
                    setPaymentState(PAYMENT_UNKNOWN,
                            DiscountCalculator.applyDiscountType(TaxiState.instance.getPriceBeforeDiscount(),
                                    TaxiState.instance.getDiscount()));
                } else {
                    setPaymentState(PAYMENT_UNKNOWN, 0.0);
                }
            }

            // Runs in both branches above, so the already-paid figure is refreshed on every resume
            // that has a card-enabled order.
            paidAmountTask = new FetchPaidAmountTask(String.valueOf(order.orderId.orderId));
            paidAmountTask.execute();
        } else {
            MessageDialog dialog = new MessageDialog(activity,
                    activity.getString(R.string.error),
                    activity.getString(R.string.payment_by_card_not_available));
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((TerminalCallbacks) activity).goBack();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Shows how long until cancelling is allowed and sets cancelEnabled. Example: 45 seconds
     * elapsed gives 120 - 45 = 75, so the text shows 75 seconds and cancelling stays disabled; 120
     * or more gives zero or less, so cancelEnabled becomes true and the text is left as it was.
     */
    private void updateCancelCountdown(long secondsAfterPaymentCreated) {
        long secondsLeft = DISABLE_CANCEL_TIME - secondsAfterPaymentCreated;
        if (secondsLeft > 0) {
            // The plural form is chosen from secondsLeft cast to int. The value is at most 120
            // here, so the cast cannot overflow.
            String seconds = String.format(getString(R.string.cancel_card_payment_enabled_in), secondsLeft) + " "
                    + getResources().getQuantityString(R.plurals.secondsStd, (int) secondsLeft) + ".";
            secondsToCancelView.setText(seconds);
            cancelEnabled = false;
        } else {
            cancelEnabled = true;
        }
    }

    /**
     * Shortcut for local state changes, which have no server timing, so the cancel countdown is
     * computed from zero elapsed seconds.
     */
    private void setPaymentState(int state, double amount) {
        applyPaymentState(state, amount, 0);
    }

    /**
     * The single place that redraws the screen for a state. It sets paymentState, shows amount as
     * the new price and recomputes the countdown, then sets texts, animation and button visibility
     * for the state. The poll task passes the response's orderId field as the third argument. A
     * code matching none of the cases updates the price and countdown only.
     */
    private void applyPaymentState(int state, double amount, long secondsAfterPaymentCreated) {
        String msg = "updatePaymentState state = " + state + " amount = " + amount;
        paymentState = state;
        showPrice(amount);
        updateCancelCountdown(secondsAfterPaymentCreated);
        switch (state) {
            case PAYMENT_UNKNOWN:
                // With no payment yet, the driver is asked for a price when it is zero. Once it is
                // positive, the continue button and its separator appear so the request can be
                // sent.
                if (amount > 0.0) {
                    titleView.setText(getString(R.string.payment_send_request));
                    infoView.setText(getString(R.string.card_payment_state_unknown_with_amount_desc));
                } else {
                    titleView.setText(getString(R.string.enter_price));
                    infoView.setText(getString(R.string.card_payment_state_unknown_desc));
                }
                hideProgressAnimation();
                cancelButton.setVisibility(View.GONE);
                separator1.setVisibility(View.GONE);
                priceButton.setVisibility(View.VISIBLE);
                separator2.setVisibility(amount > 0.0 ? View.VISIBLE : View.GONE);
                continueButton.setVisibility(amount > 0.0 ? View.VISIBLE : View.GONE);
                secondsToCancelView.setVisibility(View.GONE);
                break;
            case PAYMENT_NEW:
                titleView.setText(getString(R.string.payment_request_sent));
                infoView.setText(getString(R.string.card_payment_state_new_desc));
                startProgressAnimation();
                cancelButton.setVisibility(View.VISIBLE);
                separator1.setVisibility(View.GONE);
                priceButton.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                secondsToCancelView.setVisibility(View.GONE);
                break;
            case PAYMENT_IN_PROGRESS:
                titleView.setText(getString(R.string.in_progress));
                infoView.setText(getString(R.string.card_payment_state_in_progress_desc));
                startProgressAnimation();
                cancelButton.setVisibility(View.VISIBLE);
                separator1.setVisibility(View.GONE);
                priceButton.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                // The countdown line is visible only while cancelling is still refused.
                // updateCancelCountdown has already run above, so cancelEnabled is current.
                secondsToCancelView.setVisibility(cancelEnabled ? View.GONE : View.VISIBLE);
                break;
            case PAYMENT_SUCCEEDED:
                titleView.setText(getString(R.string.success));
                infoView.setText(getString(R.string.card_payment_state_success_desc));
                hideProgressAnimation();
                // Setting pollTask to null here ends the chain: the calling onPostExecute checks
                // pollTask only after this method returns, so no further poll is scheduled. The
                // other final states below do the same.
                cancelPollTask();
                cancelButton.setVisibility(View.VISIBLE);
                separator1.setVisibility(View.GONE);
                priceButton.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                secondsToCancelView.setVisibility(View.GONE);
                // The dialog cannot be dismissed without its button, which leaves the screen. The
                // fare report below runs right away, not when the button is pressed.
                MessageDialog dialog = new MessageDialog(activity,
                        getString(R.string.success),
                        getString(R.string.card_payment_succeed));
                dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((TerminalCallbacks) activity).goBack();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();


                // The fare is reported only while connected and when the activity supplies
                // connection callbacks. Otherwise the payment still completes on this screen but
                // nothing is sent.
                if (TaxiState.instance.getConnectionState() == ConnectionState.Connected) {
                    ConnectionCallbacks taxiCallbacks = ((TerminalCallbacks) activity).getConnectionCallbacks();
                    if (taxiCallbacks != null) {
                        // The total is the amount paid before this screen plus this payment's
                        // amount, which the last poll set as price. Example: 20.00 already paid
                        // and 35.50 charged gives 55.50. Then the discount is reversed, so the
                        // undiscounted total is reported.
                        double totalSum = paidAmount + price;
                        totalSum = DiscountCalculator.revertDiscountType(totalSum, TaxiState.instance.getDiscount());
                        // Falls back to a new OrderIDType when no order is active any more.
                        taxiCallbacks.setOrderPrice((TaxiState.instance.getActiveOrder() != null) ? TaxiState.instance.getActiveOrder().orderId : new OrderIDType(), totalSum, 0);
                    }
                }
                // Clearing the stored id means the next visit starts with no payment instead of
                // resuming this one. The failed and cancelled states clear it the same way.
                TaxiState.instance.setDelay(0L);
                break;
            case PAYMENT_FAILED:
                titleView.setText(getString(R.string.failure));
                infoView.setText(getString(R.string.card_payment_state_failed_desc));
                hideProgressAnimation();
                cancelPollTask();
                cancelButton.setVisibility(View.VISIBLE);
                separator1.setVisibility(View.GONE);
                priceButton.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                secondsToCancelView.setVisibility(View.GONE);
                MessageDialog dialog3 = new MessageDialog(activity,
                        getString(R.string.failure),
                        getString(R.string.card_payment_failed));
                dialog3.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((TerminalCallbacks) activity).goBack();
                    }
                });
                dialog3.setCancelable(false);
                dialog3.show();
                TaxiState.instance.setDelay(0L);
                break;
            // No dialog here, because this state is reached from CancelPaymentTask, which shows
            // its own success dialog after setting it. A poll that reports this code also lands
            // here without a dialog.
            case PAYMENT_CANCELED_BY_OPERATOR:
                titleView.setText(getString(R.string.canceled));
                infoView.setText(getString(R.string.card_payment_state_canceled_by_driver_desc));
                hideProgressAnimation();
                cancelPollTask();
                cancelButton.setVisibility(View.VISIBLE);
                separator1.setVisibility(View.GONE);
                priceButton.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                secondsToCancelView.setVisibility(View.GONE);
                TaxiState.instance.setDelay(0L);
                break;
            case PAYMENT_CANCELED_BY_USER:
                titleView.setText(getString(R.string.canceled));
                infoView.setText(getString(R.string.card_payment_state_canceled_by_user_desc));
                hideProgressAnimation();
                cancelPollTask();
                cancelButton.setVisibility(View.VISIBLE);
                separator1.setVisibility(View.GONE);
                priceButton.setVisibility(View.GONE);
                separator2.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                secondsToCancelView.setVisibility(View.GONE);
                MessageDialog dialog2 = new MessageDialog(activity,
                        getString(R.string.canceled),
                        getString(R.string.card_payment_canceled_by_user));
                dialog2.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((TerminalCallbacks) activity).goBack();
                    }
                });
                dialog2.setCancelable(false);
                dialog2.show();
                TaxiState.instance.setDelay(0L);
                break;
        }
    }

    /**
     * Keeps the price field and the shown text in step. Every later payment request and the
     * success report read this field.
     */
    private void showPrice(double price) {
        this.price = price;
        priceView.setText(CurrencyFormat.formatMoney(price));
    }

    /**
     * Ignored once the fragment is detached, since the result can arrive after the views are gone.
     * A negative amount means the fetch failed: paidAmount keeps its old value and the view shows
     * a no-information text.
     */
    private void showPaidAmount(double amount) {
        if (!isAdded())
            return;
        if (amount >= 0) {
            paidAmount = amount;
            paidAmountView.setText(CurrencyFormat.formatMoney(amount));
        } else {
            paidAmountView.setText(R.string.no_information);
        }
    }

    private void startProgressAnimation() {
        progressView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation);
        progressIcon.startAnimation(animation);
    }

    private void hideProgressAnimation() {
        progressView.setVisibility(View.GONE);
        progressIcon.clearAnimation();
    }

    /**
     * The wait dialog is closed here because cancelling the task stops its onPostExecute, which
     * would otherwise close it.
     */
    private void cancelPaidAmountTask() {
        if (paidAmountTask != null) {
            paidAmountTask.cancel(true);
            paidAmountTask = null;
            dismissWaitDialog();
        }
    }

    /**
     * pollTask is nulled even when already null, so this can be called from any state. That null
     * is what stops any runnable already scheduled.
     */
    private void cancelPollTask() {
        if (pollTask != null) {
            pollTask.cancel(true);
        }
        pollTask = null;
    }

    /**
     * Any earlier chain is cancelled and replaced. Its pending runnable then sees a different
     * pollTask and does nothing, so only one poll chain runs at a time. The new task reads the
     * paymentId field as it is at this call.
     */
    private void startPolling() {
        if (pollTask != null)
            pollTask.cancel(true);
        pollTask = new PaymentStatusPollTask(paymentId);
        pollTask.execute();
    }

    /**
     * Locks orientation while the modal dialog is up and replaces any dialog already showing. Each
     * task calls this in onPreExecute and dismissWaitDialog in onPostExecute.
     */
    private void showWaitDialog() {
        ActivityHelper.setOrientationLock(activity, true);
        if (waitDialog != null)
            waitDialog.dismiss();
        waitDialog = new ProgressDialog(activity);
        waitDialog.setMessage(activity.getString(R.string.please_wait));
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    /**
     * Errors from dismiss are swallowed. The finally block always clears the reference and
     * releases the orientation lock, even if dismiss throws.
     */
    private void dismissWaitDialog() {
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        } catch (final Exception ignore) {
            // nothing
        } finally {
            waitDialog = null;
            ActivityHelper.setOrientationLock(activity, false);
        }
    }

    /**
     * Asks the server to cancel the payment with the given id, behind the wait dialog. The id is
     * fixed when the task is built, so a later change of paymentId does not affect a request
     * already sent.
     */
    private class CancelPaymentTask extends AsyncTask<Void, Void, SimpleResponse> {
        private final long paymentId;

        public CancelPaymentTask(long paymentId) {
            this.paymentId = paymentId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDialog();
        }

        @Override
        protected SimpleResponse doInBackground(Void... args) {
            SimpleResponse simpleResponse = new PaymentClient(TaxiState.instance.getBaseNumber(), TaxiState.instance.getSendCounter()).cancelPayment(paymentId);
            if (simpleResponse != null) {
                String msg = "response error_code = " + simpleResponse.status;
            }
            return simpleResponse;
        }

        @Override
        protected void onPostExecute(SimpleResponse response) {
            dismissWaitDialog();
            // A null response is treated as a communication error. A non-success status shows the
            // server's error text, and the screen state stays unchanged in both cases.
            if (response == null) {
                new MessageDialog(activity, getString(R.string.error), getString(R.string.communication_error)).show();
            } else if (response.isSuccess()) {
                // Marks the payment cancelled, which also stops polling and clears the stored id,
                // before the confirmation dialog returns to the previous screen.
                setPaymentState(PAYMENT_CANCELED_BY_OPERATOR, price);
                MessageDialog dialog = new MessageDialog(activity, getString(R.string.success), getString(R.string.card_payment_canceled));
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialo, int which) {
                        ((TerminalCallbacks) activity).goBack();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                new MessageDialog(activity, getString(R.string.error), response.getErrorMessage(activity)).show();
            }
        }
    }

    /**
     * Creates a payment on the server for the order and amount captured when the task is built. On
     * success or a pending-payment response it adopts the returned id and starts polling.
     */
    private class RequestPaymentTask extends AsyncTask<Void, Void, TimeResponse> {
        private final OrderType order;
        private final double amount;

        public RequestPaymentTask(OrderType order, double amount) {
            this.order = order;
            this.amount = amount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDialog();
        }

        @Override
        protected TimeResponse doInBackground(Void... args) {
            // The order id is sent as its decimal string, together with the order's
            // espagoClientId.
            TimeResponse timeResponse = new PaymentClient(TaxiState.instance.getBaseNumber(), TaxiState.instance.getSendCounter()).createPayment(String.valueOf(order.orderId.orderId), order.espagoClientId, amount);
            if (timeResponse != null) {
                String msg = "response error_code = " + timeResponse.status;
            }
            return timeResponse;
        }

        @Override
        protected void onPostExecute(TimeResponse response) {
            dismissWaitDialog();
            if (response == null) {
                new MessageDialog(activity, getString(R.string.error), getString(R.string.communication_error)).show();
            } else if (response.isSuccess()) {
                // The created payment's id comes back in the response's timestamp field. It is
                // stored in TaxiState first, so the payment is resumed if the screen is left
                // before it finishes.
                paymentId = response.timestamp;
                TaxiState.instance.setDelay(paymentId);
                startPolling();
            } else if (response.status == 102) {
                MessageDialog dialog = new MessageDialog(activity, getString(R.string.attention), getString(R.string.last_credit_card_payment_not_finished));
                dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        paymentId = response.timestamp;
                        TaxiState.instance.setDelay(paymentId);
                        startPolling();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                new MessageDialog(activity, getString(R.string.error), response.getErrorMessage(activity)).show();
            }
        }
    }

    /**
     * Fetches the total of payments already executed for the order id string. Any failure is shown
     * as unknown, not as zero.
     */
    private class FetchPaidAmountTask extends AsyncTask<Void, Void, BalanceResponse> {
        private final String orderId;

        public FetchPaidAmountTask(String orderId) {
            this.orderId = orderId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDialog();
        }

        @Override
        protected BalanceResponse doInBackground(Void... args) {
            BalanceResponse balanceResponse = new PaymentClient(TaxiState.instance.getBaseNumber(), TaxiState.instance.getSendCounter()).getExecutedPaymentsAmount(orderId);
            if (balanceResponse != null) {
                String msg = "response error_code = " + balanceResponse.status;
            }
            return balanceResponse;
        }

        @Override
        protected void onPostExecute(BalanceResponse response) {
            dismissWaitDialog();
            // A missing response and an error status are treated the same: -1.0 makes
            // showPaidAmount show the no-information text.
            if (response == null || !response.isSuccess()) {
                showPaidAmount(-1.0);
            } else {
                showPaidAmount(response.balance);
            }
        }
    }

    /**
     * One step of the poll loop. It requests the payment state, applies it, then schedules its
     * successor, so polls never overlap and are spaced POLL_INTERVAL_MILLIS apart.
     */
    private class PaymentStatusPollTask extends AsyncTask<Void, Void, PaymentResponse> {
        private final long paymentId;

        public PaymentStatusPollTask(long paymentId) {
            this.paymentId = paymentId;
        }

        @Override
        protected PaymentResponse doInBackground(Void... args) {
            PaymentResponse paymentResponse = new PaymentClient(TaxiState.instance.getBaseNumber(), TaxiState.instance.getSendCounter()).getPaymentState(paymentId);
            if (paymentResponse != null) {
                String msg = "response error_code = " + paymentResponse.status;
            }
            return paymentResponse;
        }

        @Override
        protected void onPostExecute(PaymentResponse response) {
            // Failed or missing responses leave the screen as it is. The loop still continues
            // below, so a temporary error is retried on the next tick.
            if (response != null && response.isSuccess()) {
                applyPaymentState(response.code, response.amount, response.orderId);
            }
            // Reaching a final state in applyPaymentState nulls pollTask just above, so the chain
            // stops here. Otherwise the next tick is posted on the main thread's handler.
            if (pollTask != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Compared by identity, so a chain that was cancelled, replaced by
                        // startPolling, or stopped by onPause does not start another request after
                        // its delay.
                        if (pollTask == PaymentStatusPollTask.this) {
                            pollTask = new PaymentStatusPollTask(PaymentStatusPollTask.this.paymentId);
                            pollTask.execute();
                        }
                    }
                }, POLL_INTERVAL_MILLIS);
            }
        }
    }

    /**
     * Turns the app's back button broadcast into a goBack call on the hosting activity while this
     * screen is resumed.
     */
    private class BackButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = "onReceive " + intent.getAction();
            // The action is checked again because the receiver object could be registered for
            // other filters; only the back button action leads to goBack.
            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                ((TerminalCallbacks) getActivity()).goBack();
            }
        }
    }
}
