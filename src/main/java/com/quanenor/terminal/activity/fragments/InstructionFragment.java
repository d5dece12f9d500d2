/*
 * Shows an instruction list and an instruction details child fragment inside a ViewAnimator and
 * moves between its pages when local broadcasts arrive. onResume adds both child fragments and
 * registers one receiver for the selected and back-pressed actions. onPause unregisters that
 * receiver and records the shown page, and the next onCreateView restores it. A selection on page
 * 0 slides to the previous page, a back press on page 0 ends the instructions through the host
 * activity, and a back press on any other page slides to the next page.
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

public class InstructionFragment extends Fragment {
    /**
     * Static, so the shown page outlives this instance. onPause writes it and onCreateView reads
     * it, while onDestroy resets it to 0 so a newly created fragment starts on the first page.
     */
    private static int savedDisplayedChild = 0;
    private ViewAnimator viewAnimator;

    /**
     * Loaded in onCreateView. The left-in/right-out pair animates a back press, and the
     * right-in/left-out pair animates a selection.
     */
    private Animation slideInLeft;
    private Animation slideOutRight;
    private Animation slideInRight;
    private Animation slideOutLeft;

    /**
     * Non-null only between onResume and onPause, so the check in onReceive drops any broadcast
     * that is delivered after unregistering.
     */
    private InstructionReceiver receiver = null;

    private class InstructionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String TAG = "onReceive " + intent.getAction();

            if (receiver == null) {
                return;
            }

            if (intent.getAction().equals("com.quanenor.terminal.INSTRUCTION_SELECTED")) {
                // Only page 0 reacts to a selection. showPrevious from index 0 wraps around to the
                // last child of the animator.
                if (viewAnimator.getDisplayedChild() == 0) {
                    viewAnimator.setInAnimation(slideInRight);
                    viewAnimator.setOutAnimation(slideOutLeft);
                    viewAnimator.showPrevious();
                }
            }

            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                // Leaving from page 0 casts the host to TerminalCallbacks, so the host activity
                // must implement that interface or the cast throws.
                if (viewAnimator.getDisplayedChild() == 0) {
                    ((TerminalCallbacks) getActivity()).finishInstructions();
                } else {
                    viewAnimator.setInAnimation(slideInLeft);
                    viewAnimator.setOutAnimation(slideOutRight);
                    // showNext steps one page forward and wraps past the last child back to index
                    // 0.
                    viewAnimator.showNext();
                }
            }
        }
    }

    private void loadChildFragments()
    {
        // Both helper calls receive this one transaction, so the single commit below applies the
        // two additions together; this runs on every onResume.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        FragmentHelper.addFragment(getChildFragmentManager(), ft,
                R.id.fragment_instruction_view_fragment_frame1, "InstructionListFrag");
        FragmentHelper.addFragment(getChildFragmentManager(), ft,
                R.id.fragment_instruction_view_fragment_frame2, "InstructionDetailsFrag");
        // fade transition
        ft.setTransition(4099);
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_instruction_view, container, false);

        viewAnimator = (ViewAnimator)view.findViewById(R.id.fragment_instruction_view_viewanimator);
        // Restores the page recorded at the last onPause, or 0 for a fresh instance.
        viewAnimator.setDisplayedChild(savedDisplayedChild);

        slideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        slideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);

        slideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        slideOutLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        savedDisplayedChild = 0;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister for events
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        // Read while the view still exists, so the next onCreateView can reopen the same page.
        savedDisplayedChild = viewAnimator.getDisplayedChild();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is created on each resume, which keeps the null check in onReceive in
        // step with the current registration.
        receiver = new InstructionReceiver();

        loadChildFragments();

        // Register for events
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.INSTRUCTION_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The same receiver object is registered under a second filter, and the single
        // unregisterReceiver call in onPause removes both registrations.
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
