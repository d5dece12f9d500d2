/*
 * Hosts an area list and area details as child fragments inside a ViewAnimator and flips between
 * them in response to broadcasts. onResume adds the child fragments and registers one receiver for
 * three actions. It then consumes any area id left pending in TaxiState. onPause unregisters the
 * receiver, saves the displayed child and releases the TaxiState lock, which is held while any
 * child other than 0 is shown.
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
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

public class AreaViewFragment extends Fragment {

  /**
   * Static, so it outlives the view and is shared by every instance: saved in onPause, restored in
   * onCreateView and reset to 0 in onDestroy so a destroyed fragment starts on child 0.
   */
  private static int savedChild;
  private ViewAnimator animator;
  private AreaViewReceiver receiver = null;
  private TerminalBroadcaster presenter;
  private TerminalCallbacks mainActivity;

  /**
   * Consumes a pending area from getMessageSeq, where 0 means nothing is pending. Example: a value
   * of 12 is reset to 0, passed to setMaxOrders(12) and broadcast through notifyAreaSelected(12).
   * A second call then reads 0 and does nothing, so each pending area is handled once.
   */
  private void syncSelectedArea() {
    TaxiState state = TaxiState.instance;

    int area = state.getMessageSeq();

    if (area != 0) {
      state.setMessageSeq(0);
      state.setMaxOrders(area);
      presenter.notifyAreaSelected(area);
    }
  }

  /**
   * Runs on every resume and adds both child fragments in one transaction, so they are committed
   * together.
   */
  private void showChildFragments() {
    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    FragmentHelper.addFragment(getChildFragmentManager(), ft, R.id.fragment_area_view_fragment_frame1, "AreaListFrag");
    FragmentHelper
        .addFragment(getChildFragmentManager(), ft, R.id.fragment_area_view_fragment_frame2, "AreaDetailsFrag");
    // 4099: fade transition
    ft.setTransition(4099);
    ft.commit();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    presenter = new TerminalBroadcaster(getActivity());
    mainActivity = (TerminalCallbacks) getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_area_view, container, false);

    animator = (ViewAnimator) view.findViewById(R.id.fragment_area_view_viewanimator);
    animator.setDisplayedChild(savedChild);

    AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
    AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
    AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
    AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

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
    // One unregister call removes all three filters this receiver was registered with in onResume.
    getActivity().unregisterReceiver(receiver);
    receiver = null;
    // Read before the view is torn down, so onCreateView can put the animator back on the same
    // child.
    savedChild = animator.getDisplayedChild();
    TaxiState.instance.setLocked(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    receiver = new AreaViewReceiver();
    showChildFragments();
    // The same receiver instance gets one registration per action, and unregisterReceiver in
    // onPause drops them all.
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.AREA_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.NOTIFICATION_AREA_ID_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);

    // Re-takes the lock to match the restored child, because onPause always releases it.
    TaxiState.instance.setLocked(animator.getDisplayedChild() != 0);
    // Runs after registration, so any broadcast it causes reaches the receiver if its action
    // matches one of the filters.
    syncSelectedArea();
  }

  /**
   * Listens to AREA_SELECTED, BACK_BUTTON_PRESSED and NOTIFICATION_AREA_ID_SELECTED broadcasts
   * and updates fragment's data
   */
  private class AreaViewReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent intent) {

      String string = "onReceive " + intent.getAction();

      if (receiver == null) {
        return;
      }

      if (intent.getAction().equals("com.quanenor.terminal.AREA_SELECTED")) {
        // Only switches away from child 0. showPrevious from the first child wraps to the last
        // one, and the lock is held until back returns to child 0.
        if (animator.getDisplayedChild() == 0) {
          animator.showPrevious();
          TaxiState.instance.setLocked(true);
        }
      }

      if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
        // At child 0, back leaves the screen. Otherwise it calls requestAreas, steps with showNext
        // and releases the lock.
        if (animator.getDisplayedChild() == 0) {
          ((TerminalCallbacks) getActivity()).navigateBack();
        } else {
          mainActivity.getConnectionCallbacks().requestAreas();
          animator.showNext();
          TaxiState.instance.setLocked(false);
        }
      }

      if (intent.getAction().equals("com.quanenor.terminal.NOTIFICATION_AREA_ID_SELECTED")) {
        syncSelectedArea();
      }
    }
  }
}
