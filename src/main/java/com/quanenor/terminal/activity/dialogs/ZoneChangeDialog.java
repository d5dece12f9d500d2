/*
 * Shows a zone-change notice with a ten-second countdown: pressing OK reports onConfirm, and
 * reaching zero reports onTimeout, each followed by dismissal. The countdown runs on a
 * java.util.Timer whose ticks are posted to the activity's UI thread. The timer field doubles as
 * the running flag and is set to null whenever the timer is cancelled.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;

import java.util.Timer;
import java.util.TimerTask;

public class ZoneChangeDialog extends Dialog {
	TextView timerView;
	final FragmentActivity activity;
	final Dialog dialog;
	/**
	 * Drops by one each tick from 10; the timeout fires at 0.
	 */
	int secondsLeft = 10;
	/**
	 * 1 selects the first-zone text; any other value selects the second.
	 */
	int zone = 1;
	Timer timer = null;
	
	public interface ZoneChangeListener	{
		public void onConfirm();
		public void onTimeout();
	}
	
	private ZoneChangeListener listener;

	public void setListener(ZoneChangeListener listener) {
		this.listener = listener;
	}

	public ZoneChangeDialog(FragmentActivity activity, int zone) {
		super(activity);
		this.activity = activity;
		this.dialog = this;
		this.zone = zone;
	}

	/** Called when the dialog is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_taximeter_zone_change);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		TextView content = (TextView)findViewById(R.id.dialog_taximeter_zone_change_content_tv);
		content.setText(this.zone == 1 ? R.string.zone_first : R.string.zone_second);
		Button zoneChangeOkBtn = (Button)findViewById(R.id.dialog_taximeter_zone_change_ok_btn);
		zoneChangeOkBtn.setOnClickListener(
			new android.view.View.OnClickListener() {

				@Override
  	  				public void onClick(View v) {
					// Cancelling first stops a queued tick from also firing onTimeout after the
					// confirmation.
					if (timer!=null)	{
						timer.cancel();
						timer = null;
					}
					
					if (listener!=null)	{
						listener.onConfirm();
					}
					dialog.dismiss();
				}
			}
		);
		timerView = (TextView)findViewById(R.id.dialog_taximeter_zone_change_timer_tv);
		timerView.setText(Integer.toString(secondsLeft));

		// The first tick comes one second after onCreate, then one every second, so the timeout
		// lands about ten seconds in.
		timer = new Timer();
		timer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					activity.runOnUiThread(
						new Runnable() {

							@Override
							public void run() {
								// A cancelled timer may still have a tick queued here.
								if (timer==null)	{
									return;
								}
								secondsLeft--;
								timerView.setText(Integer.toString(secondsLeft));
								if (secondsLeft==0)	{
									timer.cancel();
									timer = null;

									// onTimeout and dismiss run on the UI thread.
									if (listener!=null)	{
										listener.onTimeout();
									}
									dialog.dismiss();
								}
							}
							
						}
					);
						
				}
			}, 1000, 1000
		);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Any dismissal, including one from outside, stops the countdown here, so onTimeout is not
		// reported afterwards.
		if (timer!=null)	{
			timer.cancel();
			timer = null;
		}
	}
}
