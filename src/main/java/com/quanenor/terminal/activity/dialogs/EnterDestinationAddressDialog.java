/*
 * Runs a full-screen address picker where text typed in the field is fed to a
 * PlacesAutoCompleteAdapter filter whose results fill an ExpandedListView. A row is chosen through
 * a broadcast carrying a "position" extra, which AddressReceiver accepts only between onStart and
 * onStop. That choice, a preset address from the constructor, or the IME Done action with exactly
 * one row shown sets selectedAddress. Any later edit that no longer matches clears it. The right
 * button hands selectedAddress to the listener or prompts the user, and both bottom buttons hide
 * while the soft keyboard is open.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.PlacesAutoCompleteAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.geocoder.model.Address;
import com.quanenor.terminal.widget.ExpandedListView;

public class EnterDestinationAddressDialog extends Dialog {
	
	private FragmentActivity activity = null;
	private EnterDestinationAddressDialog dialog;
	/**
	 * Null means no confirmed choice, so the confirm button only shows a prompt. It is set by the
	 * broadcast, the Done action or the constructor, and cleared by a non-matching edit.
	 */
	private Address selectedAddress = null;
	private PlacesAutoCompleteAdapter addressAdapter;
	private EditText addressInput;
	private ExpandedListView listView;
	private AddressReceiver receiver = null;
	/**
	 * Ignores a missing extra, which defaults to -1, and any position outside the adapter's count.
	 * Exceptions from the lookup or the cast are swallowed, so a bad item leaves the selection
	 * unchanged.
	 */
	private class AddressReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(receiver==null)
				return;
			int position = intent.getIntExtra("position", -1);
			if(position<0)
				return;
			if(position >= listView.getAdapter().getCount())
				return;
			try {
				Address address = (Address)listView.getItemAtPosition(position);
				if(address!=null) {
					showAddress((Address)listView.getItemAtPosition(position));
				}
			}catch(Exception e) {}
		}
	}
	/**
	 * The field is assigned before setText because setText triggers afterTextChanged. That watcher
	 * then sees matching text and keeps the selection. Refiltering with the address text makes the
	 * list show the chosen entry. A null argument only clears the field.
	 */
	private void showAddress(Address selectedAddress){
		this.selectedAddress = selectedAddress;
		if(selectedAddress!=null){
			addressInput.setText(selectedAddress.toString());
			addressInput.setSelection(selectedAddress.toString().length());
			addressAdapter.getFilter().filter(selectedAddress.toString());
		}
	}
	
	private AddressSelectListener listener = null;
	public void setListener(AddressSelectListener listener){
		this.listener = listener;
	}
	/**
	 * onAddressSelected fires only with a non-null address, and onCancel fires from the left
	 * button.
	 */
	public interface AddressSelectListener {
		public void onAddressSelected(Address selectedAddress);
		public void onCancel();
	}
	
	/**
	 * The receiver is registered in onStart and unregistered in onStop, so callers may set their
	 * own dismiss listener.
	 */
	public EnterDestinationAddressDialog(FragmentActivity activity){
		super(activity);
		this.activity = activity;
		this.dialog = this;
		this.receiver = new AddressReceiver();
	}

	/**
	 * The preset address is shown and kept as the selection when onCreate calls showAddress.
	 */
	public EnterDestinationAddressDialog(FragmentActivity activity, Address selectedAddress){
		super(activity);
		this.activity = activity;
		this.receiver = new AddressReceiver();
		this.dialog = this;
		this.selectedAddress = selectedAddress;
	}	

	@Override
	protected void onStart() {
		super.onStart();
		// Registered as not exported, so only broadcasts from inside the app with this action
		// reach the receiver.
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.PLACES_AUTO_COMPLATE_ITEM_SELECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart. Unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay balanced.
		activity.unregisterReceiver(receiver);
	}
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_enter_destination_address);
		WindowManager.LayoutParams params = getWindow().getAttributes();
    	params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		final Button rightBottomBtn = (Button)findViewById(R.id.right_bottom_btn);
		rightBottomBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a selection the dialog stays open and shows an info prompt.
				if(selectedAddress != null){
					if(listener != null){
						listener.onAddressSelected(selectedAddress);
					}
					dialog.dismiss();
				}else {
					MyApplication.getInstance().showInfo(activity.getString(R.string.select_address_prompt));
				}
			}
		});
		final Button leftBottomBtn = (Button)findViewById(R.id.left_bottom_btn);
		leftBottomBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports and closes whether or not an address was selected.
				if(listener != null){
					listener.onCancel();
				}
				dialog.dismiss();
			}
		});
		View rootView = findViewById(R.id.root_view);
		final Button _rightBottomBtn = rightBottomBtn;
		final Button _leftBottomBtn = leftBottomBtn;
		final View _rootView = rootView;
		
		// Hides both bottom buttons while the soft keyboard takes screen space, so they are not
		// pushed up above it.
		_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
			    Rect r = new Rect();
			    _rootView.getWindowVisibleDisplayFrame(r);
			    int screenHeight = _rootView.getRootView().getHeight();

			    // r.bottom is the position above soft keypad or device button.
			    // if keypad is shown, the r.bottom is smaller than that before.
			    int keypadHeight = screenHeight - (r.bottom - r.top);

			    // A difference within 100 pixels either way counts as no keyboard. For example, a
			    // 1280 px root with a 780 px visible frame gives 500, so the buttons hide, while
			    // equal heights give 0, so they show.
			    if (keypadHeight <= 100 && keypadHeight >= -100) {
					_rightBottomBtn.setVisibility(View.VISIBLE);
					_leftBottomBtn.setVisibility(View.VISIBLE);
			    } else {
					_rightBottomBtn.setVisibility(View.GONE);
					_leftBottomBtn.setVisibility(View.GONE);
			    }				
			}
		});
		
		listView = (ExpandedListView)findViewById(R.id.dialog_enter_destination_expanded_lv);
		addressAdapter = new PlacesAutoCompleteAdapter((Context)activity, true);
		addressAdapter.setListView(listView);
		addressAdapter.setResultLimit(1);
		listView.setAdapter(addressAdapter);
		
		RelativeLayout listViewContainer = (RelativeLayout)findViewById(R.id.dialog_enter_destination_expanded_lv_parent);
		
		addressInput = (EditText)findViewById(R.id.dialog_enter_destination_address_et);
		addressInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Any edit that changes the text away from the selected address drops the selection,
			// and the user must pick again. Empty text still refilters, with an empty string.
			@Override
			public void afterTextChanged(Editable s) {
				if(selectedAddress != null && !selectedAddress.toString().equals(s.toString()))
					selectedAddress = null;
				if(s.length()>0)
					addressAdapter.getFilter().filter((CharSequence)s);
				else
					addressAdapter.getFilter().filter("");
			}
		});
		
		// On Done, a list with exactly one visible row selects that row. Returning false lets the
		// default Done handling continue.
		addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if(actionId== EditorInfo.IME_ACTION_DONE){
	            	if(listView.getChildCount()==1){
	            		selectedAddress = (Address)listView.getItemAtPosition(0);
	            	}
	                return false;
	            }
	            return false;
	        }
	    });
		// Shows the address from the constructor, if one was given, once the views exist.
		showAddress(selectedAddress);
	}
}
