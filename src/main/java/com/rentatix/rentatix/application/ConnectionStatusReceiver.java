/*
 * Turns Android connectivity broadcasts into a connection type and hands it to the app's
 * ConnectionManager. On Wi-Fi it also asks an existing tracker to preload all augmentations first.
 */
package com.rentatix.rentatix.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rentatix.rentatix.interfaces.ConnectionListener;

public class ConnectionStatusReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    
    // ignore anything but connectivity changes
    if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      return;
    }
    
    // no application context to notify
    AppContext appContext = AppContext.getAppContext();
    // Broadcasts arriving before the app context exists are dropped, not queued.
    if (appContext == null) {
      return;
    }
    
    // preload augmentations when on Wifi
    if (appContext.isTrackerCreated() && appContext.isWifiConnection()){
	  	appContext.getTracker().preloadAllAugmentations();
	  }
    
    // notify connection changed
    ConnectionListener.connectionType mConnectionStatus = null;
	// A no-connectivity flag takes precedence, so any network info in the same intent is ignored.
	boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
  	if (noConnection) {
	    mConnectionStatus = ConnectionListener.connectionType.CONNECTION_DOWN;
  	} 
  	else {
  		NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
  		// Missing network info, or a type other than mobile or Wi-Fi, leaves the status null.
  		if (currentNetworkInfo != null) {
  			if (currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
  				mConnectionStatus = ConnectionListener.connectionType.CONNECTION_CELL;
  			}
  			else if (currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
  				mConnectionStatus = ConnectionListener.connectionType.CONNECTION_WIFI;
  			}
  		}
  	 }
    // The null status is passed on as is, so listeners and getLastKnownConnection can receive
    // null.
    appContext.getConnectionManager().updateConnection(mConnectionStatus);
  }
}
