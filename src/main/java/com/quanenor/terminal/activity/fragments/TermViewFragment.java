/*
 * Hosts two child fragments in two frames of a ViewAnimator and switches between them on
 * broadcasts. TERM_SELECTED moves the animator to the previous child. BACK_BUTTON_PRESSED passes
 * the press to the activity on child 0 and otherwise moves to the next child. The displayed child
 * is kept in a static field across view re-creation: saved in onPause, restored in onCreateView
 * and reset to 0 in onDestroy. onResume adds the child fragments and registers the receiver, and
 * onPause unregisters it.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;

/**
 * Hostuje fragmenty TermListFragment/TermDetailsFragment.
 */
public class TermViewFragment extends Fragment {
    private class TermViewReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();
            // The field is null between onPause and onResume, so intents that arrive late are
            // dropped.
            if (receiver == null) return;

            // Wybrano terma z listy.
            if (intent.getAction().equals("com.quanenor.terminal.TERM_SELECTED")) {
                // Slides in from the right and out to the left, then calls showPrevious, which
                // wraps from the first child to the last.
                viewAnimator.setInAnimation(slideInRightAnim);
                viewAnimator.setOutAnimation(slideOutLeftAnim);
                viewAnimator.showPrevious();
            }
            // Kliknięto guzik BACK.
            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                // On child 0 the press goes to the activity; on any other child, showNext runs
                // with the opposite slide direction.
                if (viewAnimator.getDisplayedChild() == 0) {
                    TerminalCallbacks activity2 = (TerminalCallbacks) getActivity();
                    activity2.goBack();
                } else {
                    viewAnimator.setInAnimation(slideInLeftAnim);
                    viewAnimator.setOutAnimation(slideOutRightAnim);
                    viewAnimator.showNext();
                }
            }
        }
    }

    private ViewAnimator viewAnimator;
    private TermViewReceiver receiver = null;
    private Animation slideInLeftAnim;
    private Animation slideOutRightAnim;
    private Animation slideInRightAnim;
    private Animation slideOutLeftAnim;
    /**
     * Static, so the displayed child survives re-creation of the fragment; every instance shares
     * it.
     */
    private static int savedDisplayedChild = 0;

    /**
     * Both child fragments are added in one transaction with a fade transition; this is called on
     * every onResume.
     */
    private void setupChildFragments() {
        FragmentTransaction childFragmentTransaction = getChildFragmentManager().beginTransaction();
        FragmentHelper.addFragment(getChildFragmentManager(), childFragmentTransaction, R.id.fragment_term_view_fragment_frame1, "TermListFrag");
        FragmentHelper.addFragment(getChildFragmentManager(), childFragmentTransaction, R.id.fragment_term_view_fragment_frame2, "TermDetailsFrag");
        childFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        childFragmentTransaction.commit();
    }

    @Override
    public void onCreate(Bundle onSavedInstance) {
        super.onCreate(onSavedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_term_view, container, false);

        viewAnimator = v.findViewById(R.id.fragment_term_view_viewanimator);
        // Restores the child saved in onPause, or 0 after onDestroy.
        viewAnimator.setDisplayedChild(savedDisplayedChild);// zapamiętanie wybranego ekranu

        slideInLeftAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        slideOutRightAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        slideInRightAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        slideOutLeftAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        savedDisplayedChild = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        // Saved here so that the next onCreateView shows the same child.
        savedDisplayedChild = viewAnimator.getDisplayedChild();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zarejestruj odbiornik zdarzeń
        receiver = new TermViewReceiver();
        // The child fragments are set up before the receiver starts taking intents.
        setupChildFragments();
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.TERM_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
