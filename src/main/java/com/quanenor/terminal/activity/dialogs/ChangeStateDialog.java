/*
 * Shows a full-screen menu of buttons that ask the hosting activity to switch the taxi to another
 * state. Each state button passes a fixed number to TerminalCallbacks.changeTaxiState and then
 * dismisses, and cancel only dismisses. updateButtonVisibility decides which buttons appear, from
 * the current TaxiState status and TerminalSettings. It runs first at the end of onCreate and
 * again whenever a caller invokes it. The hosting FragmentActivity must implement
 * TerminalCallbacks, because every state button casts it to that interface.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.util.TerminalSettings;

import app.session.TaxiState;

public class ChangeStateDialog extends Dialog
{
    Button freeButton;
    Button busyButton;
    Button almostFreeButton;
    Button postButton;
    Button standbyButton;
    Button breakButton;
    Button cancelButton;

    /**
     * Serves both as the Context for the TerminalSettings checks and as the TerminalCallbacks
     * target for state changes.
     */
    final FragmentActivity activity;

    public ChangeStateDialog(FragmentActivity p_activity)
    {
        super(p_activity);
        activity = p_activity;
    }

    /**
     * Reads the status once and sets each state button to VISIBLE or GONE from its own
     * TerminalSettings check; cancel is never hidden here. It uses the button fields, so it may
     * only be called after onCreate has assigned them, otherwise they are still null.
     */
    public void updateButtonVisibility()
    {
        int state = TaxiState.instance.getTaxiStatus();

        if(TerminalSettings.isFreeButtonVisibleForState(activity,state))
            freeButton.setVisibility(View.VISIBLE);
        else
            freeButton.setVisibility(View.GONE);

        if(TerminalSettings.isBusyButtonVisibleInAlmostFree(activity,state))
            busyButton.setVisibility(View.VISIBLE);
        else
            busyButton.setVisibility(View.GONE);

        if(TerminalSettings.isAlmostFreeButtonVisible(activity, state))
            almostFreeButton.setVisibility(View.VISIBLE);
        else
            almostFreeButton.setVisibility(View.GONE);

        if(TerminalSettings.isPostButtonVisible(activity, state))
            postButton.setVisibility(View.VISIBLE);
        else
            postButton.setVisibility(View.GONE);

        if(TerminalSettings.isStandByButtonVisible(activity,state))
            standbyButton.setVisibility(View.VISIBLE);
        else
            standbyButton.setVisibility(View.GONE);

        // Unlike the other checks, the break rule receives only the state and no Context.
        if(TerminalSettings.isBreakButtonVisible(state))
            breakButton.setVisibility(View.VISIBLE);
        else
            breakButton.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_change_state);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // Numbers sent per button, each with false as second argument: free 2, busy 4, almost free
        // 3, post 7, standby 1, break 6; changing a number changes what the activity is asked to
        // do.
        freeButton = (Button)findViewById(R.id.dialog_change_state_free);
        freeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TerminalCallbacks)activity).changeTaxiState(2, false);
                dismiss();
            }
        });

        busyButton = (Button)findViewById(R.id.dialog_change_state_busy);
        busyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TerminalCallbacks)activity).changeTaxiState(4, false);
                dismiss();
            }
        });

        almostFreeButton = (Button)findViewById(R.id.dialog_change_state_almost_free);
        almostFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TerminalCallbacks)activity).changeTaxiState(3, false);
                dismiss();
            }
        });

        postButton = (Button)findViewById(R.id.dialog_change_state_post);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TerminalCallbacks)activity).changeTaxiState(7, false);
                dismiss();
            }
        });

        standbyButton = (Button)findViewById(R.id.dialog_change_state_standby);
        standbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TerminalCallbacks)activity).changeTaxiState(1, false);
                dismiss();
            }
        });

        breakButton = (Button)findViewById(R.id.dialog_change_state_break);
        breakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TerminalCallbacks)activity).changeTaxiState(6, false);
                dismiss();
            }
        });

        cancelButton = (Button)findViewById(R.id.dialog_change_state_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs last, after every button field is assigned, so the visibility checks never see a
        // null button.
        updateButtonVisibility();
    }
}
