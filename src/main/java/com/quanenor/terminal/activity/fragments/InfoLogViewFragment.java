/*
 * Shows the info log as two child fragments, a list and its details, inside a ViewAnimator that
 * slides between them on app-internal broadcasts. While the fragment is resumed, one receiver
 * handles two actions. An info-log selection moves the animator backwards. A back-button press
 * moves it forwards, or asks the hosting TerminalCallbacks activity to navigate back when the
 * first child is already shown. The displayed child index is kept in a static field across pause
 * and view recreation, and is reset to 0 when the fragment is destroyed.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;

public class InfoLogViewFragment extends Fragment {
    /**
     * Static, so the last shown child survives the view being rebuilt: onPause writes it,
     * onCreateView reads it and onDestroy resets it.
     */
    private static int displayedChild = 0;

    private ViewAnimator viewAnimator;
    private Animation slideInLeft;
    private Animation slideOutRight;
    private Animation slideInRight;
    private Animation slideOutLeft;

    private InfoLogReceiver receiver = null;

    /**
     * Adds both child fragments, under their tags, to the two frames in a single transaction with
     * a fade; onResume calls this on every resume.
     */
    private void addLogFragments() {

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction trans = childFragmentManager.beginTransaction();
        FragmentHelper.addFragment(childFragmentManager, trans, R.id.fragment_info_log_view_fragment_frame1, "InfoLogListFrag");
        FragmentHelper.addFragment(childFragmentManager, trans, R.id.fragment_info_log_view_fragment_frame2, "InfoLogDetailsFrag");
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        trans.commit();
    }

	/* Lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_info_log_view, container, false);

        viewAnimator = view.findViewById(R.id.fragment_info_log_view_viewanimator);
        // Restores the child saved by onPause, or 0 for a fresh fragment.
        viewAnimator.setDisplayedChild(displayedChild);
        slideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        slideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        slideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        slideOutLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

		return view;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        displayedChild = 0;
    }

	@Override
	public void onPause() {
		super.onPause();
        getActivity().unregisterReceiver(receiver);
		receiver = null;
        // Saving the current child here lets onCreateView show it again if the view is recreated
        // before onDestroy.
        displayedChild = viewAnimator.getDisplayedChild();
	}

	@Override
	public void onResume() {
		super.onResume();
        receiver = new InfoLogReceiver();
        addLogFragments();
		// Not exported, so only broadcasts sent from within the app reach the receiver; both
		// actions share one receiver, and the single unregister call in onPause removes it.
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.INFO_LOG_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}	
	
	private class InfoLogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String log = "onReceive " + intent.getAction();
			// Ignores a broadcast still in flight after onPause has nulled the field.
			if (null == receiver) {
				return;
			}

			if (intent.getAction().equals("com.quanenor.terminal.INFO_LOG_SELECTED")) {
                viewAnimator.setInAnimation(slideInRight);
                viewAnimator.setOutAnimation(slideOutLeft);
                // ViewAnimator wraps at the ends, so from child 0 this moves to the last child.
                viewAnimator.showPrevious();
            }

			if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                // On the first child, a back press leaves through the activity; on any other child
                // it slides forwards, wrapping to child 0 from the last.
                if (viewAnimator.getDisplayedChild() == 0)
                    ((TerminalCallbacks)getActivity()).navigateBack();
                else {
                    viewAnimator.setInAnimation(slideInLeft);
                    viewAnimator.setOutAnimation(slideOutRight);
                    viewAnimator.showNext();
                }
			}
		}
	}
}
