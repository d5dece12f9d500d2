/*
 * Shows the list of blocked taxis delivered by broadcast. On resume it registers a receiver and
 * polls every second until the host activity has a service; once it does, it dismisses the
 * service's wait indicator and shows the progress view. A BLOCKED_TAXI_LIST_RECEIVED broadcast
 * then refills the adapter and hides the progress view, while BACK_BUTTON_PRESSED navigates back.
 * Polling and the receiver both stop in onPause.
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
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.BlockedTaxiAdapter;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.BlockedTaxiType;

import app.broadcast.TerminalBroadcaster;

import java.util.ArrayList;
import java.util.List;

public class BlockedTaxiListFragment extends Fragment {

    private TerminalBroadcaster header;
    /**
     * Captured in onCreate and used afterwards for the broadcaster, the adapter and receiver
     * registration, so those steps need onCreate to have run while attached to an activity.
     */
    private FragmentActivity activity;
    private BlockedTaxiAdapter adapter;
    private ListView blockedTaxiListView;
    private BlockedTaxiReceiver receiver = null;
    private final List<BlockedTaxiType> blockedTaxis = new ArrayList<>();
    private ImageView progressImage;
    private View progressView;
    private View emptyView;
    private final Handler handler = new Handler();
    // Retries every second until the service is available, then requests the list
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends only once a service exists. Until then the runnable reposts itself a
            // second later and keeps polling until onPause removes it.
            ConnectionCallbacks service = ((TerminalCallbacks) getActivity()).getService();
            if (service != null) {
                service.hideWait();
                showProgress();
            } else
                handler.postDelayed(this, 1000);
        }
    };

    /**
     * Posts the first poll at once instead of after a delay, so a service that is already
     * available is handled immediately.
     */
    private void waitForService() {

        handler.post(pollRunnable);
    }

    private void hideProgress() {

        progressView.setVisibility(View.GONE);
        updateListVisibility();
        progressImage.clearAnimation();
    }

    /**
     * The adapter is cleared first, so a failed response leaves an empty list and shows the empty
     * text. On success each received taxi is added in order, and hideProgress runs in both cases.
     */
    private void showBlockedTaxis(boolean succeed, ArrayList<BlockedTaxiType> taxis) {

        adapter.clear();

        if (succeed) {
            for (BlockedTaxiType blockedTaxi : taxis)
                adapter.add(blockedTaxi);

            adapter.notifyDataSetChanged();
        }

        hideProgress();
    }

    private void showProgress() {

        progressView.setVisibility(View.VISIBLE);
        blockedTaxiListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
    }

    /**
     * Decides from the adapter's count, not from the blockedTaxis field, so it reflects what the
     * adapter holds after showBlockedTaxis.
     */
    private void updateListVisibility() {

        if (adapter.getCount() > 0) {
            blockedTaxiListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            blockedTaxiListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        header = new TerminalBroadcaster(activity);
        View fragmentRootView = inflater.inflate(R.layout.fragment_blocked_taxi_list, container, false);

        fragmentRootView.findViewById(R.id.fragment_blockade_taxi_list_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                header.notifyBackButtonPressed();
            }
        });

        blockedTaxiListView = (ListView) fragmentRootView.findViewById(R.id.fragment_blockade_taxi_list_lv);
        emptyView = fragmentRootView.findViewById(R.id.fragment_blockade_taxi_list_empty);
        progressImage = (ImageView) fragmentRootView.findViewById(R.id.fragment_blockade_taxi_list_progress_iv);
        progressView = fragmentRootView.findViewById(R.id.fragment_blockade_taxi_list_progress);

        // The adapter is built over blockedTaxis; later changes go through adapter.clear and
        // adapter.add.
        adapter = new BlockedTaxiAdapter(activity, blockedTaxis);
        blockedTaxiListView.setAdapter(adapter);

        return fragmentRootView;
    }

    /**
     * Removes any pending poll before unregistering, so no poll runs while paused; onResume starts
     * a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(pollRunnable);

        activity.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new BlockedTaxiReceiver();

        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.BLOCKED_TAXI_LIST_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        waitForService();
    }

    private class BlockedTaxiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignores deliveries after onPause has cleared the field.
            if (receiver == null)
                return;

            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED"))
                ((TerminalCallbacks) getActivity()).navigateBack();
            else if (intent.getAction().equals("com.quanenor.terminal.BLOCKED_TAXI_LIST_RECEIVED")) {
                // succeed defaults to false when the extra is missing, which leaves the list
                // empty.
                boolean succeed = intent.getBooleanExtra("succeed", false);
                ArrayList<BlockedTaxiType> taxis = intent.getParcelableArrayListExtra("blockedTaxiList");
                showBlockedTaxis(succeed, taxis);
            }
        }
    }
}
