/*
 * Runs a full-screen dialog that collects an address, a date and, for mode 1, a distance, and
 * hands them to a ViaListener. The step field decides which block is shown: 0 is a progress
 * spinner, 1 the address with autocomplete, 2 the date picker and 3 a numeric distance entry. Next
 * moves from 1 to 2 to 3 after validation, and Save validates the current step, then calls
 * onViaChosen and dismisses. A given ViaType pre-fills the fields. Otherwise mode 1 pre-fills the
 * distance from the recorded track in a background task, and a missing address is filled by
 * reverse geocoding the current position. A broadcast receiver registered in the constructor
 * handles autocomplete picks and order changes; the dismiss listener unregisters it and cancels
 * any pending geocode.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.activity.others.PlacesAutoCompleteAdapter;
import com.quanenor.terminal.activity.others.datetimepicker.DateTimePicker;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.TrackRecorder;
import com.quanenor.terminal.types.GeoPoint;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.util.geocoder.task.ReverseGeocodeTask;
import com.quanenor.terminal.util.route.RouteTracer;
import com.quanenor.terminal.widget.ExpandedListView;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Date;

public class ViaStartEndDialog extends Dialog {
    private FragmentActivity activity = null;
    /**
     * Registered for two actions in the constructor and unregistered in the dismiss listener set
     * up in onCreate.
     */
    private PlacesSelectedReceiver placesReceiver = null;

    private ViaListener listener = null;
    private DismissListener dismissListener = null;

    private ExpandedListView placesListView;
    private PlacesAutoCompleteAdapter placesAdapter;
    private EditText addressEditText;
    private DateTimePicker datePicker;

    private View progressBlock = null;
    private ImageView progressImageView = null;

    private View addressBlock;
    private View dateBlock;
    private View distanceBlock;

    private Button cancelButton = null;
    private Button nextButton = null;
    private Button saveButton = null;
    private TextView titleTextView = null;
    private ImageView clearImageView;

    private TextView distanceTextView;
    private NumericKeyboard keyboard;

    // Results to be returned to the Activity
    private Address address = null;
    /**
     * Results: address stays null until it is geocoded, picked, taken from the IME or built from
     * via; date defaults to now; a distance of -1 means no value yet.
     */
    private ViaType via = null;
    private Date date = new Date();
    private double distance = -1;

    private String decimalSeparator = ".";
    /**
     * Raw typed distance without the unit suffix; this, not distanceTextView, is what Save parses.
     */
    private String distanceText = "";

    // 0 - start, 1 - end
    private int mode = 0;

    //0 - progress
    //1 - address
    //2 - date
    //3 - distance
    private int step = 0;

    /**
     * Set only when no via is passed and mode is 0 or 1; on Save it makes TaxiState re-push its
     * current distance, timestamp and location before the listener runs.
     */
    private boolean fromCurrentPosition = false;

    private ReverseGeocodeTask geocodeTask = null;

    // On construction set parameters
    public ViaStartEndDialog(FragmentActivity activity, Address address, ViaType via, int mode) {
        super(activity);

        this.activity = activity;

        placesReceiver = new PlacesSelectedReceiver();
        // One receiver is registered twice with separate filters, so both actions arrive at the
        // same onReceive; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(activity, placesReceiver, new IntentFilter("com.quanenor.terminal.PLACES_AUTO_COMPLATE_ITEM_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, placesReceiver, new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        this.address = address;
        this.via = via;
        this.mode = mode;
    }

    private class PlacesSelectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!(placesReceiver == null)) {
                // Get address
                int position = intent.getIntExtra("position", -1);
                // A valid position wins whatever the action is; the adapter count bounds it. Only
                // when the position is missing or out of range is the action checked for an order
                // change.
                if (position >= 0 && position < placesListView.getAdapter().getCount()) {
                    try {
                        // A failed cast or lookup leaves the current address unchanged and only
                        // shows an info message.
                        setAddress((Address) placesListView.getItemAtPosition(position));
                    } catch (Exception e) {
                        MyApplication.getInstance().showInfoRes(R.string.could_not_find_address);
                    }
                } else if (intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED")) {
                    // A change to a reserved order is ignored; any other order change closes the
                    // dialog, which also fires the dismiss listener.
                    if (!intent.getBooleanExtra("isReserved", false)) {
                        MyApplication.getInstance().showErrorRes(R.string.order_details_changed_message_common);
                        dismiss();
                    }
                }
            }

        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Listen to success
     */
    public void setViaListener(ViaListener listener) {
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_via_start_end);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        addressBlock = findViewById(R.id.dialog_via_start_end_address_block);
        dateBlock = findViewById(R.id.dialog_via_start_end_date_block);
        distanceBlock = findViewById(R.id.dialog_via_start_end_distance_block);

        titleTextView = (TextView) findViewById(R.id.dialog_via_start_end_title_tv);
        titleTextView.setText(mode == 0 ? R.string.enter_address : R.string.exit_address);

        cancelButton = (Button) findViewById(R.id.dialog_via_start_end_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifies onCancel before dismissing; dismiss then also runs the dismiss listener
                // and the receiver cleanup.
                if (listener != null)
                    listener.onCancel();

                dismiss();
            }
        });

        nextButton = (Button) findViewById(R.id.dialog_via_start_end_next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is shown only on step 1 and, outside mode 0, on step 2, so these are the
                // only two branches it needs.
                if(step == 1)
                {
                    if (address == null) {
                        MyApplication.getInstance().showErrorRes(R.string.please_enter_address);
                    }
                    else {
                        step = 2;
                        updateVisibility(false);
                    }
                } else if(step == 2)
                {
                    // Parse date
                    try {
                        // A picker exception is treated the same as a missing date, and
                        // DateUtils.isValidDate can reject a parsed date too.
                        date = datePicker.getDate();
                    } catch (Exception e) {
                        date = null;
                    }

                    if (date == null || !DateUtils.isValidDate(date)) {
                        MyApplication.getInstance().showErrorRes(R.string.please_enter_date);
                    } else {
                        step = 3;
                        updateVisibility(false);
                    }
                }
            }
        });

        saveButton = (Button) findViewById(R.id.dialog_via_start_end_save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save is visible on step 2 in mode 0 and on step 3. On step 3 the date was
                // already checked by Next, so only the distance is validated there.
                if(step == 2)
                {
                    // Parse date
                    try {
                        date = datePicker.getDate();
                    } catch (Exception e) {
                        date = null;
                    }

                    if (date == null || !DateUtils.isValidDate(date)) {
                        MyApplication.getInstance().showErrorRes(R.string.please_enter_date);
                        return;
                    }
                } else if(step == 3)
                {
                    try {
                        // Commas become dots before parsing, so "3,75" parses as 3.75; an empty or
                        // lone "," input throws, which gives -1 and an error toast.
                        distance = Double.parseDouble(distanceText.replace(",", "."));
                    } catch (Exception e) {
                        distance = -1;
                    }

                    if (distance < 0.0) {
                        MyApplication.getInstance().showErrorRes(R.string.dialog_via_finish_incorrect_distance_toast);
                        return;
                    }
                }

                // Without a listener the dialog still closes and TaxiState is left untouched.
                if (listener != null)
                {
                    if(fromCurrentPosition)
                    {
                        TaxiState.instance.onDistanceChanged(TaxiState.instance.getSumDistance());
                        TaxiState.instance.setLastUpdate(new Date());
                        TaxiState.instance.onLocationChanged(TaxiState.instance.getLocation());
                    }
                    // When saved from the date step, distance is whatever setDistance last stored,
                    // or -1 if it never ran.
                    listener.onViaChosen(address, date, distance);
                }

                dismiss();
            }
        });


        final View dialogRootView = findViewById(R.id.dialog_via_start_end);
        // Runs on every layout pass. For example, a root height of 1920 and a visible frame of
        // 1100 differ by 820 > 100, which counts as the keyboard being shown; that hides Cancel
        // and Next, but only on step 1.
        dialogRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                dialogRootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = dialogRootView.getRootView().getHeight();

                int heightDiff = screenHeight - (r.bottom - r.top);

                if(heightDiff > 100 || heightDiff < -100) { // if more than 100 pixels, its probably a keyboard...
                    updateVisibility(true);
                } else {
                    updateVisibility(false);
                }
            }
        });

        datePicker = (DateTimePicker) findViewById(R.id.dialog_via_start_end_date_dtp);

        placesListView = (ExpandedListView) findViewById(R.id.dialog_via_start_end_expanded_lv);
        placesAdapter = new PlacesAutoCompleteAdapter(activity, true);
        placesAdapter.setListView(placesListView);
        // One suggestion at most, so the IME Done handler can take row 0 when exactly one row is
        // shown.
        placesAdapter.setResultLimit(1);
        placesListView.setAdapter(placesAdapter);

        RelativeLayout expandedListViewParent = (RelativeLayout) findViewById(R.id.dialog_via_start_end_expanded_lv_parent);

        addressEditText = (EditText) findViewById(R.id.dialog_via_start_end_address_et);
        if (AppPreferences.isDisableViaEdit()) {
            addressEditText.setEnabled(false);
        }
        addressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the autocomplete filter on the current text, which refreshes
                // placesListView through the adapter.
                if (s.length() > 0) {
                    placesAdapter.getFilter().filter(s);
                } else {
                    placesAdapter.getFilter().filter("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done picks the first row only when exactly one row is on screen; returning false
                // leaves the action unconsumed, so default handling still runs.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && (placesListView.getChildCount() == 1)) {
                    address = (Address)placesListView.getItemAtPosition(0);
                }
                return false;
            }
        });

        clearImageView = (ImageView) findViewById(R.id.dialog_via_start_end_clear_iv);
        if (AppPreferences.isDisableViaEdit()) {
            clearImageView.setVisibility(View.GONE);
        }
        clearImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the text; the address field keeps its value, so Next still passes.
                addressEditText.setText(null);
            }
        });

        // The separator the comma key inserts, and the one appendDigit counts decimals from.
        decimalSeparator = getContext().getString(R.string.comma);

        distanceTextView = (TextView) findViewById(R.id.dialog_via_start_end_distance_tv);
        distanceTextView.setText("");
        if (AppPreferences.isDisableViaEdit()) {
            distanceTextView.setEnabled(false);
        }

        keyboard = (NumericKeyboard) findViewById(R.id.dialog_via_start_end_keyboard);
        if (AppPreferences.isDisableViaEdit()) {
            keyboard.setVisibility(View.GONE);
        }
        keyboard.setCommaEnabled(true);
        keyboard.setFooterButtonsEnabled(false);
        keyboard.setCustomButtonEnabled(false);
        // The custom button is enabled only while distanceText is not empty. OK, send and cancel
        // do nothing because the footer buttons are disabled.
        keyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
            @Override
            public void onCommaClick() {
                appendDecimalPoint();
            }

            @Override
            public void onDigitClick(int value) {
                appendDigit(value);
                if(distanceText.length() != 0)
                {
                    keyboard.setCustomButtonEnabled(true);
                }
                else
                {
                    keyboard.setCustomButtonEnabled(false);
                }
            }

            @Override
            public void onBackspaceClick() {
                deleteLastChar();
                if(distanceText.length() != 0)
                {
                    keyboard.setCustomButtonEnabled(true);
                }
                else
                {
                    keyboard.setCustomButtonEnabled(false);
                }
            }

            @Override
            public void onOkClick() {
            }

            @Override
            public void onSendClick() {
            }

            @Override
            public void onCancelClick() {
            }
        });

        // Progress
        progressBlock = findViewById(R.id.dialog_via_start_end_progress_block);
        progressImageView = (ImageView) findViewById(R.id.dialog_via_start_end_progress_iv);
        progressImageView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.progress_rotation));

        // Fires on every dismissal, whether from Cancel, Save or the receiver, so the receiver
        // cleanup and geocode cancel happen once per close.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if(dismissListener != null)
                {
                    dismissListener.onDismiss();
                }

                activity.unregisterReceiver(placesReceiver);

                cancelGeocodeTask();
            }
        });

        // A given via builds the address from its name and coordinates and preloads the picker
        // date. A kind-2 via with a non-negative targetLongitude also pre-fills the distance from
        // that value.
        if( via != null)
        {
            address = new Address();
            address.street = via.name;
            address.latitude = via.latitude;
            address.longitude = via.longitude;

            datePicker.setDate(via.departureDate);

            if(via.kind == 2)
            {
                if (via.targetLongitude >= 0)
                    setDistance(via.targetLongitude);
            }

            step = 1;
        }
        else
        {
            // No via in mode 1: track points from the route start to now are measured in
            // RouteMatchTask; with no start date or no points the distance is set to 0.0.
            if(mode == 1)
            {
                Date dateFrom = TaxiState.instance.getRouteStartDate();
                String logMessage = "get route for VIA begin: " + dateFrom;
                if (dateFrom != null) {
                    Date dateTo = new Date();
                    ArrayList<GeoPoint> points = TrackRecorder.getInstance().getPoints(dateFrom, dateTo, 5760);

                    if (!points.isEmpty())
                        new RouteMatchTask(points).execute();
                    else
                        setDistance(0.0);
                }
                else
                    setDistance(0.0);

                fromCurrentPosition = true;
            }
            else if(mode == 0)
            {
                fromCurrentPosition = true;
            }
        }

        // Shows the step that is current before any address is known, which is the progress
        // spinner unless a via set step 1.
        updateVisibility(false);
        // Reverse geocoding moves to step 1 from its callback; a known address goes straight to
        // step 1.
        if (address == null) {
            startGeocodeCurrentPosition();
        } else {
            setAddress(address);
            step = 1;
            updateVisibility(false);
        }
    }

    /**
     * Adds the separator at most once, so "12" becomes "12," and a second tap changes nothing.
     */
    private void appendDecimalPoint() {
        // Check there isn't already a decimal point
        if (!distanceText.contains(decimalSeparator)) {
            // Add decimal point
            distanceText += decimalSeparator;

            // Update distance text
            String text = distanceText
                    + " " + getContext().getString(R.string.distance_unit);
            distanceTextView.setText(text);
        }
    }

    /**
     * Caps the text at 10 characters and at two digits after the separator. For "3,7", lastIndexOf
     * is 1 and 1 < 3 - 2 is false, so a digit is added to give "3,75"; for "3,75", 1 < 2 rejects
     * the next digit.
     */
    private void appendDigit(int digit) {
        // Don't add too many digits
        if (distanceText.length() >= 10) {
            return;
        }

        // Do not add more than two digits after the decimal point
        if (distanceText.contains(decimalSeparator) && (distanceText.lastIndexOf(decimalSeparator) < distanceText.length() - 2)) {
            return;
        }

        // Add new digit
        distanceText += Integer.toString(digit);

        // Update distance text
        String text = distanceText
                + " " + getContext().getString(R.string.distance_unit);
        distanceTextView.setText(text);
    }

    /**
     * Can also remove the separator; once the text is empty the unit suffix is dropped as well.
     */
    private void deleteLastChar() {
        // Check there are digits to be deleted
        if (distanceText.length() == 0) {
            return;
        }

        // Delete last character
        distanceText = distanceText.substring(0, distanceText.length() - 1);

        // Update distance text
        if (distanceText.length() != 0) {
            String text = distanceText
                    + " " + getContext().getString(R.string.distance_unit);
            distanceTextView.setText(text);
        } else {
            distanceTextView.setText("");
        }
    }


    // Called from UI thread
    private void startGeocodeCurrentPosition() {

        if (geocodeTask != null)
            cancelGeocodeTask();

        progressBlock.setVisibility(View.VISIBLE);

        geocodeTask = new ReverseGeocodeTask(new ReverseGeocodeTask.Callback() {
            @Override
            public void onAddressResult(Address result) {
                progressBlock.setVisibility(View.GONE);

                if(result == null) {
                    MyApplication.getInstance().showInfoRes(R.string.could_not_find_address);
                }
                else
                {
                    setAddress(result);
                }

                step = 1;
                updateVisibility(false);
            }
        });
        geocodeTask.execute();
    }

    private void cancelGeocodeTask() {
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
            geocodeTask = null;
        }
    }

    /**
     * A null address clears the field but leaves the edit text as it was. Filtering on toString
     * refreshes the single suggestion row that receiver positions and IME Done read.
     */
    private void setAddress(Address address) {
        this.address = address;
        if (address != null) {
            addressEditText.setText(address.getFullStreet());
            placesAdapter.getFilter().filter(address.toString());
        }
    }

    /**
     * Measures the recorded track off the UI thread and applies the result in onPostExecute, where
     * touching views is allowed.
     */
    private class RouteMatchTask extends AsyncTask<Void, Void, Double> {

        private final ArrayList<GeoPoint> routePoints;
        private final RouteTracer calculator = new RouteTracer();

        RouteMatchTask(ArrayList<GeoPoint> points) {
            this.routePoints = points;
        }

        @Override
        protected Double doInBackground(Void... arg0) {
            return calculator.getRouteLength(this.routePoints);
        }

        @Override
        protected void onPostExecute(final Double result) {
            String logMessage = "MatchRouteTask finished distance: " + result;

            // Конвертируем расстояние в км и округляем до 2й цифры
            Double resultKm = result / 1000;
            // For example 12345.6 becomes 12.3456, which rounds to 1235 and then 12.35.
            double doubleValue = Math.round(resultKm * 100);
            Double resultRound = doubleValue / 100;

            setDistance(resultRound.doubleValue());
        }
    }

    /**
     * Negative values are ignored. The value is written with a comma, so 12.35 becomes "12,35" and
     * 0.0 becomes "0,0"; this bypasses the keypad limits, but later keys still apply them.
     */
    private void setDistance(double distance) {
        if (distance >= 0) {
            this.distance = distance;
            distanceText = (Double.toString(distance).replace(".", ","));
            distanceTextView.setText(distanceText + " " + getContext().getString(R.string.distance_unit));
        }
    }

    /**
     * keyboardShown only matters on step 1; step 0 shows just the spinner and Cancel, and step 2
     * offers Save in mode 0 and Next otherwise.
     */
    private void updateVisibility(boolean keyboardShown)
    {
        if(step == 0)
        {
            progressBlock.setVisibility(View.VISIBLE);

            addressBlock.setVisibility(View.GONE);
            dateBlock.setVisibility(View.GONE);
            distanceBlock.setVisibility(View.GONE);

            cancelButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }
        else if(step == 1)
        {
            addressBlock.setVisibility(View.VISIBLE);

            dateBlock.setVisibility(View.GONE);
            distanceBlock.setVisibility(View.GONE);

            cancelButton.setVisibility( keyboardShown ? View.GONE : View.VISIBLE);
            nextButton.setVisibility(keyboardShown ? View.GONE : View.VISIBLE);
            saveButton.setVisibility(View.GONE);

            progressBlock.setVisibility(View.GONE);
        }
        else if(step == 2)
        {
            addressBlock.setVisibility(View.GONE);
            dateBlock.setVisibility(View.VISIBLE);
            distanceBlock.setVisibility(View.GONE);

            cancelButton.setVisibility(View.VISIBLE);
            progressBlock.setVisibility(View.GONE);

            if(mode == 0) {
                nextButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
            }
        }
        else if(step == 3)
        {
            addressBlock.setVisibility(View.GONE);
            dateBlock.setVisibility(View.GONE);
            distanceBlock.setVisibility(View.VISIBLE);

            cancelButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);

            progressBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Dialog result listener interface
     */
    public interface ViaListener {
        /**
         * The address always passed Next's null check, because step 2 is reached only from step 1.
         */
        void onViaChosen(Address address,Date dateTime, double distance);
        void onCancel();
    }

    /**
     * Called on every dismissal, before the receiver is unregistered.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
