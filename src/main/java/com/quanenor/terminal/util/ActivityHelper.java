/*
 * Static helpers for an activity's window. One pins the requested screen orientation to the
 * current display rotation, choosing between two rotation-to-orientation tables by the login state
 * held in TaxiState, or releases the pin. The other hides the soft keyboard for whichever view has
 * focus. Neither keeps state between calls.
 */
package com.quanenor.terminal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.IBinder;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import app.session.TaxiState;

public class ActivityHelper {
	
	/**
	 * Returns without doing anything on FROYO or older, or when the activity is null. When locked,
	 * it reads the default display's rotation and uses the inverse table if the rotation is 0 or
	 * 180 and nobody is logged in, or 90 or 270 and someone is logged in; otherwise it uses the
	 * direct table. Example: rotation 90 while logged in requests REVERSE_PORTRAIT, and rotation
	 * 90 while logged out requests LANDSCAPE.
	 */
	public static void setOrientationLock(Activity activity, boolean locked)
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO || activity == null) return;

		if (locked)
		{
			int deviceOrientation = ((WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			boolean isReversePortrait = (deviceOrientation ==  Surface.ROTATION_0 || deviceOrientation == Surface.ROTATION_180) && !TaxiState.instance.isLoggedIn();
			boolean isReverseLandscape = (deviceOrientation == Surface.ROTATION_90 || deviceOrientation == Surface.ROTATION_270) && TaxiState.instance.isLoggedIn();

			boolean surfaceInverse = isReversePortrait || isReverseLandscape;
			if (surfaceInverse)
			{

				// The inverse table maps each rotation to the orientation a quarter turn away: 0
				// gives LANDSCAPE, 90 gives REVERSE_PORTRAIT, 180 gives REVERSE_LANDSCAPE and 270
				// gives PORTRAIT.
				switch(deviceOrientation)
				{
					case Surface.ROTATION_0:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					case Surface.ROTATION_90:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						break;
					case Surface.ROTATION_180:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
					case Surface.ROTATION_270:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
				}
			}
			else {
				// The direct table follows the rotation: 0 gives PORTRAIT, 90 LANDSCAPE, 180
				// REVERSE_PORTRAIT and 270 REVERSE_LANDSCAPE.
				switch(deviceOrientation)
				{
					case Surface.ROTATION_0:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
					case Surface.ROTATION_90:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					case Surface.ROTATION_180:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						break;
					case Surface.ROTATION_270:
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						break;
				}
			}
		}
		else
		{
			// Unlocking hands orientation back to the system and the sensor.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	/**
	 * Closes the keyboard through the focused view's window token. With no focused view, or a view
	 * not attached to a window, there is nothing to hide and the call is skipped.
	 */
	public static void hideKeyboard(FragmentActivity activity)
	{
	    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    View focusedView = activity.getCurrentFocus();
	    if (focusedView != null)
	    {
		    IBinder token = focusedView.getWindowToken();
			if (token != null)
			{
			    imm.hideSoftInputFromWindow(token, 0);
			}
	    }
	}


}
