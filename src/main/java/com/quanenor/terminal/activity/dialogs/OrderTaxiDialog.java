/*
 * Collects a pickup address, phone number and comment for a taxi order and hands them to an
 * OrderTaxiListener. About 1.5 s after onCreate it starts an AsyncTask that reverse-geocodes the
 * current TaxiState location. When that task completes, the dialog fills the street field or shows
 * a failure text. Tapping the street field opens EnterDestinationAddressDialog, and a picked
 * address sets addressPicked so a later lookup result cannot overwrite the coordinates and
 * address. The order button requires non-empty street text, while cancel and back stop a pending
 * lookup through cancelLookup.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.geocode.GeocoderFacade;
import com.quanenor.terminal.util.geocoder.model.Address;

import app.session.TaxiState;

import java.util.List;

public class OrderTaxiDialog extends Dialog {
    private final FragmentActivity activity;

    private EditText streetEdit;
    private EditText phoneEdit;
    private EditText commentEdit;
    private Button   cancelButton;
    private Button   orderButton;

    private View addressContainer;

    private View     progressContainer;
    protected ImageView progressIcon;
    private TextView infoText;
    private TextView progressText;

    /**
     * Coordinates sent with the order; they stay 0.0 until a lookup or a picked address sets them.
     */
    private double latitude;
    private double longitude;
    /**
     * Last looked-up or picked address; its city goes into the order, and null gives an empty
     * city.
     */
    private Address address;

    private OrderTaxiListener listener;

    public interface OrderTaxiListener {
        void onOrderSubmitted(String street, String house, String city, double p_latitude, double p_longitude, String p_comment, String phone);

        void onCancel();
    }

    /**
     * Keeps its results in its own fields and copies them into the dialog only in onPostExecute on
     * the UI thread, so the background thread never writes the dialog's fields.
     */
    private class AddressLookupTask extends AsyncTask<Void, Void, Boolean> {
        private double foundLatitude;
        private double foundLongitude;
        private Address foundAddress;

        public AddressLookupTask(Context p_context) {
        }

        /**
         * Runs on a background thread and keeps its results in the task until onPostExecute. It
         * returns true only when an address was found.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            Location loc = TaxiState.instance.getLocation();

            // Without a location no geocoder call is made, foundAddress stays null and the task
            // reports failure with 0.0 coordinates.
            if (loc != null){

                foundLatitude = loc.getLatitude();
                foundLongitude = loc.getLongitude();

                GeocoderFacade gf = new GeocoderFacade(AppPreferences.getReverseGeocoderType());
                List<Address> addresses = gf.reverse(foundLatitude, foundLongitude);

                // Only the first match is used; an empty result list leaves foundAddress null.
                if (addresses.size() > 0)
                    foundAddress = addresses.get(0);

            }
            else {
                foundLatitude = 0.0;
                foundLongitude = 0.0;
            }

            success = (foundAddress != null);

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A picked address takes precedence: if the user chose one before the lookup finished,
            // the lookup's coordinates and address are discarded, though the result view is still
            // updated.
            if (!addressPicked) {
                latitude = foundLatitude;
                longitude = foundLongitude;
                if (foundAddress != null)
                    address = foundAddress;
            }
            showLookupResult();
        }
    }

    /**
     * Set by startLookup and cleared in showLookupResult; cancelLookup uses it to stop a running
     * task.
     */
    private AddressLookupTask lookupTask = null;

    private boolean addressPicked = false;

    /**
     * cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute, so a
     * cancelled lookup never touches the views.
     */
    private void cancelLookup() {
        if (lookupTask != null)
            lookupTask.cancel(true);
    }

    private void startLookup() {
        lookupTask = new AddressLookupTask(activity);
        lookupTask.execute();
    }

    /**
     * With an address, looked up or picked, the progress block is hidden and the street field
     * shows it. Otherwise only the spinner and its text disappear and the info text shows the
     * failure message, leaving the street field for typing or picking.
     */
    private void showLookupResult() {
        lookupTask = null;
        if (address  != null) {
            // Hide progress indicator
            progressContainer.setVisibility(View.GONE);
            streetEdit.setText(address.toString());
        }
        else {
            progressIcon.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            infoText.setText(activity.getString(R.string.order_taxi_get_address_failed_info));
        }
    }

    public OrderTaxiDialog(FragmentActivity p_activity) {
        super(p_activity);
        activity = p_activity;
    }

    @Override
    protected void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the soft keyboard hidden when the dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.dialog_order_taxi);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        progressIcon = (ImageView) findViewById(R.id.dialog_order_taxi_progress_iv);
        progressContainer = findViewById(R.id.dialog_order_taxi_progress_container);
        progressIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.progress_rotation));

        addressContainer = findViewById(R.id.dialog_order_taxi_address_container);

        cancelButton = (Button) findViewById(R.id.dialog_order_taxi_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancel();
                cancelLookup();
                dismiss();
            }
        });
        orderButton = (Button) findViewById(R.id.dialog_order_taxi_order_taxi_btn);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the street text as typed, an empty house and the city of the current
                // address; the coordinates come from the lookup or pick even if the user has
                // edited the text.
                String column = streetEdit.getText().toString();
                String house = "";
                String phoneNumber = phoneEdit.getText().toString();
                String comment = commentEdit.getText().toString();
                // The city comes from the looked-up or picked address.
                String city = address != null ? address.city : "";
                // An empty street shows an error and keeps the dialog open; phone and comment may
                // be empty.
                if("".equals(column)) {
                    MyApplication.getInstance().showErrorRes(R.string.order_taxi_enter_address);
                    return;
                }
                if (listener != null)
                    listener.onOrderSubmitted(column, house, city, latitude, longitude, comment, phoneNumber);
                dismiss();
            }
        });
        streetEdit = (EditText) findViewById(R.id.dialog_order_taxi_street_et);
        streetEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterDestinationAddressDialog destinationAddressDialog = new EnterDestinationAddressDialog(activity, null);
                destinationAddressDialog.setListener(new EnterDestinationAddressDialog.AddressSelectListener() {
                    @Override
                    public void onAddressSelected(Address address) {
                        streetEdit.setText(address.toString());
                        // Stored together with its coordinates and addressPicked, so a lookup that
                        // finishes later cannot replace the picked address.
                        OrderTaxiDialog.this.address = address;
                        addressPicked = true;
                        latitude = address.latitude;
                        longitude = address.longitude;
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                destinationAddressDialog.show();
            }
        });
        infoText = (TextView) findViewById(R.id.dialog_order_taxi_info_tv);
        progressText = (TextView) findViewById(R.id.dialog_order_taxi_progress_tv);
        phoneEdit = (EditText) findViewById(R.id.dialog_order_taxi_phone_number_et);
        commentEdit = (EditText) findViewById(R.id.dialog_order_taxi_comment_et);

        // A back-key cancel behaves like the cancel button: notify the listener, stop the lookup
        // and dismiss.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface v) {
                if (listener != null)
                    listener.onCancel();
                cancelLookup();
                dismiss();
            }
        });

        // Delays the lookup by 1500 ms; the Handler uses the looper of the thread running
        // onCreate, the UI thread, where AsyncTask.execute must be called.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startLookup();
            }
        }, 1500);
    }

    public void setListener(OrderTaxiListener listener) {
        this.listener = listener;
    }

}
