/*
 * Hosts the dashboard list and details child fragments inside a ViewAnimator and switches between
 * them in response to app-local broadcasts. onResume creates the receiver, attaches both child
 * fragments, registers three actions and then shows any pending text message, while onPause
 * unregisters and records which child is shown. The static displayedChild carries that child index
 * across view re-creation and is reset to 0 only in onDestroy. A back press on child 0 is passed
 * to the host activity, which must implement TerminalCallbacks; on any other child it steps the
 * animator instead.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.types.TextMessageType;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

/*
 * Dashboard fragment: holds the list and details frames in a view animator
 */
public class DashboardViewFragment extends Fragment
{
    /**
     * Non-null only between onResume and onPause; onReceive checks it and ignores broadcasts that
     * arrive outside that span.
     */
    private DashboardReceiver receiver = null;
    private ViewAnimator viewAnimator;
    /**
     * Static, so every instance of this class shares one value; written in onPause, applied in
     * onCreateView and reset in onDestroy.
     */
    private static int displayedChild = 0;
    private Animation slideInLeft;
    private Animation slideOutRight;
    private Animation slideInRight;
    private Animation slideOutLeft;
    /**
     * Built in onCreate from the hosting activity and used only to announce a selected text
     * message.
     */
    private TerminalBroadcaster dashboardAdapter;

    private class DashboardReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String message = "onReceive " + intent.getAction();
            if (receiver == null)
            {
                return;
            }

            // Acts only while child 0 is shown. ViewAnimator wraps showPrevious from index 0 to
            // the last child, entering from the right.
            if (intent.getAction().equals("com.quanenor.terminal.DASHBOARD_SELECTED") && viewAnimator.getDisplayedChild() == 0)
            {
                viewAnimator.setInAnimation(slideInRight);
                viewAnimator.setOutAnimation(slideOutLeft);
                viewAnimator.showPrevious();
            }

            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED"))
            {
                // On the first child the back press leaves this screen through the activity. On
                // any other child showNext moves on, wrapping from the last child back to 0 and
                // entering from the left.
                if (viewAnimator.getDisplayedChild() == 0)
                {
                    ((TerminalCallbacks) getActivity()).handleBackPressed();
                }
                else
                {
                    viewAnimator.setInAnimation(slideInLeft);
                    viewAnimator.setOutAnimation(slideOutRight);
                    viewAnimator.showNext();
                }
            }

            // Lets a notification tap re-run the same pending-message check that onResume runs.
            if (intent.getAction().equals("com.quanenor.terminal.NOTIFICATION_DASHBOARD_SELECTED"))
            {
                showPendingTextMessage();
            }
        }
    }

    /**
     * Reads the last text message from TaxiState and, when one exists, moves it into the
     * incoming-message slot and passes it to notifyDashboardSelected. The last message is cleared
     * first, so a second call before a new one is stored finds null and does nothing. For example,
     * onResume followed by a NOTIFICATION_DASHBOARD_SELECTED broadcast announces one message only
     * once.
     */
    private void showPendingTextMessage()
    {
        TaxiState taxiState = TaxiState.instance;
        TextMessageType textMessage = taxiState.getLastTextMessage();
        if(textMessage != null)
        {
            taxiState.setLastTextMessage(null);
            taxiState.setIncomingMessage(textMessage);
            dashboardAdapter.notifyDashboardSelected(textMessage);
        }
    }

    /**
     * Adds the list fragment to frame1 and the details fragment to frame2 in one transaction, so
     * both appear together when it commits.
     */
    private void setupChildFragments()
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        FragmentHelper.addFragment(getChildFragmentManager(), transaction, R.id.fragment_dashboard_view_fragment_frame1,
                "DashboardListFrag");

        FragmentHelper.addFragment(getChildFragmentManager(), transaction, R.id.fragment_dashboard_view_fragment_frame2,
                "DashboardDetailsFrag");

        transaction.setTransition(4099);
        transaction.commit();
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needs the activity at onCreate time, so the broadcaster is tied to the host that created
        // this fragment.
        dashboardAdapter = new TerminalBroadcaster(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_dashboard_view, container, false);

        viewAnimator = (ViewAnimator) v.findViewById(R.id.fragment_dashboard_view_viewanimator);
        // Restores the child saved by the last onPause. The value is 0 on first creation and after
        // onDestroy.
        viewAnimator.setDisplayedChild(displayedChild);
        slideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        slideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        slideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        slideOutLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

        return v;
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        // Runs after onPause has saved the index, so a fragment that is fully destroyed reopens on
        // child 0, while a view re-created without onDestroy keeps the saved child.
        displayedChild = 0;
    }

    @Override public void onPause()
    {
        super.onPause();
        // Unregistering before clearing the field keeps the receiver reference valid for the call;
        // the null then turns off any late onReceive.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        // Read when the view is next created.
        displayedChild = viewAnimator.getDisplayedChild();
    }

    @Override public void onResume()
    {
        super.onResume();
        receiver = new DashboardReceiver();
        // Child fragments are attached on every resume, before any receiver is registered.
        setupChildFragments();
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.DASHBOARD_SELECTED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.NOTIFICATION_DASHBOARD_SELECTED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Runs last, after registration, so a message stored while the fragment was paused is
        // announced on return.
        showPendingTextMessage();
    }
}
