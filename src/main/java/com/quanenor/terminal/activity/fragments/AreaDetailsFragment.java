/*
 * Shows the details of one taxi area: its zone labels with taxi and free counts, an occupancy
 * figure, and a list of the area's taxis. When the view is created it takes the saved zone id from
 * TaxiState, uses the cached area that contains it, or asks for the area through the host's
 * ConnectionCallbacks while a progress spinner and a 20-second timeout run. While resumed, a
 * broadcast receiver reacts to area selection and area-info changes, and a background task asks
 * for the area again every 10 seconds while TaxiState is locked. Taxi taps and context-menu items
 * open an info dialog, the messages screen or the map. The zone id is written back to TaxiState
 * when the view is destroyed, so the next view reopens the same area.
 */
package com.quanenor.terminal.activity.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.MapActivityTaxisInArea;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.dialogs.TaxiSearchDialog;
import com.quanenor.terminal.activity.others.TaxiAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.types.TaxiInfoType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.AreaLabels;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AreaDetailsFragment extends Fragment {

    /**
     * Captured in onCreate and used by onCreateView, so it is set before the receiver, adapter and
     * broadcaster are built from it.
     */
    private FragmentActivity hostActivity;

    /**
     * Non-null only between onResume and onPause; onReceive checks it so a delivery that arrives
     * after unregistering does nothing.
     */
    private AreaReceiver receiver = null;
    private TextView shareText;
    private TextView numberText;
    private ListView taxisList;
    private View mapButton;
    private View emptyView;
    private TaxiAdapter taxisAdapter;
    /**
     * Null while a request is pending or when no cached area contains areaId; the map button and
     * most of updateView depend on it.
     */
    private AreaInfoType area = null;
    /**
     * Zero means no area is selected: requests are skipped and AREA_INFO_CHANGED is ignored while
     * it stays zero.
     */
    private int areaId = 0;
    private TerminalBroadcaster actionHelper;
    /**
     * Bound to the looper of the thread that constructs the fragment; only timeoutTask is posted
     * to it.
     */
    private final Handler handler = new Handler();
    /**
     * Runs 20 seconds after requestArea unless showContent removes it first. It restores the
     * content view, then shows a dialog if attached, or an application-level error otherwise.
     */
    private final Runnable timeoutTask = new Runnable() {
        public void run() {
            showContent();
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                MessageDialog msgDialog = new MessageDialog(activity,
                        getString(R.string.error), getString(R.string.get_area_info_timeout));
                msgDialog.show();
            } else
                MyApplication.getInstance().showErrorRes(R.string.get_area_info_timeout);
        }
    };
    private View areaHeader;
    private View progressView;
    private ImageView progressIcon;

    /**
     * Registered twice in onResume, once per action, and removed by a single unregister in
     * onPause.
     */
    private class AreaReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();

            if (receiver == null)
                return;

            // The zone id from the extra replaces areaId; a missing extra gives 0, which clears
            // the selection and sends no request.
            if (intent.getAction().equals("com.quanenor.terminal.AREA_SELECTED")) {
                areaId = intent.getIntExtra("areaID", 0);
                if (areaId != 0)
                    requestArea(areaId);
            }
            if (intent.getAction().equals("com.quanenor.terminal.AREA_INFO_CHANGED")) {
                if (areaId != 0) {
                    // An area can group several zone ids, so the match is by membership and the
                    // first area found wins.
                    for (final AreaInfoType info : TaxiState.instance.getAreas()) {
                        if (info.zoneIds.contains(areaId)) {
                            area = info;
                            showContent();
                            handler.removeCallbacks(timeoutTask);
                            break;
                        }
                    }
                    // Runs even without a match; area then stays null from requestArea, so only
                    // the map button is updated and the spinner and timeout keep going.
                    updateView();
                }
            }
        }
    }

    private String areaName(final int areaNumber) {
        // 255 marks a position outside the map
        return areaNumber == 255
                ? hostActivity.getString(R.string.outside_the_map_short)
                : hostActivity.getString(R.string.area_short) + areaNumber;
    }

    /**
     * Returns the first cached area whose zone list contains the id, or null if none does.
     */
    private AreaInfoType findAreaContaining(final int zoneId) {
        for (final AreaInfoType info : TaxiState.instance.getAreas()) {
            if (info.zoneIds.contains(zoneId))
                return info;
        }
        return null;
    }

    /**
     * Reverses showProgress; the list or the empty text is chosen from the adapter's current
     * count, since updateView may not have refilled it yet.
     */
    private void showContent() {
        areaHeader.setVisibility(View.VISIBLE);
        handler.removeCallbacks(timeoutTask);
        progressView.setVisibility(View.GONE);
        updateEmptyState();
        progressIcon.clearAnimation();
    }

    /**
     * Clears area first so stale data is neither shown nor sent to the map. The spinner and
     * timeout start only when the host implements TerminalCallbacks and has connection callbacks;
     * otherwise nothing is requested and area stays null.
     */
    private void requestArea(final int areaId) {
        area = null;
        if (hostActivity instanceof TerminalCallbacks) {
            final ConnectionCallbacks connectionServiceCallbacks = ((TerminalCallbacks) hostActivity).getConnectionCallbacks();
            if (connectionServiceCallbacks != null) {
                showProgress();
                connectionServiceCallbacks.requestAreaInfo(areaId);
                // 20 * 1000 = 20000 ms.
                handler.postDelayed(timeoutTask, 20 * 1000);
            }
        }
    }

    /**
     * Hides both the list and the empty text so only the rotating icon shows.
     */
    private void showProgress() {
        areaHeader.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        taxisList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
    }

    /**
     * Refresh timer stuff
     */

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Runs on the scheduler's thread, not the main thread, and only sends the request when
     * TaxiState is locked, a zone is selected and the fragment is attached. Exceptions, including
     * a failed cast of the activity, are caught because a scheduleWithFixedDelay task that throws
     * is never run again.
     */
    private final Runnable refreshTask = new Runnable() {
        public void run() {
            if (TaxiState.instance.isLocked()) {
                final FragmentActivity activity = getActivity();
                if (areaId != 0)
                    if (activity != null)
                        try {
                            ConnectionCallbacks connectionServiceCallbacks = ((TerminalCallbacks) activity).getConnectionCallbacks();
                            if (connectionServiceCallbacks != null) {
                                connectionServiceCallbacks.requestAreaInfo(areaId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
            }
        }
    };

    /**
     * Set by startRefresh; not cleared by stopRefresh, so a second cancel is harmless.
     */
    private ScheduledFuture refreshFuture = null;

    private void startRefresh() {
        // First run 1 second after resume, then 10 seconds after each run finishes.
        refreshFuture = scheduler.scheduleWithFixedDelay(refreshTask, 1, 10, TimeUnit.SECONDS);
    }

    private void stopRefresh() {
        // cancel(true) interrupts a request that is in progress.
        if (refreshFuture != null)
            refreshFuture.cancel(true);
    }

    /**
     * Does nothing to the labels or list when area is null. For example, an area with 3 taxis and
     * 2 free gets its label followed by " (3/2)".
     */
    private void updateView() {
        if (area != null) {
            // Preference values are stored as strings, so flags are compared with "true".
            SharedPreferences sP = hostActivity.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0);
            String areas = "";
            for (int i = 0; i < area.zoneIds.size(); ++i) {
                areas += areaName(area.zoneIds.get(i));
                if (i < area.zoneIds.size() - 1)
                    areas += ", ";
            }
            areas += " (" + area.taxis.size() + "/" + area.freeCount + ")";

            if (sP.getString("ShowAreaNames", "false").equals("true")) {
                if (area.zoneIds.size() == 1) {
                    SharedPreferences sP2 = hostActivity.getSharedPreferences("SharedPreferences_AreaIdToName", 0);
                    String areaName = sP2.getString(Integer.toString(area.zoneIds.get(0)), null);
                    if (areaName != null)
                        areas += " " + areaName;
                }

            }

            String number;
            // Uses the single-zone label only when area names are used but not shown and the area
            // has exactly one zone; otherwise all zone labels are joined.
            if (TerminalSettings.isAreaNamesUsed()
                    && !TerminalSettings.isAreaNamesShown() && area.zoneIds.size() == 1) {
                number = AreaLabels.label(area.zoneIds.get(0));
            } else {
                number = AreaLabels.joinLabels(area.zoneIds);
            }
            number += " (" + area.taxis.size() + "/" + area.freeCount + ")";
            numberText.setText(number);

            // Shows occupied/total, e.g. 4 of 10 as "4/10", unless HideAreaStatistic is "true".
            if (!sP.getString("HideAreaStatistic", "false").equals("true")) {
                shareText.setVisibility(View.VISIBLE);
                final int occupied = area.occupiedCount;
                final int total = area.totalCount;
                String shared = occupied + "/" + total;
                shareText.setText(shared);
            } else {
                shareText.setVisibility(View.GONE);
            }

            // The adapter is rebuilt from scratch on each update, with the enabled flag set before
            // the taxis are added.
            taxisAdapter.clear();
            taxisAdapter.setAreaEnabled(area.enabled);
            for (final TaxiInfoType taxi : area.taxis)
                taxisAdapter.add(taxi);

            if (area.taxis.size() > 0) {
                emptyView.setVisibility(View.GONE);
                taxisList.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                taxisList.setVisibility(View.GONE);
            }
        }
        // The map button needs an area and hides for any area that contains zone 255, the
        // outside-the-map marker.
        mapButton.setVisibility((area != null && !area.zoneIds.contains(255))
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks list or empty text from the adapter's item count.
     */
    private void updateEmptyState() {
        if (taxisAdapter.getCount() > 0) {
            taxisList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            taxisList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The list may have been refilled by updateView while the menu was open, so an out-of-range
     * position is consumed without action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final FragmentActivity activity = getActivity();
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (taxisAdapter.getCount() <= info.position)
            return true;
        final TaxiInfoType taxi = taxisAdapter.getItem(info.position);
        switch (item.getItemId()) {
            case R.id.taxi_menu_info:
                // The taxi number, not the list entry, is passed, so the dialog shows data fetched
                // fresh from the server.
                new TaxiSearchDialog(activity, taxi.vehicle.number).show(); // it asks the server for the taxi's info and shows it
                break;
            case R.id.taxi_menu_send_message: {
                // The taxi number is stored in TaxiState via setPriceText before the broadcast and
                // the switch to the messages screen.
                TaxiState.instance.setPriceText(String.valueOf(taxi.vehicle.number));
                actionHelper.notifyNotificationMessageThreadIdSelected();
                ((TerminalCallbacks) hostActivity).showMessages();
                break;
            }
            case R.id.taxi_menu_show_on_map:
                // The map is only asked to show the taxi when the activity implements
                // TerminalCallbacks.
                if (activity instanceof TerminalCallbacks)
                    ((TerminalCallbacks) activity).showTaxiOnMap(taxi.vehicle.number, taxi.latitude, taxi.longitude, taxi.vehicle.group, false);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for later calls.
        hostActivity = getActivity();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the taxi list gets a menu; its header reads "T" plus the vehicle number, e.g.
        // "T42".
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.fragment_area_details_taxis) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final TaxiInfoType taxi = taxisAdapter.getItem(info.position);
            menu.setHeaderTitle("T" + taxi.vehicle.number);
            final MenuInflater inflater = hostActivity.getMenuInflater();
            inflater.inflate(R.menu.taxi_menu, menu);
            // Removing the info item here keeps it off the menu when taxi info is disabled in
            // preferences.
            if (!AppPreferences.isTaxiInfoEnabled())
                menu.removeItem(R.id.taxi_menu_info);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built before the header listener that uses it.
        actionHelper = new TerminalBroadcaster(hostActivity);
        final View view = inflater.inflate(R.layout.fragment_area_details, container, false);
        view.findViewById(R.id.fragment_area_details_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                actionHelper.notifyBackButtonPressed();
            }
        });
        areaHeader = view.findViewById(R.id.fragment_area_details_area_header);
        progressIcon = (ImageView) view.findViewById(R.id.fragment_area_details_progress_iv);
        progressView = view.findViewById(R.id.fragment_area_details_progress);
        shareText = view.findViewById(R.id.fragment_area_details_share);
        numberText = view.findViewById(R.id.fragment_area_details_number);
        taxisList = view.findViewById(R.id.fragment_area_details_taxis);
        // Long presses on the list call onCreateContextMenu.
        registerForContextMenu(taxisList);
        emptyView = view.findViewById(R.id.fragment_area_details_empty_list_tv);
        mapButton = view.findViewById(R.id.fragment_area_details_map);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (area != null) {
                    final Intent intent = new Intent(getActivity(), MapActivityTaxisInArea.class);
                    // Copies into ArrayLists, the types the map reads back.
                    intent.putExtra("areaId", new ArrayList<Integer>(area.zoneIds));
                    intent.putParcelableArrayListExtra("taxis", new ArrayList<TaxiInfoType>(area.taxis));
                    startActivity(intent);
                }
            }
        });

        // Created before updateView, which fills it.
        taxisAdapter = new TaxiAdapter(hostActivity);
        taxisList.setAdapter(taxisAdapter);
        taxisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Dialog searchDialog = (new TaxiSearchDialog(getActivity(),
                        taxisAdapter.getItem(position).vehicle.number));
                searchDialog.setCancelable(true);
                searchDialog.show();
            }
        });

        final TaxiState state = TaxiState.instance;
        // Restores the zone id that onDestroyView saved with setMaxOrders.
        areaId = state.getMaxOrders();
        area = findAreaContaining(state.getMaxOrders());
        // A request goes out only when no cached area holds the zone and a zone is actually
        // selected.
        if (area == null && areaId != 0)
            requestArea(areaId);

        // Fills the labels and list from a cached area before the view is returned; with a pending
        // request only the map button is hidden.
        updateView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        String message = "onDestroyView mAreaId = " + areaId;
        // Saves the current zone so the next onCreateView restores it.
        TaxiState.instance.setMaxOrders(areaId);
        // Stops a pending timeout from touching views that are gone.
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scheduler cannot be restarted after this, so refresh only works for the lifetime of
        // this fragment instance.
        scheduler.shutdownNow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes both registrations from onResume; receiver is nulled so late deliveries are
        // dropped.
        hostActivity.unregisterReceiver(receiver);
        receiver = null;
        // Stops the periodic requests while the fragment is not visible.
        stopRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new AreaReceiver();
        // Both actions are registered as not exported, so only broadcasts from this app reach the
        // receiver.
        ContextCompat.registerReceiver(hostActivity, receiver, new IntentFilter("com.quanenor.terminal.AREA_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(hostActivity, receiver, new IntentFilter("com.quanenor.terminal.AREA_INFO_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Refresh runs only between resume and pause, matching the receiver's lifetime.
        startRefresh();
    }

}
