/*
 * Displays one order from TaxiState's sorted orders, chosen by id, in an OrderDetails view. The id
 * comes from a TERM_SELECTED broadcast's orderId extra, or from getTimestamp when the view is
 * created. onDestroyView writes the shown id back with setTimestamp so the next view restores it.
 * Address display flags are read from shared preferences on each view creation, and a header click
 * broadcasts BACK_BUTTON_PRESSED.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.OrderDetails;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

/**
 * Shows order details in response to the TERM_SELECTED broadcast.
 */
public class TermDetailsFragment extends Fragment {

  private TerminalBroadcaster presenter;

  private OrderDetails details;

  private FragmentActivity activity;

  private TermDetailsReceiver receiver = null;

  /**
   * Last order actually shown; it stays null until a requested id is found, and onDestroyView
   * stores its id.
   */
  private OrderIDType selectedOrderId;

  /**
   * Linear scan of getSortedOrders comparing orderId.orderId; returns the first match, or null
   * when no order has that id.
   */
  private OrderType findOrder(long id) {
    for (OrderType order : TaxiState.instance.getSortedOrders()) {
      if (order.orderId.orderId == id) {
        return order;
      }
    }
    return null;
  }

  /**
   * An id with no matching order leaves the current details and selectedOrderId unchanged.
   */
  private void showOrder(long id) {
    OrderType order = findOrder(id);
    if (order != null) {
      details.setOrder(order);
      selectedOrderId = order.orderId;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
    presenter = new TerminalBroadcaster(activity);
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    SharedPreferences prefs;
    // Flags are stored as strings and only an exact "true" turns one on; a missing key reads as
    // "false".
    prefs = activity.getSharedPreferences("SharedPreferences_ConfigurationBundle",
        Context.MODE_PRIVATE);

    View view = inflater.inflate(R.layout.fragment_term_details, container, false);

    view.findViewById(R.id.fragment_term_details_header).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        presenter.notifyBackButtonPressed();
      }
    });

    details = (OrderDetails) view.findViewById(R.id.fragment_term_details_details);
    // The from and to addresses both follow the single ShowFullAddressInTermOrders key.
    details
        .setShowFullAddressFrom(prefs.getString("ShowFullAddressInTermOrders", "false").equals("true"));
    details.setShowFullAddressTo(prefs.getString("ShowFullAddressInTermOrders", "false").equals("true"));
    details.setShowOnlyAreaID(prefs.getString("ShowOnlyAreaIDInTermOrders", "false").equals("true"));

    // A value above 0 is taken as a previously shown order id; e.g. 42 written by an earlier
    // onDestroyView reopens order 42.
    long selectedOrder = TaxiState.instance.getTimestamp();
    if (selectedOrder > 0) {
      showOrder(selectedOrder);
    }

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (details != null) {
      details.clearDetails();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Writes 0 when no order was shown, which the check in onCreateView skips.
    TaxiState.instance.setTimestamp(selectedOrderId != null ? selectedOrderId.orderId : 0L);
  }

  @Override
  public void onPause() {
    super.onPause();
    getActivity().unregisterReceiver(receiver);
    receiver = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    receiver = new TermDetailsReceiver();
    ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.TERM_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  /**
   * Listens to TERM_SELECTED broadcasts and updates fragment's data.
   */
  private class TermDetailsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent intent) {
      String string = "onReceive " + intent.getAction();

      // The field is null once onPause has run, so the broadcast is ignored.
      if (receiver == null) {
        return;
      }

      if (intent.getAction().equals("com.quanenor.terminal.TERM_SELECTED")) {
        Bundle extras = intent.getExtras();
        // The long orderId extra is shown only if the current sorted orders contain it.
        long id = extras.getLong("orderId");

        showOrder(id);
      }
    }
  }
}
