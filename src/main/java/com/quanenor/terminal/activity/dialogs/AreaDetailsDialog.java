/*
 * Shows a full-screen dialog listing the taxis in one area. The request goes out through the host
 * activity's connection, and the reply comes back as an AREA_INFO_CHANGED broadcast. onCreate
 * builds the views, starts a spinning progress view, arms a 20-second timeout and sends the
 * request. The receiver then takes from TaxiState the first area whose zone list contains areaId,
 * stores it in areaInfo and calls updateView. Each broadcast also schedules a new request 10
 * seconds later, so the dialog keeps polling while it is shown. updateView fills the list or shows
 * an empty message, and it reports a still-null areaInfo as a timeout.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.TaxiAdapter;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.types.TaxiInfoType;
import com.quanenor.terminal.util.display.AreaLabels;
import com.quanenor.terminal.util.TerminalSettings;
import app.session.TaxiState;

public class AreaDetailsDialog extends Dialog {

    protected Button okButton;
    /**
     * Zone id the dialog is for; it is matched with contains() against each area's zoneIds, so an
     * area that groups several zones is found through any of them.
     */
    private final int areaId;
    private AreaInfoReceiver receiver = null;
    private androidx.fragment.app.FragmentActivity activity = null;
    /**
     * Latest area data; requestAreaInfo resets it to null, and updateView treats null as "no reply
     * arrived".
     */
    private AreaInfoType areaInfo = null;
    private TextView emptyView;
    private ListView taxiList;
    private ImageView progressIcon;
    private View progressView;
    private TextView titleView;
    private TextView shareView;
    /**
     * Runs both the timeout runnable and the periodic refresh runnable.
     */
    private final Handler handler = new Handler();
    private Runnable timeoutTask = null;
    /**
     * Pending 10-second re-request, kept so the receiver can replace it and onStop can remove it.
     */
    private Runnable refreshTask = null;
    private TaxiAdapter taxiAdapter;

    public AreaDetailsDialog(androidx.fragment.app.FragmentActivity activity, int areaId) {
        super(activity);
        this.activity = activity;
        this.receiver = new AreaInfoReceiver();
        this.areaId = areaId;
    }

    /**
     * Sends only when the activity implements TerminalCallbacks and has a connection; otherwise
     * nothing is sent, and the armed timeout later shows the timeout message.
     */
    private void requestAreaInfo(int areaId) {
        this.areaInfo = null;
        if (activity instanceof TerminalCallbacks) {
            ConnectionCallbacks connection = ((TerminalCallbacks) activity).getConnection();
            if (connection != null) {
                connection.requestAreaInfo(areaId);
            }
        }
    }

    /**
     * Sets the visibility of all three views (progress, list and empty text), as showLoading and
     * showList do, so exactly one of them is visible; clearAnimation stops the rotation started by
     * showLoading.
     */
    private void showEmpty(String message) {
        this.progressView.setVisibility(View.GONE);
        this.progressIcon.clearAnimation();

        this.taxiList.setVisibility(View.GONE);
        this.emptyView.setText(message);
        this.emptyView.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        this.progressView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.progress_rotation);
        this.progressIcon.startAnimation(animation);

        this.taxiList.setVisibility(View.GONE);
        this.emptyView.setVisibility(View.GONE);
    }

    private void showList() {
        this.progressView.setVisibility(View.GONE);
        this.progressIcon.clearAnimation();

        this.taxiList.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
    }

    // Shows the timeout message if no area info arrives in time
    private void scheduleTimeout() {
        // The timeout simply redraws: with areaInfo still null, updateView shows the timeout
        // message; if a reply already arrived, the view is drawn from it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        };

        this.timeoutTask = runnable;
        // 20000 ms, that is 20 seconds after the dialog is created.
        this.handler.postDelayed(runnable, 20000);
    }

    private void cancelTimeout() {
        this.handler.removeCallbacks(this.timeoutTask);
    }

    private void updateView() {
        // Stops a pending timeout so it cannot redraw over data that has already arrived.
        cancelTimeout();

        AreaInfoType info = this.areaInfo;
        if (info != null) {
            String areaName;
            SharedPreferences configBundle = this.activity.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

            // One zone label is used only when area names are in use but not shown and the area
            // has exactly one zone, e.g. zoneIds [5] gives label(5); otherwise the labels are
            // joined with a limit of 2.
            if (TerminalSettings.isAreaNamesUsed() && !TerminalSettings.isAreaNamesShown() && (info.zoneIds.size() == 1)) {
                areaName = AreaLabels.label(info.zoneIds.get(0));
            } else {
                areaName = AreaLabels.joinLabelsLimited(info.zoneIds, 2);
            }
            // Appends the taxi count and freeCount, e.g. 3 taxis and freeCount 5 give "… (3/5)".
            areaName += " (" + info.taxis.size() + "/" + info.freeCount + ")";

            this.titleView.setText(areaName);
            // The setting is stored as a string: only the exact value "true" hides the statistic,
            // and a missing key defaults to "false", so it is shown, e.g. "7/12" for 7 occupied of
            // 12.
            if (!configBundle.getString("HideAreaStatistic", "false").equals("true")) {
                this.shareView.setVisibility(View.VISIBLE);
                this.shareView.setText(info.occupiedCount + "/"
                        + info.totalCount);
            } else {
                this.shareView.setVisibility(View.GONE);
            }
            // Clears before re-adding so repeated broadcasts do not pile up duplicate rows.
            this.taxiAdapter.clear();

            this.taxiAdapter.setUseAlternateTime(info.enabled);

            for (TaxiInfoType taxiInfo : info.taxis) {
                this.taxiAdapter.add(taxiInfo);
            }

            // An area with no taxis gets its own "no taxi" message, which differs from the timeout
            // message shown when areaInfo is null.
            if (info.taxis.size() > 0) {
                showList();
            } else {
                showEmpty(this.activity.getString(R.string.fragment_area_details_no_taxi));
            }
        } else {
            showEmpty(this.activity.getString(R.string.get_area_info_timeout));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; Android rejects it once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.dialog_area_details);

        // Window attributes are changed after setContentView to stretch the dialog to the full
        // screen.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        this.progressIcon = (ImageView) this.findViewById(R.id.dialog_area_details_progress_iv);
        this.progressView = this.findViewById(R.id.dialog_area_details_progress);
        this.shareView = (TextView) this.findViewById(R.id.dialog_area_details_share);
        this.titleView = (TextView) this.findViewById(R.id.dialog_area_details_number);
        this.titleView.setText(R.string.area_details);

        taxiList = (ListView) this.findViewById(R.id.dialog_area_details_taxis);
        emptyView = (TextView) this.findViewById(R.id.dialog_area_details_empty_list_tv);

        this.okButton = (Button) this.findViewById(R.id.dialog_area_details_ok_btn);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AreaDetailsDialog.this.dismiss();
            }
        });

        this.taxiAdapter = new TaxiAdapter(activity, false);
        this.taxiList.setAdapter(this.taxiAdapter);

        IntentFilter intentFilter = new IntentFilter("com.quanenor.terminal.AREA_INFO_CHANGED");
        // Registered as not exported, so only broadcasts from this app reach it; onStop
        // unregisters it.
        ContextCompat.registerReceiver(this.activity, this.receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //  запрос по зонам и настройка to-ов
        this.showLoading();
        // The timeout is armed before the request, so the reply's updateView always finds it to
        // cancel.
        this.scheduleTimeout();
        this.requestAreaInfo(this.areaId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the receiver and drops the pending re-request, so no further requests are
        // sent after the dialog stops.
        this.activity.unregisterReceiver(receiver);

        Runnable runnable = this.refreshTask;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
            this.refreshTask = null;
        }
    }

    private class AreaInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String TAG = "onReceive ";
            String intentAction = intent.getAction();
            String logMessage = TAG + intentAction;

            if (receiver == null) {
                return;
            }

            if (intentAction.equals("com.quanenor.terminal.AREA_INFO_CHANGED")) {
                // The first area containing areaId wins; if none matches, areaInfo stays null from
                // the last request and updateView shows the timeout message.
                for (AreaInfoType info : TaxiState.instance.getAreas()) {
                    if (info.zoneIds.contains(areaId)) {
                        areaInfo = info;
                        break;
                    }
                }

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        requestAreaInfo(areaId);
                    }
                };

                // Removes any earlier pending refresh, so at most one re-request is queued however
                // many broadcasts arrive.
                if (refreshTask != null) {
                    handler.removeCallbacks(refreshTask);
                }
                refreshTask = runnable;

                handler.postDelayed(runnable, 10000);
                updateView();
            }
        }
    }
}
