/*
 * Shows the home screen as a tab bar of child fragments, plus an optional side frame, and picks
 * which child fragments appear from the integer status returned by TaxiState.getTaxiStatus() and
 * from TerminalSettings flags. onResume registers one receiver for several app-internal broadcasts
 * and builds the tabs, and onPause unregisters it, clears the busy flag and removes the tab
 * fragments. rebuildTabs removes the previous fragments, adds StateFrag, builds the ordered tag
 * list for the status, commits at once and then picks the first selected tab through
 * setCurrentFragment. The methods share three fields: the tabs list, pendingTag (the side-frame
 * tag) and currentTag (the selected tab).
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.ActionCallback;
import com.quanenor.terminal.activity.others.TabBar;
import com.quanenor.terminal.util.TerminalSettings;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
	private View root;
	private TabBar tabBar;
	/**
	 * Despite its field name, this broadcaster is used here only to send the stock-indicator
	 * notification when the stock list tab becomes current.
	 */
	private TerminalBroadcaster loadingDialog;
	private ActionCallback orderFlowButton;
	private View centerDivider;
	private View singleFrame;
	private TextView singleFrameHeader;

	/**
	 * Non-null only between onResume and onPause; onReceive returns early when it is null.
	 */
	private TerminalStateReceiver receiver = null;
	/**
	 * Ordered tags currently in the tab bar; a tag's index equals its TabBar item position, which
	 * is why setCurrentFragment uses indexOf.
	 */
	private final List<String> tabs = new ArrayList<String>();
	/**
	 * pendingTag holds the fragment put in the single frame so saveCurrentTab removes it along
	 * with the tabs; it becomes null after each save. currentTag starts empty, so
	 * isStockListCurrent is false until a tab is chosen.
	 */
	private String pendingTag = "", currentTag = "";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new TerminalBroadcaster(getActivity());
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
		tabBar = (TabBar) root.findViewById(R.id.fragment_home_tab_bar1);
		centerDivider = root.findViewById(R.id.fragment_home_center_divider);
		singleFrame = root.findViewById(R.id.fragment_home_single_frame);
		singleFrameHeader = (TextView) root.findViewById(R.id.fragment_home_single_frame_header);
		orderFlowButton = (ActionCallback) root.findViewById(R.id.fragment_home_order_flow_button);

		return root;
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause(){
    	super.onPause();
        // One receiver object was registered under seven filters, and a single unregister call
        // removes all of them.
        getActivity().unregisterReceiver(receiver);
        receiver = null;
        // The busy flag follows the stock list being current, so it is cleared while the screen is
        // not shown.
        TaxiState.instance.setBusy(false);
        
        // Removes the tab and single-frame fragments; onResume re-adds them through rebuildTabs.
        saveCurrentTab();
    }

    @Override
    public void onResume(){
    	super.onResume();
        receiver = new TerminalStateReceiver();
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.SET_CURRENT_FRAGMENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.AREA_ID_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.VIEW_PAGER_CENTER_CURRENT_FRAGMENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_RESERVATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.ORDER_FLOW_CURRENT_STEP"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED"), ContextCompat.RECEIVER_NOT_EXPORTED);

		// Rebuilds from the live status and then calls onDismiss on the order flow button, as is
		// also done on each state-change broadcast.
		rebuildTabs(TaxiState.instance.getTaxiStatus());
        orderFlowButton.onDismiss();
    }

	// Shows the given fragment in the single frame when clearViews is set, otherwise hides the frame
	private void showSingleFrame(String tag, boolean clearViews)
	{
		// A layout without a single frame, a null tag or a false clearViews always hides the
		// frame; status 7 uses this by passing (null, false).
		if (!clearViews || singleFrame == null || tag == null) {
			hideSingleFrame();
			return;
		}

		Fragment fragment = FragmentHelper.createFragment(tag);
		// A tag that FragmentHelper cannot build hides the frame instead of showing it empty.
		if (fragment == null) {
			hideSingleFrame();
		} else {
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			trans.replace(R.id.fragment_home_single_frame_frame, fragment, tag);
			trans.commit();
			singleFrameHeader.setText(TabBar.getTabTitle(getActivity(), tag));
			// Only MyOrderSimpleFrag gets colour c for the header; every other tag gets colour d.
			if(tag.equals("MyOrderSimpleFrag")) {
				singleFrameHeader.setBackgroundResource(R.color.c);
			} else {
				singleFrameHeader.setBackgroundResource(R.color.d);
			}
			showSingleFrameViews();
		}
	}

	private void hideSingleFrame()
	{
		if (singleFrame != null) {
			singleFrame.setVisibility(View.GONE);
		}

		if (centerDivider != null) {
			centerDivider.setVisibility(View.GONE);
		}
	}

	private boolean isStockListCurrent()
	{
		return currentTag.equals("StockListSimpleFrag");
	}

	private void saveCurrentTab()
	{
    	// All removals go into one transaction. pendingTag is appended to tabs so the single-frame
    	// fragment is removed with them, and then both are reset so a second call removes nothing
    	// twice.
    	FragmentTransaction trans = getChildFragmentManager().beginTransaction();
    	if (pendingTag != null && !pendingTag.equals(""))
    		tabs.add(pendingTag);
    	FragmentHelper.removeFragments(getChildFragmentManager(), trans, tabs);
        tabs.clear();
        pendingTag = null;
        trans.commit();		
	}

	private void setCurrentFragment(String tag) {
		String str = "setCurrentFragment: " + tag;
		// Only a tag present in tabs is shown and selected. An unknown tag, including the
		// single-frame tag, leaves currentTag as it was, but the busy flag below is still
		// recomputed from it.
		int i = tabs.indexOf(tag);
		
		if (i > -1) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			FragmentHelper.addFragment(fm, trans, R.id.fragment_home_viewanimator1_frame, tag);
			trans.commit();
			tabBar.setCurrentItem(i);
			currentTag = tag;
		}
		
        // Busy is true only while the stock list is current; entering it also clears the
        // registered flag and broadcasts the indicator change.
        boolean isStocklistCurrent = isStockListCurrent();
		TaxiState.instance.setBusy(isStocklistCurrent);    
		if (isStocklistCurrent) {
			TaxiState.instance.setRegistered(false);
	        loadingDialog.notifyNewOrdersOnStockIndicatorStateChanged();
        }
    }

    private void showSingleFrameViews()
	{
		if (singleFrame != null) {
			singleFrame.setVisibility(View.VISIBLE);
		}

		if (centerDivider != null) {
			centerDivider.setVisibility(View.VISIBLE);
		}
	}

	private void rebuildTabs(int taxiStatus) {
		List<String> tabNames = new ArrayList<String>();
		// Removes the previous tab and single-frame fragments before the new set is built.
		saveCurrentTab();
		tabs.clear();
		
    	FragmentManager fm = getChildFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();

		// The tab bar is hidden for status 0 and whenever tracking is on.
		if(taxiStatus != 0 && !TaxiState.instance.isTracking())
			tabBar.setVisibility(View.VISIBLE);	
		else
			tabBar.setVisibility(View.GONE);	
			
		// Statuses 1, 2 and 6 build the same tabs, and 3 and 4 differ only in the divider. No case
		// exists for 5 or for values above 7, so no StateFrag is added and tabs stay empty.
		// Example: status 3, no single frame, one open order, both settings enabled gives
		// [MyOrder, MyReservation, AreaSummary, StockList, AreaDetails].
		switch(taxiStatus){
			case 0:
				FragmentHelper.addFragment(getChildFragmentManager(), trans, R.id.fragment_home_state_fragment_frame, "StateFrag");	
				tabNames.clear();
				tabNames.add("StartFrag");

				hideSingleFrame();
				break;
			case 1:
				FragmentHelper.addFragment(getChildFragmentManager(), trans, R.id.fragment_home_state_fragment_frame, "StateFrag");    		    	
			    tabNames.clear();
			    
				// With a single frame, the area summary goes there whatever the areas setting, and
				// it is left out of the tabs.
				if (singleFrame != null) {
					showSingleFrame("AreaSummarySimpleFrag", true);
					pendingTag = "AreaSummarySimpleFrag";
				} else if (!TerminalSettings.isAreasInTerminalDisabled()) {
					tabNames.add("AreaSummarySimpleFrag");
				}
				if (!TerminalSettings.isStockInTerminalDisabled()) {
					tabNames.add("StockListSimpleFrag");
				}
				tabNames.add("AreaDetailsSimpleFrag");
				break;    		    	    	
			case 2:
				FragmentHelper.addFragment(getChildFragmentManager(), trans, R.id.fragment_home_state_fragment_frame, "StateFrag");
			    tabNames.clear();

				if (singleFrame != null) {
					showSingleFrame("AreaSummarySimpleFrag", true);
					pendingTag = "AreaSummarySimpleFrag";
				} else if (!TerminalSettings.isAreasInTerminalDisabled()) {
					tabNames.add("AreaSummarySimpleFrag");
				}
				if (!TerminalSettings.isStockInTerminalDisabled()) {
					tabNames.add("StockListSimpleFrag");
				}
				tabNames.add("AreaDetailsSimpleFrag");
				break;
			case 3:
				FragmentHelper.addFragment(getChildFragmentManager(), trans, R.id.fragment_home_state_fragment_frame, "StateFrag");
			    tabNames.clear();
				if (singleFrame != null) {
					showSingleFrame("MyOrderSimpleFrag", true);
					pendingTag = "MyOrderSimpleFrag";
				} else {
					tabNames.add("MyOrderSimpleFrag");
				}
				// The reservation tab exists only while open orders exist;
				// ORDER_RESERVATION_CHANGED triggers a rebuild so it can appear or vanish.
				if (!TaxiState.instance.getOpenOrders().isEmpty()) {
					tabNames.add("MyReservationSimpleFrag");
				}
				if (!TerminalSettings.isAreasInTerminalDisabled()) {
					tabNames.add("AreaSummarySimpleFrag");
				}
				if (!TerminalSettings.isStockInTerminalDisabled()) {
					tabNames.add("StockListSimpleFrag");
				}
				tabNames.add("AreaDetailsSimpleFrag");
				break;
			case 4: 
				FragmentHelper.addFragment(getChildFragmentManager(), trans, R.id.fragment_home_state_fragment_frame, "StateFrag");
			    tabNames.clear();

				if (singleFrame != null) {
					showSingleFrame("MyOrderSimpleFrag", true);
					pendingTag = "MyOrderSimpleFrag";
				} else {
					tabNames.add("MyOrderSimpleFrag");
				}
				if (!TaxiState.instance.getOpenOrders().isEmpty()) {
					tabNames.add("MyReservationSimpleFrag");
				}
				if (!TerminalSettings.isAreasInTerminalDisabled()) {
					tabNames.add("AreaSummarySimpleFrag");
				}
				if (!TerminalSettings.isStockInTerminalDisabled()) {
					tabNames.add("StockListSimpleFrag");
				}
				tabNames.add("AreaDetailsSimpleFrag");
				if (centerDivider != null) {
					centerDivider.setVisibility(View.VISIBLE);
				}
				break;				
			case 6:
				FragmentHelper.addFragment(getChildFragmentManager(), trans, R.id.fragment_home_state_fragment_frame, "StateFrag");   		    	
			    tabNames.clear();
			    
				if (singleFrame != null) {
					showSingleFrame("AreaSummarySimpleFrag", true);
					pendingTag = "AreaSummarySimpleFrag";
				} else if (!TerminalSettings.isAreasInTerminalDisabled()) {
					tabNames.add("AreaSummarySimpleFrag");
				}
				if (!TerminalSettings.isStockInTerminalDisabled()) {
					tabNames.add("StockListSimpleFrag");
				}
				tabNames.add("AreaDetailsSimpleFrag");
				break;
			case 7:
				FragmentHelper.addFragment(getChildFragmentManager(), trans, R.id.fragment_home_state_fragment_frame, "StateFrag");
			    tabNames.clear();

				showSingleFrame(null, false);
				if (!TerminalSettings.isStockInTerminalDisabled()) {
					tabNames.add("StockListSimpleFrag");
				}
				tabNames.add("AreaDetailsSimpleFrag");
				break;
		}
		trans.commit();
		// Runs the commit synchronously, so removals and StateFrag are applied before
		// setCurrentFragment opens its own transaction.
		fm.executePendingTransactions();

		tabs.addAll(tabNames);
		tabBar.setItems(tabs);
		
		// Selection order: the stock tab if present and its setting is on, then the area summary
		// under the same rule, else index 0. When the area summary sits in the single frame,
		// areasPosition is -1. Example: [AreaSummary, StockList, AreaDetails] with the stock
		// setting on selects index 1.
		int stockPosition = tabs.indexOf("StockListSimpleFrag");
		int areasPosition = tabs.indexOf("AreaSummarySimpleFrag");	

		if ( stockPosition > -1 && TerminalSettings.isStockTabOpenedInAdvancedTerminal()) {
			tabBar.setCurrentItem(stockPosition);
			setCurrentFragment("StockListSimpleFrag");
		} else if ( areasPosition > -1 && TerminalSettings.isAreaTabOpenedInAdvancedTerminal()) {
			tabBar.setCurrentItem(areasPosition);
			setCurrentFragment("AreaSummarySimpleFrag");
		} else if (tabs.size() > 0) {
			tabBar.setCurrentItem(0);
			setCurrentFragment(tabs.get(0));
		}
	}
	

	private class TerminalStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String str = "onReceive " + intent.getAction();
			
			if (receiver == null)
				return;

			// An intent carries one action, so at most one of these branches runs. The rebuilt
			// status comes from the "state" extra rather than from TaxiState.
			if(intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
				int oldState = intent.getExtras().getInt("state");
				rebuildTabs(oldState);
				orderFlowButton.onDismiss();
			}

			// An area change rebuilds only when destinationAreaIdChange is true; a missing extra
			// counts as false.
			if (intent.getAction().equals("com.quanenor.terminal.AREA_ID_CHANGED")
					&& intent.getBooleanExtra("destinationAreaIdChange", false)) {
				rebuildTabs(TaxiState.instance.getTaxiStatus());
			}

			if(intent.getAction().equals("com.quanenor.terminal.SET_CURRENT_FRAGMENT")) {
		        // The tag comes from the broadcast and is ignored by setCurrentFragment unless it
		        // is in tabs.
		        setCurrentFragment(intent.getExtras().getString("tag"));
			}

			if(intent.getAction().equals("com.quanenor.terminal.ORDER_RESERVATION_CHANGED")) {
				rebuildTabs(TaxiState.instance.getTaxiStatus());				
			}

			if(intent.getAction().equals("com.quanenor.ORDER_FLOW_CURRENT_STEP"))
				orderFlowButton.onDismiss();

			if(intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED"))
				orderFlowButton.onConfirm();
		}
	}	
}
