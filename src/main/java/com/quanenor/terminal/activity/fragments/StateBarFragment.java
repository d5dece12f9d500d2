/*
 * Runs the status bar: the taxi state name and background, an area label, a queue position, an
 * HH:mm clock, and an alarm button. It also reacts to a long press (panic) and a tap (manual area
 * login). Values come from the TaxiState singleton and from the extras of app-local broadcasts.
 * onResume registers StateReceiver, redraws everything from TaxiState and starts a one-second
 * timer that redraws the clock, area and queue on the UI thread; onPause unregisters the receiver
 * and stops the timer. Most broadcasts replace only some arguments of updateAreaInfo or
 * updatePositionInQueue with intent extras and take the rest from TaxiState.
 */
package com.quanenor.terminal.activity.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.TakePictureService;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.AreaLabels;

import app.session.StateResources;
import app.session.TaxiState;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class StateBarFragment extends Fragment {
    private TextView nameView;
    private TextView areaIdView;
    private View areaIcon;
    private View areaByGpsIcon;
    private TextView queueView;
    private TextView clockView;
    private FragmentActivity activity;
    /**
     * Non-null only between onResume and onPause; onReceive checks it so that late deliveries are
     * ignored.
     */
    private StateReceiver receiver = null;
    private Timer timer;
    private View alarmButton;
    private View layout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set after onCreateView has run, so the listeners created there read this field when they
        // fire, not when they are built.
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_state_bar, container, false);

        nameView = view.findViewById(R.id.fragment_state_bar_text_view_name);
        areaIdView = view.findViewById(R.id.fragment_state_bar_text_view_area_id);
        areaIcon = view.findViewById(R.id.fragment_state_bar_text_view_area_iv);
        areaByGpsIcon = view.findViewById(R.id.fragment_state_bar_text_view_area_by_gps_iv);
        queueView = view.findViewById(R.id.fragment_state_bar_text_view_position_in_queue);
        clockView = view.findViewById(R.id.fragment_state_bar_text_view_clock);
        alarmButton = view.findViewById(R.id.fragment_state_bar_alarm_btn);

        ImageView alarmIcon = view.findViewById(R.id.fragment_state_bar_alarm_icon);

        layout = view.findViewById(R.id.fragment_state_bar_layout);
        layout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {
                // With the panic setting off, the long press is still consumed but does nothing.
                if (!AppPreferences.isPanicButtonEnabled()) return true;
                final TerminalCallbacks callbacks = ((TerminalCallbacks) activity);
                // During an ongoing call a long press turns panic off at once, with no dialog.
                // Otherwise panic is turned on and a picture is taken only after the user confirms.
                if (TaxiState.instance.isCallOngoing()) {
                    callbacks.getConnectionCallbacks().setPanic(false);
                } else {
                MessageDialog dialog = new MessageDialog(activity, getString(R.string.panic_button_approval_dialog_title),
                        getString(R.string.panic_button_approval_dialog_message));

                dialog.setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                callbacks.getConnectionCallbacks().setPanic(true);
                                // The picture service is started with the application context
                                // rather than the activity.
                                TakePictureService.start(MyApplication.getInstance().getApplicationContext());
                            }
                        });
                // Cancel leaves the panic state unchanged.
                dialog.setNegativeButton(R.string.CANCEL,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                    dialog.show();
                }
                // Returning true in every branch consumes the long press, so the tap listener
                // below does not fire after it.
                return true;
            }
        });

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When manual area login is disabled, a tap on the bar does nothing.
                if (TerminalSettings.isManualAreaLoginEnabled()) {
                    ((TerminalCallbacks) activity).openManualAreaLogin();
                }
            }
        });

        // Visibility is set from TaxiState's pin code here and again on each
        // VIEW_PAGER_CENTER_CURRENT_FRAGMENT broadcast.
        updateLayoutVisibility();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A single unregister removes the receiver for all seven actions it was registered with.
        activity.unregisterReceiver(receiver);
        receiver = null;
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // One new receiver object is registered for seven actions, all not exported, so only
        // broadcasts from this app reach it.
        receiver = new StateReceiver();
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.AREA_ID_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.STAND_ID_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.POSITION_IN_QUEUE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.POSITION_IN_STAND_QUEUE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.VIEW_PAGER_CENTER_CURRENT_FRAGMENT"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.PANIC_BUTTON_ENABLED_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Broadcasts sent while the fragment was paused were missed, so every view is redrawn from
        // TaxiState before listening resumes.
        updateAlarmButton();

        final TaxiState state = TaxiState.instance;
        updateStateName(state.getTaxiStatus());
        updateAreaInfo(state.getColorFree(), state.getColorWaiting(), state.getColorDefault(), state.getColorBusy());
        updateAreaIconVisibility();
        updatePositionInQueue(state.getCodeAccepted(), state.getCodeCancelled(), state.getCodeNew());
        startTimer();
        // The timer's first tick comes after one second, so the clock is filled in immediately.
        updateClock();
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = "onReceive " + action;
            if (receiver == null) return;
            // Each intent has one action, so at most one of these independent checks matches.
            if (action.equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
                // Only the state name comes from the "state" extra; the area, icon and alarm
                // button are redrawn from TaxiState.
                updateStateName(intent.getExtras().getInt("state"));

                final TaxiState state = TaxiState.instance;
                updateAreaInfo(state.getColorFree(), state.getColorWaiting(), state.getColorDefault(), state.getColorBusy());
                updateAreaIconVisibility();
                updateAlarmButton();
            }
            if (action.equals("com.quanenor.terminal.AREA_ID_CHANGED")) {
                // The label, destination and GPS arguments come from extras; the stand argument
                // comes from TaxiState.
                updateAreaInfo(intent.getExtras().getInt("areaID"),
                        intent.getExtras().getInt("destinationAreaID"),
                        TaxiState.instance.getColorDefault(),
                        intent.getExtras().getInt("areaIDByGps"));
                updateAreaIconVisibility();
            }
            if (action.equals("com.quanenor.terminal.STAND_ID_CHANGED")) {
                final TaxiState state = TaxiState.instance;
                // Only the stand argument is replaced, with the "standID" extra.
                updateAreaInfo(state.getColorFree(), state.getColorWaiting(),
                        intent.getExtras().getInt("standID"), state.getColorBusy());
                updateAreaIconVisibility();
            }
            if (action.equals("com.quanenor.terminal.POSITION_IN_QUEUE_CHANGED")) {
                // The two queue extras replace the first two arguments; the third comes from
                // TaxiState.
                updatePositionInQueue(intent.getExtras().getInt("positionInQueue"),
                        intent.getExtras().getInt("positionInQueueByInAreaDateTime"),
                        TaxiState.instance.getCodeNew());
            }
            if (action.equals("com.quanenor.terminal.POSITION_IN_STAND_QUEUE_CHANGED")) {
                final TaxiState state = TaxiState.instance;
                // Only the third argument comes from the "positionInStandQueue" extra.
                updatePositionInQueue(state.getCodeAccepted(), state.getCodeCancelled(),
                        intent.getExtras().getInt("positionInStandQueue"));
            }
            if (action.equals("com.quanenor.terminal.VIEW_PAGER_CENTER_CURRENT_FRAGMENT")) {
                updateLayoutVisibility();
            }
            if (action.equals("com.quanenor.terminal.PANIC_BUTTON_ENABLED_CHANGED")) {
                updateAlarmButton();
            }
        }
    }

    private void startTimer() {
        timer = new Timer();
        // Uses schedule, not scheduleAtFixedRate, so ticks run 1000 ms after the previous one with
        // no catching up. runOnUiThread moves the view updates off the Timer thread, and each tick
        // redraws from TaxiState.
        timer.schedule(new TimerTask() {
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateClock();
                        final TaxiState state = TaxiState.instance;
                        updateAreaInfo(state.getColorFree(), state.getColorWaiting(), state.getColorDefault(), state.getColorBusy());
                        updatePositionInQueue(state.getCodeAccepted(), state.getCodeCancelled(), state.getCodeNew());
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopTimer() {
        // The null check makes calling this with no running timer a no-op, and clearing the field
        // makes a second call a no-op too.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Example: labelID 5 and destinationID 0xFF give label(5), plus the stand name if that setting
     * is on. destinationID 7 gives nameOf(7) + " (" + nameOf(5) + ")" with no stand name. The
     * manual-login check below can then replace either result.
     */
    private void updateAreaInfo(int labelID, int destinationID, int standNumber, int labelIDByGps) {
        String areaId = AreaLabels.label(labelID);
        if (destinationID != 0xFF) {
            String areaDest = AreaLabels.nameOf(labelID);
            areaId = AreaLabels.nameOf(destinationID) + " (" + areaDest + ")";
        }

        if (TerminalSettings.isStandNameAndQueueShown() && destinationID == 0xFF) {
            String standName = AppPreferences.getStandName(standNumber);
            // An unknown stand number (null name) adds nothing.
            if (standName != null) areaId += " " + standName;
        }

        // When manual area login is on and labelID is 0xFF, all text built above is dropped in
        // favour of nameOf(labelIDByGps), and the GPS icon is shown.
        if (TerminalSettings.isManualAreaLoginEnabled() && labelID == 0xFF) {
            areaId = AreaLabels.nameOf(labelIDByGps);
            areaByGpsIcon.setVisibility(View.VISIBLE);
        } else {
            areaByGpsIcon.setVisibility(View.GONE);
        }

        areaIdView.setText(areaId);

    }

    private void updateAreaIconVisibility() {
        areaIcon.setVisibility(TerminalSettings.hasTerminalStatusCode() ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("SimpleDateFormat")
    private void updateClock() {
        // A new formatter is built on each call; it uses the device's default time zone and prints
        // the server time as 24-hour hours and minutes.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        clockView.setText(sdf.format(DateUtils.currentServerTime()));
    }

    private void updateAlarmButton() {
        final TaxiState state = TaxiState.instance;
        // The alarm button is hidden when the taxi status is 0; for any other status it is shown
        // only while a call is ongoing.
        if (state.getTaxiStatus() == 0) {
            alarmButton.setVisibility(View.GONE);
        } else {
            alarmButton.setVisibility(state.isCallOngoing() ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Positions are displayed one higher than the codes. With the area queue off the text is "-".
     * Otherwise codes 2 and 4 give "3 (5)" and codes 2 and 2 give "3". Status 1, or either code
     * equal to 998, gives "-".
     */
    private void updatePositionInQueue(int codeAccepted, int codeCancelled, int codeNew) {
        String queuePosition = "-";
        if (AppPreferences.isEnableAreaQueue()) {
            final TaxiState state = TaxiState.instance;
            boolean noOrders = state.getTaxiStatus() == 1
                    || codeAccepted == 998 || codeCancelled == 998;
            String position = "-";
            if (!noOrders) {
                position = Integer.toString(codeAccepted + 1);
                if (codeAccepted != codeCancelled) {
                    position += " (" + (codeCancelled + 1) + ")";
                }
            }

            // With stand queues shown, a " / n" part is added: codeNew 0 gives " / 1". Status 1,
            // codeNew 998, or a TaxiState default value of 0xFFFF gives " / -".
            if (TerminalSettings.isStandNameAndQueueShown()) {
                String queueIndex = "-";
                if (!(state.getTaxiStatus() == 1
                        || codeNew == 998 || state.getColorDefault() == 0xFFFF)) {
                    queueIndex = Integer.toString(codeNew + 1);
                }
                position += " / " + queueIndex;
            }
            queuePosition = position;
        }
        queueView.setText(queuePosition);
    }

    private void updateStateName(int number) {
        String stateName = StateResources.getStateName(number, activity);
        nameView.setText(stateName);

        int resId = StateResources.getStateBackground(number);
        // A resource id of 0 or a state number of 0 leaves the current background in place.
        if (resId != 0 && number != 0)
            layout.setBackgroundResource(resId);
    }

    private void updateLayoutVisibility() {
        final TaxiState state = TaxiState.instance;
        // The bar is visible only when a pin code exists and is not "HomeFrag"; a null pin code
        // hides it.
        if (state.getPinCode() != null && !state.getPinCode().equals("HomeFrag")) {
            layout.setVisibility(View.VISIBLE);
        } else layout.setVisibility(View.GONE);
    }
}
