package com.quanenor.terminal.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * Binds to ConnectionService and exposes its ConnectionCallbacks. The listener must be non-null,
 * since onServiceConnected calls it without a check.
 */
public class ConnectionServiceBinder {

	private String serviceTag = "ConnectionServiceClient";

	private Context context = null;
	private ConnectionCallbacks service = null;
	private boolean bound = false;

	public interface ConnectionListener {
		public void onConnected();
	}

	private ConnectionListener listener = null;

	public ConnectionServiceBinder(Context c, ConnectionListener l, String tag) {
		context = c;
		serviceTag = tag;
		listener = l;
	}

	/**
	 * Starts the service as a foreground service first, so it outlives the bindings; a running
	 * service only posts its notification again.
	 */
	public void bind() {
		Intent bindIntent = new Intent(context, ConnectionService.class);
		ContextCompat.startForegroundService(context, bindIntent);
		// BIND_AUTO_CREATE creates the service if it is not running.
		context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or unbind().
	 */
	public ConnectionCallbacks getService() {
		ConnectionCallbacks s = service;
		return service;
	}
	
	public void unbind() {
		// unbindService is called whenever bind() registered the connection.
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
		service = null;
	}

	/*
	 * Handles connection events to the service
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// This cast holds only for a binder from the same process.
			service = ((ConnectionService.LocalBinder) binder).getService();
			String tag = serviceTag;
			listener.onConnected();
		}

		// Called when the connection with the service disconnects
		public void onServiceDisconnected(ComponentName className) {
			service = null;
			String tag = serviceTag;
		}
	};

}
