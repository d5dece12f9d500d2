/*
 * Full-screen dialog that shows a reserved order and lets the user accept it, decline it with a
 * reason, or let an optional countdown run out. onCreate binds the order to one of two detail
 * views, chosen by whether it has vias, and loads the decline reasons from TaxiState. The left
 * button switches between the details and the reason list, or asks for confirmation in a
 * MessageDialog when there is only one reason; a chosen reason is reported through RejectListener.
 * The countdown runs on a java.util.Timer and reports TimeoutListener.onTimeout at zero, and the
 * dismiss override cancels it however the dialog closes.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.LargeButtonAdapter;
import com.quanenor.terminal.activity.others.OrderDetailsVia;
import com.quanenor.terminal.activity.others.OrderTermReservationDetails;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.Slot;
import com.quanenor.terminal.util.SoundPlayer;

import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TermReservationDialog extends Dialog {

    final FragmentActivity activity;
    /**
     * Refers to the dialog from inside the anonymous listeners.
     */
    final Dialog self;

    ConfirmListener confirmListener = null;
    RejectListener rejectListener = null;
    TimeoutListener timeoutListener = null;
    TextView titleText;
    TextView timerText;
    /**
     * Only one of this and orderDetailsVia is visible at a time, chosen by order.hasVias().
     */
    OrderTermReservationDetails termDetails = null;
    OrderDetailsVia orderDetailsVia = null;
    Button rightButton;
    Button leftButton;
    ListView rejectList;
    View rejectContainer;
    /**
     * Seconds left on the countdown; setTimeout sets it, and each timer tick decrements it.
     */
    int timeoutSeconds = 0;
    /**
     * Non-null only while the countdown runs; every stop path cancels it and sets it to null, and
     * queued ticks test it for null before acting.
     */
    Timer countdownTimer = null;
    OrderType order = null;
    /**
     * When true, the countdown is skipped and the right button only closes the dialog, without
     * reporting a confirmation.
     */
    boolean newReservation = false;
    /**
     * Reasons from TaxiState.filterMessages(0) in list order; exactly one entry switches the
     * decline flow to the confirmation dialog.
     */
    List<Slot> rejectReasons = null;
    /**
     * Set while the confirmation is showing and cleared by its dismiss listener, so the timeout
     * only dismisses one that is open.
     */
    MessageDialog rejectDialog = null;

    public TermReservationDialog(FragmentActivity activity, OrderType order) {
        super(activity);

        this.activity = activity;
        this.self = this;
        this.order = order;
    }

    /**
     * Same as the two-argument constructor, but also sets whether this is a new reservation.
     */
    public TermReservationDialog(FragmentActivity activity, OrderType order, boolean newReservation) {
        super(activity);

        this.activity = activity;
        this.self = this;
        this.order = order;
        this.newReservation = newReservation;
    }

    /**
     * Leaves the reason list and restores the order view, the accept button and the DECLINE label.
     */
    private void showOrderDetails() {
        rejectContainer.setVisibility(View.GONE);
        if (!order.hasVias()) {
            termDetails.setVisibility(View.VISIBLE);
            orderDetailsVia.setVisibility(View.GONE);
        } else {
            termDetails.setVisibility(View.GONE);
            orderDetailsVia.setVisibility(View.VISIBLE);
        }
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setText(activity.getString(R.string.DECLINE));
    }

    /**
     * With more than five reasons, the list is capped at five and a half row heights, measured
     * from the first row, so part of a sixth row shows; rows of 80 px give 440 px. Shorter lists
     * keep the layout's height.
     */
    private void fitListHeight() {
        ListAdapter adapter = rejectList.getAdapter();

        if (adapter.getCount() > 5) {
            int totalHeight = 0;

            View view = adapter.getView(0, null, rejectList);
            view.measure(0, 0);

            totalHeight = (int)((double)view.getMeasuredHeight() * 5.5d);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
            rejectList.setLayoutParams(params);
        }
    }

    /**
     * Must run after rejectList is found in onCreate; labels are copied in the order of
     * rejectReasons, so a list position matches the same index there.
     */
    private void loadRejectReasons() {
        rejectReasons = TaxiState.instance.filterMessages(0);

        ArrayList<String> list = new ArrayList<>(0);

        for (int i = 0; i < rejectReasons.size(); i++) {
            list.add(rejectReasons.get(i).label);
        }
        LargeButtonAdapter adapter = new LargeButtonAdapter(activity, list);
        rejectList.setAdapter(adapter);
        fitListHeight();
    }

    /**
     * Hides the order and the accept button; the left button now reads CANCEL, and a second press
     * returns to the details.
     */
    private void showRejectReasons() {
        rejectContainer.setVisibility(View.VISIBLE);
        termDetails.setVisibility(View.GONE);
        orderDetailsVia.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        leftButton.setText(activity.getString(R.string.CANCEL));
    }

    /**
     * Used only when there is exactly one reason: OK reports the reason at index 0, stops the
     * countdown and closes both dialogs, while Cancel closes only the confirmation.
     */
    private void showRejectDialog() {
        rejectDialog = new MessageDialog(activity, activity.getString(R.string.reject_order_dialog_title), activity.getString(R.string.reject_order_dialog_message));
        rejectDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (rejectListener != null) {
                    rejectListener.onReasonSelected(rejectReasons.get(0));
                }
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                rejectDialog.dismiss();
                self.dismiss();
            }
        });
        rejectDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rejectDialog.dismiss();
            }
        });
        rejectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                rejectDialog = null;
            }
        });
        rejectDialog.show();
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    public void setRejectListener(RejectListener listener) {
        this.rejectListener = listener;
    }

    /**
     * Must be called before the dialog is first shown, because onCreate reads both values once to
     * decide whether to start the countdown.
     */
    public void setTimeout(int timeoutSeconds, TimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_new_order_term_reservation);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(lp);

        titleText = findViewById(R.id.dialog_new_order_term_reservation_title);
        timerText = findViewById(R.id.dialog_new_order_term_reservation_timer);
        termDetails = findViewById(R.id.dialog_new_order_term_reservation_details);
        orderDetailsVia = findViewById(R.id.dialog_new_order_term_reservation_order_details_via);
        rightButton = findViewById(R.id.right_bottom_btn);
        // For an existing reservation the right button reads OK and confirms; for a new one it
        // keeps the layout's label and only closes the dialog.
        if (newReservation) {
            titleText.setText(R.string.new_order_term_reservation);
        } else {
            titleText.setText(R.string.order_term_reservation);
            rightButton.setText(R.string.OK);
        }
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (! newReservation) {
                    if (confirmListener != null) {
                        confirmListener.onConfirmed();
                    }
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                }
                self.dismiss();
            }
        });
        leftButton = findViewById(R.id.left_bottom_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop new order alert
                SoundPlayer.instance.stopNewOrderAlert(getContext());
                // rejectReasons is loaded later in onCreate, before any tap can arrive; with
                // exactly one reason a confirmation replaces the list, and otherwise each press
                // switches between the list and the order details.
                if (rejectReasons.size() == 1) {
                    showRejectDialog();
                } else {
                    if (rejectContainer.getVisibility() != View.VISIBLE) {
                        showRejectReasons();
                    } else {
                        showOrderDetails();
                    }
                }
            }
        });
        rejectContainer = findViewById(R.id.dialog_new_order_term_reservation_reject_reasons_container);
        rejectContainer.setVisibility(View.GONE);
        rejectList = findViewById(R.id.dialog_new_order_term_reservation_reject_reasons_list);
        rejectList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (rejectListener != null) {
                    // The reason is looked up again in TaxiState by the tapped position instead of
                    // being read from rejectReasons.
                    rejectListener.onReasonSelected(TaxiState.instance.filterMessages(0).get(position));
                }
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                self.dismiss();
            }
        });
        loadRejectReasons();
        // The countdown runs only for an existing reservation that has a timeout listener and a
        // positive time; otherwise the timer label is hidden.
        if (timeoutListener != null && timeoutSeconds > 0 && ! newReservation) {
            timerText.setText(Integer.toString(timeoutSeconds));

            countdownTimer = new Timer();
            // Runs on the Timer thread, which posts each tick to the UI thread; the text update,
            // onTimeout and the dismissals run there. The label shows the value before it is decremented.
            // With 30, it shows 30 at start and again at 1 s, then 29 down to 1, and onTimeout
            // fires at 30 s.
            countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A tick already posted to the UI thread may run after the timer was
                            // cancelled; this check makes it do nothing.
                            if (countdownTimer == null) {
                                return;
                            }
                            timerText.setText(Integer.toString(timeoutSeconds));
                            if (--timeoutSeconds == 0) {
                                countdownTimer.cancel();
                                countdownTimer = null;
                                // Closes an open confirmation before reporting the timeout and
                                // closing this dialog.
                                if (rejectDialog != null) {
                                    rejectDialog.dismiss();
                                }
                                timeoutListener.onTimeout();
                                self.dismiss();
                            }
                        }
                    });
                }
            }, 1000, 1000);
        } else {
            timerText.setVisibility(View.GONE);
        }

        // Binds the order into the view that matches its via state, the same choice that
        // showOrderDetails makes later.
        if (!order.hasVias()) {
            termDetails.setOrder(order);
            termDetails.setVisibility(View.VISIBLE);
            orderDetailsVia.setVisibility(View.GONE);
        } else {
            orderDetailsVia.bind(order, null, false);
            termDetails.setVisibility(View.GONE);
            orderDetailsVia.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every close path, including the listeners' self.dismiss(), runs through here, so the timer
     * is cancelled whenever the dialog closes.
     */
    @Override
    public void dismiss() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.dismiss();
    }

    /**
     * Fired only for an existing reservation, from the right button.
     */
    public interface ConfirmListener {
        void onConfirmed();
    }

    /**
     * Receives the chosen Slot, either from the reason list or from the single-reason
     * confirmation.
     */
    public interface RejectListener {
        void onReasonSelected(Slot data);
    }

    /**
     * Called once, on the UI thread, when the countdown reaches zero; the timer is cancelled
     * first.
     */
    public interface TimeoutListener {
        void onTimeout();
    }
}
