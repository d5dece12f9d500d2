/*
 * Shows the tariff zones from TaxiState.instance in a grid, with an empty-list text and a spinning
 * progress icon as the other two states. onResume registers a receiver for AREAS_SUMMARY_CHANGED
 * and then picks a state. Disabled areas show the empty view, null zones show the spinner, and a
 * loaded list goes through refreshAreas. Each later broadcast runs refreshAreas again until
 * onPause unregisters the receiver. Tapping a cell opens AreaDetailsDialog with that item's count
 * when area details are enabled.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.dialogs.AreaDetailsDialog;
import com.quanenor.terminal.activity.others.AreaSummaryAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.ItemIdList;
import com.quanenor.terminal.util.TerminalSettings;

import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;

public class AreaSummaryFragment extends Fragment {

  /**
   * Captured once in onCreate; the adapter, the details dialog and the receiver registration in
   * onResume and onPause all use it.
   */
  private FragmentActivity activity;
  private AreaSummaryAdapter adapter;
  private View emptyView;
  private GridView areaGrid;
  private View progressView;
  protected ImageView progressIcon;
  /**
   * Non-null only between onResume and onPause; the receiver checks it so a broadcast delivered
   * after onPause cleared it is dropped.
   */
  private AreaSummaryReceiver receiver = null;

  /**
   * Rebuilds the grid from getTariffZones(). While the zones are still null it returns without
   * touching any view, so a spinner started by onResume keeps running until a later broadcast
   * brings a list. When areas are disabled it forces the empty state whatever the zones hold.
   */
  private void refreshAreas() {
    if (TerminalSettings.isAreasInTerminalDisabled()) {
      emptyView.setVisibility(View.VISIBLE);
      areaGrid.setVisibility(View.GONE);
      progressView.setVisibility(View.GONE);
      progressIcon.clearAnimation();
      return;
    }

    List<ItemIdList> items = TaxiState.instance.getTariffZones();

    if (items != null) {
      // Clearing first makes each refresh replace the previous contents rather than append to
      // them.
      adapter.clear();

      for (ItemIdList item : items) {
        adapter.add(item);
      }
      adapter.notifyDataSetChanged();
      // Example: three zones give a count of 3 and show the grid; an empty list gives 0 and shows
      // the empty text instead.
      if (adapter.getCount() == 0) {
        emptyView.setVisibility(View.VISIBLE);
        areaGrid.setVisibility(View.GONE);
      } else {
        emptyView.setVisibility(View.GONE);
        areaGrid.setVisibility(View.VISIBLE);
      }
      progressView.setVisibility(View.GONE);
      progressIcon.clearAnimation();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_area_summary_simple, container, false);

    areaGrid = (GridView) view.findViewById(R.id.fragment_area_summary_simple_areas);
    emptyView = view.findViewById(R.id.fragment_area_summary_simple_empty_list_tv);
    progressView = view.findViewById(R.id.fragment_area_summary_simple_progress);
    progressIcon = (ImageView) view.findViewById(R.id.fragment_area_summary_simple_progress_iv);

    adapter = new AreaSummaryAdapter(activity, new ArrayList<>());
    areaGrid.setAdapter(adapter);

    areaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped item's count goes to the dialog; with area details turned off the tap only
        // shows the queue_disabled error.
        if (TerminalSettings.isAreaDetailsShown()) {
          AreaDetailsDialog d = new AreaDetailsDialog(
              activity,
              adapter.getItem(position).count);
          d.show();
        } else {
          MyApplication.getInstance().showErrorRes(R.string.queue_disabled);
        }
      }
    });

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with the registration in onResume; nulling the field makes any late onReceive return
    // early.
    activity.unregisterReceiver(receiver);
    receiver = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    receiver = new AreaSummaryReceiver();
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from being delivered to this
    // receiver.
    ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.AREAS_SUMMARY_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

    if (TerminalSettings.isAreasInTerminalDisabled()) {
      emptyView.setVisibility(View.VISIBLE);
      areaGrid.setVisibility(View.GONE);
      progressView.setVisibility(View.GONE);
      progressIcon.clearAnimation();
    } else if (TaxiState.instance.getTariffZones() == null) {
      emptyView.setVisibility(View.GONE);
      areaGrid.setVisibility(View.GONE);
      progressView.setVisibility(View.VISIBLE);
      Animation an = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation);
      progressIcon.startAnimation(an);
    } else {
      refreshAreas();
    }
  }

  /**
   * Listens to AREAS_SUMMARY_CHANGED broadcasts and updates fragment's data.
   */
  private class AreaSummaryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent intent) {
      String string = "onReceive " + intent.getAction();

      // The field is null once onPause has run, so the broadcast is ignored.
      if (receiver == null) {
        return;
      }

      if (intent.getAction().equals("com.quanenor.terminal.AREAS_SUMMARY_CHANGED")) {
        refreshAreas();
      }

    }
  }
}
