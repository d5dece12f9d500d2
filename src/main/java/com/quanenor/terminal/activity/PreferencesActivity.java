/*
 * Settings screen that hosts PreferencesFragment and shows a header plus a summary of car and
 * session data above it. Each nested preference screen opens as an added fragment on the back
 * stack. The header then shows that screen's title and pops one level when tapped. A back stack
 * listener and onResume both call updateSectionVisibility, so the summary sections appear only at
 * the root and only when they have text. onActivityResult saves the connection settings returned
 * for request code 1 into the default SharedPreferences.
 */
package com.quanenor.terminal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.fragments.PreferencesFragment;
import com.quanenor.terminal.activity.others.Header;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.StringUtils;

import app.session.TaxiState;

import java.util.Date;

public class PreferencesActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    private Header header;

    private View carView;
    private View sessionView;

    private TextView taxiIdText;
    private TextView carPlateText;
    private TextView carDescriptionText;
    private TextView driverNameText;
    private TextView sessionText;

    /**
     * Maps a preference screen key to the header title. The sounds and text notification screens
     * share one title, and an unknown key gives an empty title.
     */
    private void updateTitle(String key) {
        switch (key) {
            case "pref_key_sounds_screen":
            case "pref_key_text_notifications_screen":
                header.setTitle(getString(R.string.pref_group_title_notifications));
                break;

            case "pref_key_voice_notifications_screen":
                header.setTitle(getString(R.string.pref_group_title_voice));
                break;

            case "pref_key_sumup_connection_screen":
                header.setTitle(getString(R.string.pref_group_title_sumup));
                break;

            case "pref_key_gps_settings_screen":
                header.setTitle(getString(R.string.pref_group_title_gps));
                break;

            case "pref_key_connection_settings_screen":
                header.setTitle(getString(R.string.connection_settings));
                break;

            default:
                header.setTitle("");
                break;
        }
    }

    /**
     * Shows how long the session has run, using the stored last connection date. The text is empty
     * when the taxi status is 0 or no date is stored, and updateSectionVisibility then hides the
     * session section.
     */
    private void updateSessionInfo() {
        Date lastLoginDate = AppPreferences.getLastConnectionDate();

        if ((TaxiState.instance.getTaxiStatus() == 0) || (lastLoginDate == null)) {
            sessionText.setText("");
        } else {
            Date currentDate = new Date();

            // Integer division drops the milliseconds. For example, a 3 725 400 ms difference
            // gives 3725 seconds.
            long diff = (currentDate.getTime() - lastLoginDate.getTime()) / 1000L;

            sessionText.setText(DateUtils.formatHoursMinutesSeconds(diff));
        }
    }

    /**
     * rootFragment is true when the back stack is empty. The checks read the text set by
     * updateDriverInfo and updateSessionInfo, so those must run first, as they do in onResume.
     */
    private void updateSectionVisibility(boolean rootFragment) {
        header.setVisibility(rootFragment ? View.GONE : View.VISIBLE);

        if (rootFragment) {
            // Only the plate and description fields decide this. The taxi ID and driver name
            // fields are not considered.
            boolean displayCarSection = (carPlateText.getText().length() != 0) || (carDescriptionText.getText().length() != 0);
            boolean displaySessionSection = sessionText.getText().length() != 0;

            carView.setVisibility(displayCarSection ? View.VISIBLE : View.GONE);
            sessionView.setVisibility(displaySessionSection ? View.VISIBLE : View.GONE);
        } else {
            carView.setVisibility(View.GONE);
            sessionView.setVisibility(View.GONE);
        }
    }

    private void updateDriverInfo() {
        TaxiState taxiState = TaxiState.instance;

        // A base number of 0 or less shows "ID: -".
        if (taxiState.getBaseNumber() > 0) {
            taxiIdText.setText("ID: " + taxiState.getBaseNumber());
        } else {
            taxiIdText.setText("ID: -");
        }

        // A null value clears the field, so text from an earlier resume is not kept.
        if (taxiState.getBaseId() != null) {
            carDescriptionText.setText(taxiState.getBaseId());
        } else {
            carDescriptionText.setText("");
        }

        if (taxiState.getBaseName() != null) {
            carPlateText.setText(taxiState.getBaseName());
        } else {
            carPlateText.setText("");
        }

        if (taxiState.getDriverLabel() != null) {
            driverNameText.setText(taxiState.getDriverLabel());
        } else {
            driverNameText.setText("");
        }
    }

    /**
     * The same pref.getKey() value feeds the header title, the fragment's ARG_PREFERENCE_ROOT and both
     * later transaction calls. Returning true tells the preference library the screen was handled
     * here.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        String message = "onPreferenceStartScreen: " + pref.getKey();
        
        updateTitle(pref.getKey());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment fragment = new PreferencesFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);

        // add keeps the previous screen's fragment in the container. A back stack pop removes only
        // this one.
        transaction.add(R.id.activity_preferences_content_frame, fragment, pref.getKey());
        // The new back stack entry makes the count non-zero, so onBackStackChanged hides the
        // summary sections and shows the header.
        transaction.addToBackStack(pref.getKey());
        transaction.commit();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final String message = "onActivityResult " + requestCode;

        // Only request code 1 with RESULT_OK is handled. Any other result leaves the preferences
        // unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra yields null. SharedPreferences.Editor.putString with null
                // removes that key rather than storing an empty value.
                String serverIp = data.getStringExtra("server_ip");
                String serverIpBackup = data.getStringExtra("server_ip_backup");
                String portNumber = data.getStringExtra("port_number");
                String licence = data.getStringExtra("licence");
                String pin = data.getStringExtra("pin");
                String wsAddress = data.getStringExtra("ws_address");
                String driverLogin = data.getStringExtra("driver_login");
                String driverPassword = data.getStringExtra("driver_password");

                if (StringUtils.isNotEmpty(wsAddress)) {
                    String message2 = "terminal Configuration: " + serverIp + ":" + portNumber + " / " + licence + " / " + pin;
                } else {
                    String message2 = "terminal Configuration: " + wsAddress + " / " + licence + " / " + pin;
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = preferences.edit();

                // All eight keys are written in one editor. apply commits them in memory at once
                // and writes them to disk in the background.
                edit.putString("pref_key_ws_address", wsAddress);
                edit.putString("pref_key_server_ip", serverIp);
                edit.putString("pref_key_server_ip_backup", serverIpBackup);
                edit.putString("pref_key_port_number", portNumber);
                edit.putString("pref_key_licence", licence);
                edit.putString("pref_key_pin", pin);
                edit.putString("pref_key_driver_login", driverLogin);
                edit.putString("pref_key_driver_password", driverPassword);
                edit.apply();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById lookups below.
        setContentView(R.layout.activity_preferences);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The root fragment is placed with replace and without a back stack entry, so a count of 0
        // always means the root screen is showing.
        transaction.replace(R.id.activity_preferences_content_frame, new PreferencesFragment());
        transaction.commit();

        ((Button) findViewById(R.id.activity_preferences_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        carView = findViewById(R.id.activity_preferences_car_view);
        sessionView = findViewById(R.id.activity_preferences_session_view);
        taxiIdText = (TextView)findViewById(R.id.activity_preferences_taxi_id_tv);
        carPlateText = (TextView)findViewById(R.id.activity_preferences_car_plate_tv);
        carDescriptionText = (TextView)findViewById(R.id.activity_preferences_car_description_tv);
        driverNameText = (TextView)findViewById(R.id.activity_preferences_driver_name_tv);
        sessionText = (TextView)findViewById(R.id.activity_preferences_session_tv);

        header = (Header)findViewById(R.id.activity_preferences_header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header goes up one nested screen, like the back button.
                getSupportFragmentManager().popBackStack();
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs after every push or pop, keeping the header and summary sections in sync
                // with the current depth.
                updateSectionVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Texts are refreshed before updateSectionVisibility reads them. This also catches changes
        // made while another screen was on top.
        updateDriverInfo();
        updateSessionInfo();
        updateSectionVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0);
    }
}
