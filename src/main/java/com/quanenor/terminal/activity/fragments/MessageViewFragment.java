/*
 * Hosts a message thread list and a message list as child fragments in a ViewAnimator and switches
 * between them on broadcasts. Choosing a thread moves away from child 0 with a slide-in-right
 * animation. Back returns with the opposite slide, or from child 0 leaves the screen and clears
 * the last message id in TaxiState. onResume registers the receiver and then consumes any thread
 * id left pending in TaxiState.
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

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

public class MessageViewFragment extends Fragment {

  /**
   * Static and shared by all instances: saved in onPause, restored in onCreateView, and reset to 0
   * in onDestroy so a destroyed fragment starts on child 0.
   */
  private static int savedChild;
  /**
   * Loaded once per view; the receiver sets the in and out animations before each switch because
   * forward and back use opposite directions.
   */
  private Animation slideInLeft;
  private Animation slideOutRight;
  private Animation slideInRight;
  private Animation slideOutLeft;
  private ViewAnimator animator;
  private MessageViewReceiver receiver = null;
  private TerminalBroadcaster presenter;

  /**
   * Consumes a pending thread id held in getPriceTextValue. A non-empty value is cleared, stored
   * and broadcast; e.g. "42" leads to setPriceText(""), setLastMessage("42") and
   * notifyMessageThreadChanged("42"). Clearing first means a repeat call does nothing.
   */
  private void syncSelectedThread() {
    TaxiState state = TaxiState.instance;
    String selectedMessageThreadId = state.getPriceTextValue();

    if (!selectedMessageThreadId.equals("")) {
      state.setPriceText("");
      state.setLastMessage(selectedMessageThreadId);
      presenter.notifyMessageThreadChanged(selectedMessageThreadId);
    }
  }

  private void showChildFragments() {
    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    FragmentHelper.addFragment(getChildFragmentManager(), ft, R.id.fragment_message_view_fragment_frame1, "MessageThreadListFrag");
    FragmentHelper.addFragment(getChildFragmentManager(), ft, R.id.fragment_message_view_fragment_frame2, "MessageListFrag");
    // 4099: fade transition
    ft.setTransition(4099);
    ft.commit();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenter = new TerminalBroadcaster(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_message_view, container, false);

    animator = (ViewAnimator) view.findViewById(R.id.fragment_message_view_viewanimator);
    animator.setDisplayedChild(savedChild);

    slideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
    slideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
    slideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
    slideOutLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    savedChild = 0;
  }

  @Override
  public void onPause() {
    super.onPause();
    getActivity().unregisterReceiver(receiver);
    receiver = null;
    // Read before the view is torn down so onCreateView can return to the same child.
    savedChild = animator.getDisplayedChild();
  }

  @Override
  public void onResume() {
    super.onResume();
    receiver = new MessageViewReceiver();
    showChildFragments();
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.MESSAGE_THREAD_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.NOTIFICATION_MESSAGE_THREAD_ID_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    // Runs after the three registrations, so a matching broadcast it causes reaches the receiver.
    syncSelectedThread();
  }

  /**
   * Listens to MESSAGE_THREAD_CHANGED, BACK_BUTTON_PRESSED and
   * NOTIFICATION_MESSAGE_THREAD_ID_SELECTED broadcasts and updates fragment's data.
   */
  private class MessageViewReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent intent) {

      String string = "onReceive " + intent.getAction();

      if (receiver == null) {
        return;
      }

      if (intent.getAction().equals("com.quanenor.terminal.MESSAGE_THREAD_CHANGED")) {
        // Only acts from child 0; showPrevious wraps from the first child to the last.
        if (animator.getDisplayedChild() == 0) {
          animator.setInAnimation(slideInRight);
          animator.setOutAnimation(slideOutLeft);
          animator.showPrevious();
        }
      }

      if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
        // From child 0, back leaves the screen and forgets the last thread; otherwise showNext
        // moves on, wrapping from the last child back to child 0.
        if (animator.getDisplayedChild() == 0) {
          ((TerminalCallbacks) getActivity()).navigateBack();
          TaxiState.instance.setLastMessage("");
        } else {
          animator.setInAnimation(slideInLeft);
          animator.setOutAnimation(slideOutRight);
          animator.showNext();
        }
      }

      if (intent.getAction().equals("com.quanenor.terminal.NOTIFICATION_MESSAGE_THREAD_ID_SELECTED")) {
        syncSelectedThread();
      }
    }
  }
}
