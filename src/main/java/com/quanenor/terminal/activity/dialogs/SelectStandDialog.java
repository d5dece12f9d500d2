/*
 * Shows a list of stands read from a private SharedPreferences file whose keys are stand ids and
 * whose values are names. A tapped row reports its id to the listener. The leave button reports
 * 0xFFFF, and cancel closes without reporting. loadStands fills stands and the adapter's names in
 * the same order, so a list position indexes stands directly.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.LargeButtonAdapter;

import java.util.ArrayList;
import java.util.Map;

public class SelectStandDialog extends Dialog {
	final FragmentActivity activity;
	final Dialog dialog;
	ListView standList;
	Button cancelButton;
	Button leaveButton;
	
	/**
	 * Filled once by loadStands. Calling it again would append duplicates.
	 */
	final ArrayList<StandEntry> stands = new ArrayList<StandEntry>();
	
	/**
	 * Pairs a stand id parsed from a preference key with its stored name.
	 */
	private static class StandEntry{
		public int id = 0;
		public final String name;
		
		public StandEntry(int id, String name){
			this.id = id;
			this.name = name;
		}
	}
	
	StandListener listener = null;
	public void setListener(StandListener listener){
		this.listener = listener;
	}
	public interface StandListener{
		public void onStandSelected(int standId);
	}
	
	public SelectStandDialog(FragmentActivity activity){
		super(activity);
		this.activity = activity;
		this.dialog = this;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.dialog_select_stand);
		
        @SuppressWarnings("deprecation")
		WindowManager.LayoutParams params = getWindow().getAttributes();
    	params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		standList = (ListView) findViewById(R.id.dialog_select_stand_stands_listview);
		// Must run after standList is bound, because it sets the adapter on it.
		loadStands();
		standList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (listener != null) {
					// A position beyond stands maps to 0xFFFF, which is then suppressed. A row tap
					// therefore reports only real ids, and the dialog closes either way.
					int standId = (position < stands.size()) ? stands.get(position).id: 0xFFFF;
					if(standId!=0xFFFF)
						listener.onStandSelected(standId);
				}
				dialog.dismiss();

			}
		});
		
		cancelButton = (Button)findViewById(R.id.dialog_select_stand_cancel_btn);
		// Closes without calling the listener.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				return;
			}
		});
		leaveButton = (Button)findViewById(R.id.dialog_select_stand_leave_btn);
		leaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// 0xFFFF, which is 65535, is the value this dialog uses for leaving, and only
					// this button sends it to the listener.
					listener.onStandSelected(0XFFFF);
				}
				dialog.dismiss();
				return;
			}
		});
	}
	
	/**
	 * Each key must parse as an int, or parseInt throws NumberFormatException. Each value must be
	 * a String, or the cast throws ClassCastException. Rows follow the map's key iteration order,
	 * with no sorting.
	 */
	private void loadStands() {
		SharedPreferences prefs = activity.getSharedPreferences("SharedPreferences_StandIdToName", Context.MODE_PRIVATE);
		Map<String,?> standIdToName = prefs.getAll();
		for(String id: standIdToName.keySet()) {
			stands.add(new StandEntry(Integer.parseInt(id), (String) standIdToName.get(id)));
		}
		// Built from stands in the same order, so adapter positions line up with stands indices.
		ArrayList<String> standNames = new ArrayList<String>();
		for(StandEntry entry: stands){
			standNames.add(entry.name);
		}
		LargeButtonAdapter adapter = new LargeButtonAdapter(activity, standNames);
		standList.setAdapter(adapter);
	}
}
