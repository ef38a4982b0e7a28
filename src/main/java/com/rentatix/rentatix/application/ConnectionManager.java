/*
 * Tracks the device's last known connection type and passes each change on to registered
 * ConnectionListener objects through a Notifier bound to the given Handler. serverDown and
 * serverUp lay a server-reachability state over the network type, and updateConnection records the
 * new type before notifying.
 */
package com.rentatix.rentatix.application;

import android.os.Handler;

import com.rentatix.rentatix.interfaces.ConnectionListener;
import com.rentatix.rentatix.interfaces.NotifierWorker;
import com.rentatix.rentatix.sensors.Notifier;

public class ConnectionManager {

  private final Notifier<ConnectionListener> notifier;
  private ConnectionListener.connectionType lastKnownConnection;
  /**
   * Set only by serverDown and cleared in serverUp, so repeated serverUp calls report at most one
   * recovery.
   */
  private boolean disconnected = false;

  public ConnectionManager(Handler notificationThread) {
    notifier = new Notifier<ConnectionListener>("ConnectionListener", notificationThread);
  }

  public void registerConnectionListener(ConnectionListener connectionListener) {
    notifier.add(connectionListener);
  }

  public void unregisterConnectionListener(ConnectionListener connectionListener) {
    notifier.remove(connectionListener);
  }
  
  public void serverDown(){
    disconnected = true;
    updateConnection(ConnectionListener.connectionType.CONNECTION_NOSERVER);
  }
  
  public void serverUp(){
    // With no prior serverDown this does nothing, so no change is reported.
    if (disconnected){
      disconnected = !disconnected;
      if(AppContext.getAppContext().isWifiConnection()){
        updateConnection(ConnectionListener.connectionType.CONNECTION_WIFI);
      } else if(AppContext.getAppContext().isMobileConnection()){
        // With neither Wi-Fi nor mobile connected, nothing is sent and the last known connection
        // stays CONNECTION_NOSERVER.
        updateConnection(ConnectionListener.connectionType.CONNECTION_CELL);
      }
    }    
  }

  public void updateConnection(final ConnectionListener.connectionType type) {
    // Stored before notifying, so a listener that reads getLastKnownConnection during its callback
    // sees the new type.
    lastKnownConnection = type;
    notifier.notify(new NotifierWorker<ConnectionListener>() {
      public void Notify(ConnectionListener itemToNotify) {
        itemToNotify.connectionChanged(type);
      }
    });
  }

  public ConnectionListener.connectionType getLastKnownConnection() {
    return this.lastKnownConnection;
  }

}
