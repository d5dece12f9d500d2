/*
 * Displays work statistics: total and busy time and total and busy distance, all read from the
 * SharedPreferences_Statistics preferences, plus this month's order count from OrderDao. The
 * constructor opens the DAO and registers a dismiss listener that flushes it, so the store stays
 * open while the dialog lives. onCreate then builds a full-screen window and fills the five text
 * views once from those sources.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.database.OrderDao;
import com.quanenor.terminal.util.DateUtils;

import java.util.Locale;

/**
 * Dialog showing you a summary of your job.
 */
public class StatisticsDialog extends Dialog {

    private final OrderDao statisticsStore;
    private final FragmentActivity host;
    private final StatisticsDialog self = this;

    private TextView timeText;
    private TextView distanceText;
    private TextView busyDistanceText;
    private TextView busyTimeText;
    private TextView orderNumberText;

    public StatisticsDialog(FragmentActivity host) {
        super(host);
        this.host = host;

        // Opened before onCreate, which reads countThisMonth from it.
        this.statisticsStore = new OrderDao(host);
        this.statisticsStore.open();

        this.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on the close button and also after a cancel, since Dialog.cancel ends in a
                // dismiss.
                StatisticsDialog.this.statisticsStore.flush();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_statistics);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        // Button listeners.
        Button okButton = (Button) findViewById(R.id.dialog_statistics_close_btn);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        // Text fields.
        timeText = (TextView) findViewById(R.id.dialog_statistics_time);
        distanceText = (TextView) findViewById(R.id.dialog_statistics_distance);
        busyTimeText = (TextView) findViewById(R.id.dialog_statistics_time_busy);
        busyDistanceText = (TextView) findViewById(R.id.dialog_statistics_distance_busy);
        orderNumberText = (TextView) findViewById(R.id.dialog_statistics_order_number);
        // Missing keys fall back to zero, so with no stored data the durations are formatted from
        // 0 and both distances read 0.00 km.
        SharedPreferences settings = this.host.getSharedPreferences("SharedPreferences_Statistics",
                FragmentActivity.MODE_PRIVATE);
        // Stored time values go to DateUtils.formatDuration unchanged.
        timeText.setText(DateUtils.formatDuration(this.host,
                settings.getLong("pref_key_statistics_time", 0L)));
        // Distance is stored in kilometres (StatisticsReceiver), so 12.345 becomes "12.35 km".
        // Locale.US keeps a dot separator whatever the device locale.
        distanceText.setText(String.format(Locale.US, "%.2f",
                settings.getFloat("pref_key_statistics_distance", 0f)) + " km");
        busyTimeText.setText(DateUtils.formatDuration(this.host,
                settings.getLong("pref_key_statistics_time_busy", 0L)));
        busyDistanceText.setText(String.format(Locale.US, "%.2f",
                settings.getFloat("pref_key_statistics_distance_busy", 0f)) + " km");
        // Counted from the order store, not from the preferences used above.
        orderNumberText.setText(String.valueOf(this.statisticsStore.countThisMonth()));
    }
}
