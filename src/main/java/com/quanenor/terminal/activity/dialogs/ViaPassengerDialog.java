/*
 * Shows a full-screen dialog for editing where and when one passenger of the active order boards
 * or leaves. An isExit of 0 edits the boarding stop and time; any other value edits the exit stop
 * and time. fillForm loads the order's stops from TaxiState into the spinner and preselects the
 * passenger's current stop and a valid time. Save passes isExit, the selected stop and the
 * picker's date to the listener, Cancel calls onCancel, and both dismiss. While open, an
 * ORDER_DATA_MODIFIED broadcast without isReserved set shows an error and closes the dialog
 * without calling the listener.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.datetimepicker.DateTimePicker;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.DateUtils;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Date;

public class ViaPassengerDialog extends Dialog {

    /**
     * Backing list of the spinner adapter; fillForm clears and refills this same instance.
     */
    private final ArrayList<ViaType> viaTypes = new ArrayList<>();
    private final FragmentActivity activity;
    private final ViaPassengerType passenger;
    private ViaPassengerReceiver receiver = null;
    private TextView titleView;
    private TextView addressTitleView;
    private DateTimePicker datePicker;
    private Spinner viaSpinner;
    private ImageView viaSpinnerButton;
    private Button cancelButton;
    private Button saveButton;
    /**
     * 0 selects the boarding fields; any other value selects the exit fields.
     */
    private int isExit = 0;
    private ArrayAdapter<ViaType> viaAdapter;
    private ViaPassengerListener listener;
    private OrderType orderType;
    /**
     * Updated by the spinner's selection callback and passed as-is to onSave; it stays null when
     * no item was ever reported, for example with an empty stop list.
     */
    private ViaType selectedVia = null;

    public ViaPassengerDialog(FragmentActivity activity, ViaPassengerType passenger, int isExit, ViaPassengerListener listener) {
        super(activity);
        this.activity = activity;
        this.receiver = new ViaPassengerReceiver();
        this.passenger = passenger;
        this.isExit = isExit;
        this.listener = listener;
    }

    /**
     * Must run after onCreate has found the views, since it writes to the spinner, title and
     * picker.
     */
    protected void fillForm() {

        this.orderType = TaxiState.instance.getActiveOrder();

        this.viaTypes.clear();
        this.viaTypes.addAll(TaxiState.instance.getActiveOrder().getStops());

        this.viaAdapter = new ArrayAdapter<ViaType>(this.activity, R.layout.text_spinner_item, this.viaTypes);
        this.viaSpinner.setAdapter(this.viaAdapter);

        this.titleView.setText(this.passenger.getName());

        if (this.isExit == 0) {
            this.addressTitleView.setText(R.string.enter_address);
            // The stop is looked up by the passenger's start place id; when none is found the
            // spinner keeps its default selection.
            ViaType via = this.orderType.findViaById(this.passenger.startPlaceId);
            if (via != null) {
                this.viaSpinner.setSelection(this.viaTypes.indexOf(via));
            }
            // An invalid start time leaves the picker on its own default date.
            if (DateUtils.isValidDate(this.passenger.startTime)) {
                this.datePicker.setDate(this.passenger.startTime);
            }
        } else {
            this.addressTitleView.setText(R.string.exit_address);
            // Same as the boarding branch, but it uses the passenger's end place id and end time.
            ViaType via = this.orderType.findViaById(this.passenger.endPlaceId);
            if (via != null) {
                this.viaSpinner.setSelection(this.viaTypes.indexOf(via));
            }
            if (DateUtils.isValidDate(this.passenger.endTime)) {
                this.datePicker.setDate(this.passenger.endTime);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.dialog_via_passenger);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        this.titleView = (TextView) this.findViewById(R.id.dialog_via_passenger_title_tv);
        this.addressTitleView = (TextView) this.findViewById(R.id.dialog_via_passenger_address_title_tv);
        this.datePicker = (DateTimePicker) this.findViewById(R.id.dialog_via_passenger_date_dtp);
        this.viaSpinner = (Spinner) this.findViewById(R.id.dialog_via_passenger_spinner);
        this.viaSpinnerButton = (ImageView) this.findViewById(R.id.dialog_via_passenger_spinner_btn);
        // The image works as a dropdown arrow: clicking it opens the spinner's list.
        this.viaSpinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viaSpinner.performClick();
            }
        });
        this.viaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedVia = viaAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.cancelButton = (Button) this.findViewById(R.id.dialog_via_passenger_cancel_btn);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
        this.saveButton = (Button) this.findViewById(R.id.dialog_via_passenger_save_btn);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The date is read from the picker at click time, so later picker edits before
                    // Save are included.
                    listener.onSave(isExit, selectedVia, datePicker.getDate());
                }
                dismiss();
            }
        });

        IntentFilter intentFilter = new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED");
        // Registered in onCreate and unregistered in onStop, so only order changes made while the
        // dialog is shown are seen.
        ContextCompat.registerReceiver(this.activity, this.receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        this.fillForm();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.activity.unregisterReceiver(receiver);
    }

    private class ViaPassengerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String TAG = "onReceive ";
            String intentAction = intent.getAction();
            String logMessage = TAG + intentAction;

            if (receiver == null) {
                return;
            }

            if (intentAction.equals("com.quanenor.terminal.ORDER_DATA_MODIFIED")) {
                // A missing extra counts as false, so only broadcasts explicitly marked isReserved
                // leave the dialog open.
                Boolean isReserved = intent.getBooleanExtra("isReserved", false);
                if (!isReserved) {
                    MyApplication app = MyApplication.getInstance();
                    app.showErrorRes(R.string.order_details_changed_message_common);
                    dismiss();
                }
            }
        }
    }

    /**
     * onSave receives the same isExit value that was given to the constructor.
     */
    public interface ViaPassengerListener {
        public void onCancel();

        public void onSave(int isExit, ViaType viaPlace, Date date);
    }
}
