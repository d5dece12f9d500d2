/*
 * Runs the device checks the terminal needs before it works: a data connection, configured server
 * settings, GPS, no mock location and no known fake-GPS app. checkPrerequisites tries them in that
 * order, stops at the first failure, shows one error dialog for it and returns false. The other
 * methods are standalone checks that read system settings, shared preferences or the session's
 * connection state.
 */
package com.quanenor.terminal.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.app.MyApplication;

import app.connection.ConnectionState;
import app.session.TaxiState;

public class ConnectivityChecks {

	
    /**
     * Returns true only when every check passes, and it never shows more than one dialog per call.
     * The activity must implement TerminalCallbacks, because the settings button of the second
     * dialog casts it to that type.
     */
    public static boolean checkPrerequisites(final FragmentActivity context) {

        if (!ConnectivityChecks.isNetworkAvailable(context)) {

        	MessageDialog dialog = new MessageDialog(context, context.getString(R.string.error), context.getString(R.string.data_connection_disabled_open_settings));
    		dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opens the system wireless settings so the user can turn data back on.
					context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				}
			});
    		dialog.show();
           
    		return false;
        } 

        if (!ConnectivityChecks.isConnectionConfigured(context)) {

        	MessageDialog dialog = new MessageDialog(context, context.getString(R.string.error), context.getString(R.string.connection_info_is_missing_open_settings));
    		dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    	            TerminalCallbacks tc = (TerminalCallbacks)context;
    	            if(tc != null) {
    	                tc.openSettings();
    	            }
    			}
    		});
    		dialog.show();

    		return false;
        }

        if (!ConnectivityChecks.isGpsEnabled(context)) {

        	MessageDialog dialog = new MessageDialog(context, context.getString(R.string.error), context.getString(R.string.gps_disabled_open_settings));
    		dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
    		dialog.show();
    		        	
    		return false;
        }


        
        // This dialog and the next one are informational only: they have no positive button that
        // leads anywhere.
        if (!ConnectivityChecks.isMockLocationDisabled(context)) {

        	MessageDialog dialog = new MessageDialog(context, context.getString(R.string.error), context.getString(R.string.gps_fake_location_enabled_open_settings));
        	dialog.show();
        	
            return false;
        }

        
        String fakeGpsApp = MyApplication.getInstance().findFakeGpsApp();

        if (fakeGpsApp != null) {

        	// The offending app's name, as returned by findFakeGpsApp, is shown on its own line
        	// under the message.
        	MessageDialog dialog = new MessageDialog(context, context.getString(R.string.error), context.getString(R.string.gps_fake_location_app_installed) + "\n" + fakeGpsApp);
        	dialog.show();	
        	
            return false;
        }

        return true;
    }

    /**
     * A non-empty web-service address is enough on its own. Without one, host, port, licence and
     * pin must all be non-empty. For example, with no address but host, port and licence set and
     * an empty pin, the result is false. Any exception while reading, such as a non-string value
     * stored under one of these keys, also yields false.
     */
    public static boolean isConnectionConfigured(Context context) {

        try {

            SharedPreferences bundle = PreferenceManager.getDefaultSharedPreferences(context);

            String ws_url = bundle.getString("pref_key_ws_address", "");
            String host = bundle.getString("pref_key_server_ip", "");
            String port = bundle.getString("pref_key_port_number", "");
            String licence = bundle.getString("pref_key_licence", "");
            String pin = bundle.getString("pref_key_pin", "");

            if (ws_url.isEmpty()) {
                if (host.isEmpty() || port.isEmpty() || licence.isEmpty()) {
                    return false;
                }
                if (pin.isEmpty()) {
                    return false;
                }
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only mobile and Wi-Fi networks are considered, and a connecting state counts as available. A
     * missing NetworkInfo for a type counts as not connected.
     */
    public static boolean isNetworkAvailable(FragmentActivity context) {

        // get Connectivity Manager object to check connection
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm == null) return false;

        // Check for network connections
        NetworkInfo netInfo_2G_3G = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo netInfo_Wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean networkAvailable = (netInfo_2G_3G == null ? false : netInfo_2G_3G.isConnectedOrConnecting())
                                || (netInfo_Wifi == null ? false : netInfo_Wifi.isConnectedOrConnecting());

        return networkAvailable;
    }
	
    
    /**
     * Uses Settings.Secure on API 16 and Settings.Global on API 17 and above. Below API 16 the
     * result is always false. Only the stored value "1" counts as enabled, and a missing setting
     * counts as disabled.
     */
    public static boolean isDevelopmentSettingsEnabled() {
    	
    	boolean enabled = false;
    	
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {

            String statusDeveloperOptions = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(),
                    Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED);

            if (statusDeveloperOptions != null) {
                enabled = statusDeveloperOptions.equals("1");
            }

            String message = "checkDevelopmentSettings enabled=" + enabled;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            String statusDeveloperOptions = Settings.Global.getString(MyApplication.getInstance().getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);

            if (statusDeveloperOptions != null) {
                enabled = statusDeveloperOptions.equals("1");
            }

            String message = "checkDevelopmentSettings enabled=" + enabled;
        }
    	
    	
    	return enabled;
    }

    
    /**
     * Only the GPS provider counts, so network-based location alone does not satisfy this check.
     */
    public static boolean isGpsEnabled(final FragmentActivity context) {
    	
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        
        if(! manager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
        	return false;
        
        return true;
    }
    
    /**
     * Below API 23 the legacy ALLOW_MOCK_LOCATION setting must read "0". From API 23 on, this
     * method returns true without consulting any setting.
     */
    public static boolean isMockLocationDisabled(final FragmentActivity context) {
    	
    	if(android.os.Build.VERSION.SDK_INT < 23) {
    		boolean checkGPSFakeLocation = 
    				android.provider.Settings.Secure.getString(context.getApplication().getContentResolver(), android.provider.Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
    		
    		String message = "checkGPSFakeLocation ok=" + checkGPSFakeLocation;
    		
    		return checkGPSFakeLocation;
    		
    	}
    	
    	return true;
    	
    	

    }
    
    /**
     * True only when all three AppPreferences values read here are non-empty strings.
     */
    public static boolean hasRequiredSettings() {
    	
    	return (!AppPreferences.getSumUpAffiliateKey().equals("")) && 
    		   (!AppPreferences.getSumUpLogin().equals("")) && 
    		   (!AppPreferences.getSumUpPassword().equals(""));
    }
    
    
    /**
     * Every connection state other than Connected counts as not connected.
     */
    public static boolean isTerminalConnected() {
    	
    	if(TaxiState.instance.getConnectionState() == ConnectionState.Connected) {
    		
    		return true;
    		
    	}
    	
    	return false;
    	
    }
    
    
}
