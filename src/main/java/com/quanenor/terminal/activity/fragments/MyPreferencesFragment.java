/*
 * Shows the driver's preferences in a list grouped under taxi, car and driver headers, lets
 * editable entries be toggled, and sends the active set back through the activity's connection. On
 * each resume it registers a receiver and posts refreshTask, which requests the list and shows a
 * spinner as soon as a connection exists. The list broadcast then refills the adapter and hides
 * the spinner. The header click sends a back-button broadcast, and the same receiver answers that
 * broadcast by navigating back.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.PreferenceAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.types.PreferenceSetting;

import app.broadcast.TerminalBroadcaster;

import java.util.ArrayList;

public class MyPreferencesFragment extends Fragment {

    private ListView listView;
    private PreferenceAdapter adapter;
    private Button saveButton;
    protected View saveBar;
    private View emptyView;
    protected View progressView;
    private ImageView progressImage;

    /**
     * Null while paused; the receiver checks it and ignores broadcasts once onPause has run.
     */
    private PreferenceReceiver receiver = null;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_preferences, container, false);

        listView = (ListView) view.findViewById(R.id.fragment_my_preferences_list_lv);
        adapter = new PreferenceAdapter(getActivity(), new ArrayList <PreferenceSetting>());
        listView.setAdapter(adapter);
        // A tap toggles an item only in the adapter; nothing is sent until the save button is
        // pressed.
        listView.setOnItemClickListener((parent, listView, position, resource) ->
                onItemToggled(parent, listView, position, resource));

        saveButton = (Button) view.findViewById(R.id.fragment_my_preferences_list_save_btn);
        saveButton.setOnClickListener((v) -> onSaveClicked(v));

        saveBar = view.findViewById(R.id.fragment_my_preferences_list_save);

        emptyView = view.findViewById(R.id.fragment_my_preferences_list_empty_tv);
        progressImage = (ImageView) view.findViewById(R.id.fragment_my_preferences_list_progress_iv);
        progressView = view.findViewById(R.id.fragment_my_preferences_list_progress);

        view.findViewById(R.id.fragment_my_preferences_list_header).setOnClickListener(
            (v) -> onHeaderClicked(v));

        return view;
    }

    private class PreferenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (receiver == null) {
                return;
            }

            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                ((TerminalCallbacks )getActivity()).navigateBack();
            }

            if (intent.getAction().equals("com.quanenor.terminal.MY_PREFERENCES_LIST_RECEIVED")) {
                ArrayList<MyPreferenceType> preferences =
                    intent.getParcelableArrayListExtra("myPreferencesList");

                showPreferences(preferences);
            }
        }
    }

    // Requests the preference list once the connection is available, retrying every second until then
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ConnectionCallbacks connector = ((TerminalCallbacks )getActivity()).getConnection();
            // The spinner shown here stays until the list broadcast arrives and showPreferences
            // calls hideProgress.
            if (null != connector) {
                connector.requestMyPreferences();

                showProgress();
            }
            else {
                // No connection yet, so the same task is posted again one second later.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void postRefresh() {
        handler.post(refreshTask);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops a pending retry so the task cannot run while the fragment is paused.
        handler.removeCallbacks(refreshTask);

        getActivity().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new PreferenceReceiver();
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver,
                new IntentFilter("com.quanenor.terminal.MY_PREFERENCES_LIST_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The list is requested again on every resume.
        postRefresh();
    }

    /**
     * After the spinner is hidden, updateVisibility chooses between the list and the empty text
     * and decides on the save bar.
     */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        updateVisibility();

        progressImage.clearAnimation();
    }

    /**
     * Header rows have a null type and are skipped; one editable item is enough to return true.
     */
    private boolean hasEditablePreferences() {
        int index;
        for (index = 0; index < adapter.getCount(); ++index) {
            PreferenceSetting preference = adapter.getItem(index);
            if ((null != preference) && (null != preference.type) && preference.type.editable) {
                return true;
            }
        }

        return false;
    }

    private void onItemToggled(AdapterView parent,
        android.view.View listViewItem, int position, long resource) {
        // Header rows and non-editable items both lead to the error message instead of a toggle.
        PreferenceSetting setting = adapter.getItem(position);

        if ((null != setting.type) && setting.type.editable) {
            setting.type.active = !setting.type.active;
            adapter.notifyDataSetChanged();
        }
        else {
            MyApplication.getInstance().showErrorRes(R.string.cannot_edit_my_preferences);
        }
    }

    private void onSaveClicked(View v) {
        saveSelectedPreferences();
    }

    private void onHeaderClicked(View v) {
        new TerminalBroadcaster(getActivity()).notifyBackButtonPressed();
    }

    /**
     * Replaces the adapter contents with the new list, grouped by the order value. Types with
     * order 0, 1 or 2 go into the taxi, car or driver section, and any other value is dropped. For
     * example, [car A, taxi B, car C] becomes the taxi header, B, the car header, A, C; the input
     * order is kept within a section.
     */
    private void showPreferences(ArrayList<MyPreferenceType> preferences) {
        adapter.clear();

        ArrayList<MyPreferenceType> taxiPreferences = new ArrayList<MyPreferenceType>();
        ArrayList<MyPreferenceType> carPreferences = new ArrayList<MyPreferenceType>();
        ArrayList<MyPreferenceType> driverPreferences = new ArrayList<MyPreferenceType>();

        for (MyPreferenceType type: preferences) {
            if (0 == type.order) {
                taxiPreferences.add(type);
            }
            else if (1 == type.order) {
                carPreferences.add(type);
            }
            else if (2 == type.order) {
                driverPreferences.add(type);
            }
        }

        // A section header is added only when its section has at least one item, so the adapter
        // never ends with an empty section.
        if (taxiPreferences.size() > 0) {
            adapter.add(new PreferenceSetting(getString(R.string.taxi), null));

            for (MyPreferenceType type: taxiPreferences) {
                adapter.add(new PreferenceSetting(null, type));
            }
        }

        if (carPreferences.size() > 0) {
            adapter.add(new PreferenceSetting(getString(R.string.car), null));

            for (MyPreferenceType type: carPreferences) {
                adapter.add(new PreferenceSetting(null, type));
            }
        }

        if (driverPreferences.size() > 0) {
            adapter.add(new PreferenceSetting(getString(R.string.driver), null));

            for (MyPreferenceType type: driverPreferences) {
                adapter.add(new PreferenceSetting(null, type));
            }
        }

        adapter.notifyDataSetChanged();

        hideProgress();
    }

    /**
     * Sends the full list of active items, not only the changed ones, and skips header rows.
     */
    private void saveSelectedPreferences() {
        ArrayList<MyPreferenceType> active = new ArrayList<MyPreferenceType>();

        int index;
        for (index = 0; index < adapter.getCount(); ++index) {
            PreferenceSetting setting = adapter.getItem(index);

            if ((null != setting) && (null != setting.type)) {
                if (setting.type.active) {
                    active.add(setting.type);
                }
            }
        }

        ConnectionCallbacks connector = ((TerminalCallbacks )getActivity()).getConnection();
        if (null == connector) {
            // With no connection the save is dropped silently, and no saving message is shown.
            return;
        }
        connector.setPreferences(active);

        MyApplication.getInstance().showInfoRes(R.string.my_preferences_saving);
    }

    /**
     * Hides the list, empty text and save bar while the request is running, and starts the
     * spinner's rotation.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        saveBar.setVisibility(View.GONE);

        progressImage.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.progress_rotation));
    }

    private void updateVisibility() {
        // Headers are added only together with items, so a count above zero means at least one
        // preference is present.
        if (adapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            saveBar.setVisibility(hasEditablePreferences()? View.VISIBLE: View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        else {
            listView.setVisibility(View.GONE);
            saveBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
