/*
 * Holds the order history list and order details child fragments in a ViewAnimator and moves
 * between them on broadcasts. onResume attaches both children and registers for HISTORY_SELECTED
 * and BACK_BUTTON_PRESSED, while onPause unregisters and saves the shown child. The static
 * displayedChild keeps that index across view re-creation until onDestroy resets it to 0. A back
 * press on child 0 goes to the host activity, which must implement TerminalCallbacks.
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

/*
 * Order history fragment: holds the history list and order details frames
 */

public class OrderHistoryViewFragment extends Fragment
{
    /**
     * Non-null only between onResume and onPause; onReceive ignores broadcasts while it is null.
     */
    private OrderHistoryViewReceiver receiver = null;

    private ViewAnimator viewAnimator;
    /**
     * Static, so it is shared by all instances; saved in onPause and reset to 0 in onDestroy.
     */
    private static int displayedChild = 0;
    private Animation slideInLeft;
    private Animation slideOutRight;
    private Animation slideInRight;
    private Animation slideOutLeft;

    private class OrderHistoryViewReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String message = "onReceive " + intent.getAction();
            if (receiver == null)
            {
                return;
            }

            // Steps back one child whichever child is shown, entering from the right; ViewAnimator
            // wraps index 0 to the last child.
            if (intent.getAction().equals("com.quanenor.terminal.HISTORY_SELECTED"))
            {
                viewAnimator.setInAnimation(slideInRight);
                viewAnimator.setOutAnimation(slideOutLeft);
                viewAnimator.showPrevious();
            }

            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED"))
            {
                // On the first child the back press goes to the activity. Otherwise showNext moves
                // on, wrapping from the last child to 0 and entering from the left.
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
        }
    }

    /**
     * Adds the list to frame1 and the details to frame2 in one transaction, so both are committed
     * together.
     */
    private void setupChildFragments()
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        FragmentHelper.addFragment(getChildFragmentManager(), transaction,
                R.id.fragment_order_history_view_fragment_frame1, "HistoryListFrag");
        FragmentHelper.addFragment(getChildFragmentManager(), transaction,
                R.id.fragment_order_history_view_fragment_frame2, "OrderHistoryDetailsFrag");

        transaction.setTransition(4099);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_order_history_view, container, false);
        viewAnimator = (ViewAnimator) v.findViewById(R.id.fragment_history_view_viewanimator);
        // Reopens the child saved by the last onPause, or 0 after onDestroy or on first creation.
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
        // Runs after onPause has saved the index, so a destroyed fragment starts again on child 0.
        displayedChild = 0;
    }

    @Override public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        // Saved after unregistering and read when the view is next created.
        displayedChild = viewAnimator.getDisplayedChild();
    }

    @Override public void onResume()
    {
        super.onResume();
        receiver = new OrderHistoryViewReceiver();
        // Children are attached on every resume, before the receivers are registered.
        setupChildFragments();
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.HISTORY_SELECTED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
