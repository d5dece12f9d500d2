/*
 * Shows an incoming order, or a reservation, in a full-screen dialog where the driver can accept
 * it, reject it with a reason, or let a countdown run out. onCreate binds the views and, outside
 * reservation mode, loads the reject-reason slots from TaxiState. It then wires the two buttons
 * and, if a timeout was set, starts a Timer whose ticks run on the UI thread. The left button
 * switches between the accept view and the reason list, opens a confirmation when exactly one
 * reason exists, or reports a null reason in reservation mode. Listeners and the timeout must be
 * set before the first show(), because onCreate reads them once. Every path that closes the dialog
 * cancels the timer, and dismiss() cancels it too.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.LargeButtonAdapter;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.Slot;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.util.SoundPlayer;
import com.quanenor.terminal.util.TerminalSettings;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewOrderDialog extends Dialog {
  /**
   * Points at this dialog so the anonymous listeners can dismiss it without qualifying the outer
   * class.
   */
  final Dialog dialog;
  final FragmentActivity activity;

  AcceptListener acceptListener = null;
  RejectReasonListener rejectListener = null;
  TimeoutListener timeoutListener = null;
  /**
   * Seconds left before the timeout; set by setTimeoutListener and decremented once per timer
   * tick.
   */
  int           countdown = 0;
  /**
   * Non-null only while the countdown runs; it is set to null on cancel so that ticks already
   * posted to the UI thread find it null and do nothing.
   */
  Timer         timer = null;
  /**
   * In reservation mode the title changes, no reject reasons are loaded, and the left button
   * reports a null reason instead of showing choices.
   */
  boolean       reservationMode = false;
  OrderType order = null;
  /**
   * Reject-reason slots loaded by loadRejectReasons; their indexes match the rows of the reason
   * list. Stays null in reservation mode.
   */
  List<Slot> orders = null;
  /**
   * The open confirmation dialog, or null; its dismiss listener clears it, so the timeout closes
   * it only while it is showing.
   */
  MessageDialog rejectDialog = null;

  TextView      titleText;
  TextView      contentText;
  TextView      timerText;
  TextView      sourceHeaderText;
  TextView      sourceText;
  LinearLayout  sourceLayout;
  TextView      addressFromText;
  TextView      addressCommentText;
  TextView      preferencesText;
  TextView      distanceText;
  TextView      selectionText;
  View          selectionBlock;
  View          addressDivider;
  ListView      rejectReasonsList;
  Button        leftButton;
  Button        rightButton;

  public interface AcceptListener {
    void onAccept();
  }

  public interface RejectReasonListener {
    void onRejectReasonSelected(Slot reason);
  }

  public interface TimeoutListener {
    void onTimeout();
  }

  public NewOrderDialog (FragmentActivity activity, OrderType order) {
    super(activity);
    this.activity = activity;
    dialog = this;
    this.order = order;
  }

  /**
   * Same as the two-argument constructor, but also sets reservation mode, which onCreate reads.
   */
  public NewOrderDialog (FragmentActivity activity, OrderType order, boolean reservationMode) {
    super(activity);
    this.activity = activity;
    dialog = this;
    this.order = order;
    this.reservationMode = reservationMode;
  }

  /**
   * Returns to the accept view by hiding the reason list, showing the accept button, relabelling
   * the left button as decline and redrawing the address rows.
   */
  private void showAcceptState() {
    rejectReasonsList.setVisibility(View.GONE);
    rightButton.setVisibility(View.VISIBLE);
    leftButton.setText(activity.getString(R.string.DECLINE));
    contentText.setText(activity.getText(R.string.new_order_req));
    updateAddressVisibility(true);
  }

  private void onReasonsLoaded() {
  }


  /**
   * Builds the label list in the same order as the slots, so a row position in the list is also an
   * index into orders.
   */
  private void loadRejectReasons() {
    ArrayList<String> reasons = new ArrayList<String>(0);
    // type 0 selects the reject reasons
    orders = TaxiState.instance.filterMessages(0);
    for (int i=0; i<orders.size(); i++) {
      reasons.add(orders.get(i).label);
    }
    LargeButtonAdapter rejectReasonsAdapter = new LargeButtonAdapter(activity, reasons);
    rejectReasonsList.setAdapter(rejectReasonsAdapter);
    onReasonsLoaded();
  }

  /**
   * Reject view: shows the reason list, hides the accept button, turns the left button into cancel
   * and hides the order details.
   */
  private void showRejectState() {
    rejectReasonsList.setVisibility(View.VISIBLE);
    rightButton.setVisibility(View.GONE);
    leftButton.setText(activity.getString(R.string.CANCEL));
    contentText.setText(activity.getText(R.string.select_reject_reason));
    updateAddressVisibility(false);
  }

  /**
   * Used when exactly one reject reason exists. OK reports that reason, stops the countdown and
   * closes both dialogs. Cancel closes only the confirmation and leaves the order open.
   */
  private void showRejectConfirm() {
    MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.reject_order_dialog_title),
        activity.getString(R.string.reject_order_dialog_message));
    rejectDialog = dialog;
    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (rejectListener != null) {
          rejectListener.onRejectReasonSelected(orders.get(0));
        }
        if (timer != null) {
          timer.cancel();
          timer = null;
        }
        rejectDialog.dismiss();
        NewOrderDialog.this.dismiss();
      }
    });
    dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        rejectDialog.dismiss();
      }
    });

    // Clearing the field here covers every way the confirmation closes, so the timeout tick never
    // dismisses a dialog that is already gone.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        rejectDialog = null;
      }
    });

    dialog.show();
  }

  /**
   * With isAccept false, or with no order, hides every source and address row. Otherwise it
   * refreshes the distance and then shows the source and address rows according to
   * TerminalSettings.
   */
  private void updateAddressVisibility(boolean isAccept) {
    if (!isAccept || order == null) {
      addressCommentText.setVisibility(View.GONE);
      addressFromText.setVisibility(View.GONE);
      addressDivider.setVisibility(View.GONE);
      preferencesText.setVisibility(View.GONE);
      sourceHeaderText.setVisibility(View.GONE);
      sourceText.setVisibility(View.GONE);
      return;
    }

    String debugMessage = "" + "updateAddressVisibility " + TerminalSettings.isOrderDetailsDialogShown() + TerminalSettings.isOrderSourceInNewOrderDialogShown();

    updateDistance();

    if (TerminalSettings.isOrderSourceInNewOrderDialogShown()) {
      sourceHeaderText.setVisibility(View.VISIBLE);
      sourceText.setVisibility(View.VISIBLE);
      sourceText.setText(order.getSourceText(activity, false));
      // Sources 3 and 6 paint the source layout and the detail rows with state_post. Every other
      // source uses the alternate color resource.
      if (order.source == 3 || order.source == 6) {
        sourceLayout.setBackgroundColor(getContext().getResources().getColor(R.color.state_post));

        addressFromText.setBackgroundColor(getContext().getResources().getColor(R.color.state_post));
        addressCommentText.setBackgroundColor(getContext().getResources().getColor(R.color.state_post));
        preferencesText.setBackgroundColor(getContext().getResources().getColor(R.color.state_post));
        distanceText.setBackgroundColor(getContext().getResources().getColor(R.color.state_post));
      } else {
        sourceLayout.setBackgroundColor(getContext().getResources().getColor(R.color.d));

        addressFromText.setBackgroundColor(getContext().getResources().getColor(R.color.d));
        addressCommentText.setBackgroundColor(getContext().getResources().getColor(R.color.d));
        preferencesText.setBackgroundColor(getContext().getResources().getColor(R.color.d));
        distanceText.setBackgroundColor(getContext().getResources().getColor(R.color.d));
      }
    } else {
      sourceHeaderText.setVisibility(View.GONE);
      sourceText.setVisibility(View.GONE);
    }

    if (TerminalSettings.isOrderDetailsDialogShown()) {
      // A reservation limited to the street shows a single address line: the full description when
      // the street-hidden setting is on, otherwise the from-name. The comment, divider and
      // preferences rows are hidden.
      if (reservationMode && TerminalSettings.isOnlyStreetInReservedOrdersShown()) {
        if (TerminalSettings.isOrderDetailsStreetHidden()) {
          addressFromText.setText(order.getFromFullDescription());
        }
        else {
          addressFromText.setText(order.getFromName());
        }
        addressFromText.setVisibility(View.VISIBLE);
        addressCommentText.setVisibility(View.GONE);
        addressDivider.setVisibility(View.GONE);
        preferencesText.setVisibility(View.GONE);
      } else {
        // Choice of address text: with street and number both hidden it is the full address, with
        // only the street hidden it is the full description, and otherwise it is the from-name.
        if (TerminalSettings.isOrderDetailsStreetHidden()) {
          if (TerminalSettings.isOrderDetailsNumberHidden()) {
            addressFromText.setText(order.getFromFullAddress());
          } else {
            addressFromText.setText(order.getFromFullDescription());
          }
        }
        else {
          addressFromText.setText(order.getFromName());
        }
        addressCommentText.setText(order.addressComment);
        // addressComment must be non-null, since equals is called on it. An empty comment hides
        // its row.
        addressCommentText.setVisibility(order.addressComment.equals("") ? View.GONE : View.VISIBLE);
        preferencesText.setText(order.getPreferencesText(false));
        if (TerminalSettings.isOrderDetailsPreferenceHidden()) {
          preferencesText.setVisibility(View.VISIBLE);
        } else {
          preferencesText.setVisibility(View.GONE);
        }
        addressFromText.setVisibility(View.VISIBLE);
        addressDivider.setVisibility(View.VISIBLE);
      }
    } else {
      addressCommentText.setVisibility(View.GONE);
      addressFromText.setVisibility(View.GONE);
      addressDivider.setVisibility(View.GONE);
      preferencesText.setVisibility(View.GONE);
    }

  }

  /**
   * Works out the straight-line distance in meters with Location.distanceTo, from the order's
   * pickup coordinates to the current TaxiState location, and formats it with DistanceFormatter.
   * The row is hidden when there is no location, no order, or the distance setting is off.
   */
  private void updateDistance() {
    TaxiState state = TaxiState.instance;
    if (state.getLocation() == null || order == null || !TerminalSettings.isOrderDetailsDistanceShown()) {
      distanceText.setVisibility(View.GONE);
      return;
    }

    Location fl = new Location("");
    fl.setLatitude(order.getFromLatitude());
    fl.setLongitude(order.getFromLongitude());
    float distance = fl.distanceTo(state.getLocation());
    distanceText.setText(DistanceFormatter.formatDistance(getContext(), distance));
    distanceText.setVisibility(View.VISIBLE);
  }

  /**
   * Hidden when selection info is off, there is no order, selection is 0 or less, or only forced
   * selection is wanted and selection is not 3. For example, selection 2 in forced-only mode is
   * hidden, while 3 shows the manual_force text. Values 1, 2, 3 and 4 each set their own text; any
   * other positive value shows the block with its text unchanged.
   */
  private void updateSelectionBlock() {
    if (!AppPreferences.showSelectionInfo() || order == null || order.selection <= 0
            || (AppPreferences.showOnlyForcedSelection() && order.selection != 3)) {
    selectionBlock.setVisibility(View.GONE);
    return;
  }
    selectionBlock.setVisibility(View.VISIBLE);
    if (order.selection == 1) {
      selectionText.setText(getContext().getString(R.string.selection_stock_automatic));
    }
    if (order.selection == 4) {
      selectionText.setText(getContext().getString(R.string.selection_stock_manually));
    }
    if (order.selection == 2) {
      selectionText.setText(getContext().getString(R.string.selection_manual));
    }
    if (order.selection == 3) {
      selectionText.setText(getContext().getString(R.string.selection_manual_force));
    }
  }

  @Override
  public void dismiss() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    super.dismiss();
  }

  public void setAcceptListener(AcceptListener listener) {
    acceptListener = listener;
  }

  public void setRejectListener(RejectReasonListener listener) {
    rejectListener = listener;
  }

  /**
   * Must be called before the first show(), because onCreate starts the timer only then. A sec of
   * 0 or less hides the timer and disables the timeout.
   */
  public void setTimeoutListener(int sec, TimeoutListener listener) {
    timeoutListener = listener;
    countdown = sec;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The title feature must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.dialog_new_order);

    // Stretches the window to fill the screen, since the default dialog size only wraps its
    // content.
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(params);

    titleText         = (TextView) findViewById(R.id.dialog_new_order_title);
    contentText       = (TextView) findViewById(R.id.dialog_new_order_content);
    timerText         = (TextView) findViewById(R.id.dialog_new_order_timer);
    sourceHeaderText  = (TextView) findViewById(R.id.dialog_new_order_source_header);
    sourceText        = (TextView) findViewById(R.id.dialog_new_order_source);
    sourceLayout      = (LinearLayout) findViewById(R.id.dialog_new_order_source_layout);
    addressFromText   = (TextView) findViewById(R.id.dialog_new_order_address_from);
    addressCommentText=(TextView) findViewById(R.id.dialog_new_order_address_comment);
    preferencesText   =(TextView) findViewById(R.id.dialog_new_order_preferences);
    addressDivider    = findViewById(R.id.dialog_new_order_address_divider);
    distanceText = (TextView) findViewById(R.id.dialog_new_order_simple_distance);
    selectionBlock =  findViewById(R.id.dialog_new_order_selection_block);
    selectionText = (TextView) findViewById(R.id.dialog_new_order_selection);

    rejectReasonsList = (ListView) findViewById(R.id.dialog_new_order_reject_reasons_listview);

    // order must be non-null here, because hasWaitTime is called on it. The term-order title needs
    // both a wait time and the matching setting.
    if (!reservationMode) {
      if (order.hasWaitTime() && TerminalSettings.isTermOrderInfoInNewOrderDialogShown())
        titleText.setText(activity.getString(R.string.new_term_order));
      else
        titleText.setText(activity.getString(R.string.new_order));
      loadRejectReasons();

      // Picking a reason reports that slot, stops the countdown and closes the dialog.
      rejectReasonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          if (rejectListener != null) {
            // The list loaded with the reasons is used, so position always matches the list shown.
            Slot selectedItem = orders.get(position);
            rejectListener.onRejectReasonSelected(selectedItem);
          }
          if (timer != null) {
            timer.cancel();
            timer = null;
          }
          dialog.dismiss();
        }
      });
    }
    else {
      titleText.setText(activity.getString(R.string.new_order_reservation));
    }
    // The dialog always opens in the accept view, with the reason list hidden.
    rejectReasonsList.setVisibility(View.GONE);

    rightButton = (Button) findViewById(R.id.right_bottom_btn);
    rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Accepting notifies the listener, stops the countdown and closes the dialog.
        if (acceptListener != null) {
          acceptListener.onAccept();
        }
        if (timer != null) {
          timer.cancel();
          timer = null;
        }
        dialog.dismiss();
      }
    });

    leftButton = (Button) findViewById(R.id.left_bottom_btn);
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The alert sound stops on the first tap. With one reason the tap goes straight to the
        // confirmation; with any other count it toggles between the reason list and the accept
        // view.
        if (!reservationMode) {
          SoundPlayer p = SoundPlayer.instance;
          p.stopNewOrderAlert(getContext());
          if (orders.size() == 1) {
            showRejectConfirm();
          } else {
            if (rejectReasonsList.getVisibility() != View.VISIBLE) {
              showRejectState();
            } else {
              showAcceptState();
            }
          }
        } else {
          // In reservation mode rejectListener must be set, because it is called without a null
          // check.
          rejectListener.onRejectReasonSelected(null);
          dialog.dismiss();
        }
      }
    });

    // Shows the starting value at once, before the first tick one second later.
    if (timeoutListener != null && countdown > 0) {
      timerText.setText(Integer.toString(countdown));
      timer = new Timer();
      // The Timer thread posts each tick to the UI thread, where the text update, onTimeout and
      // dismiss run. With sec = 3, ticks at 1 s, 2 s and 3 s bring
      // countdown to 2, 1 and 0, and the third tick fires the timeout.
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // A tick posted before the timer was cancelled can still arrive; finding the field
              // null stops it from acting twice.
              if (timer == null) {
                return;
              }
              // The text shows the value before the decrement. With sec = 3 the display reads 3
              // until the 2 s tick, then 2, then 1 just as the third tick fires the timeout.
              timerText.setText(Integer.toString(countdown));
              if (--countdown == 0) {
                timer.cancel();
                timer = null;
                // Closes any open confirmation first, so it does not stay on screen after the
                // order dialog is gone.
                if (rejectDialog != null) {
                  rejectDialog.dismiss();
                }
                timeoutListener.onTimeout();
                dialog.dismiss();
              }
            }
          });
        }
      }, 1000, 1000); // one sec delay
    } else {
      timerText.setVisibility(View.GONE);
    }

    // First drawing of the details, run after every view reference has been bound.
    updateAddressVisibility(true);
    updateSelectionBlock();

  }

  @Override
  public void show() {
    super.show();
  }
}
