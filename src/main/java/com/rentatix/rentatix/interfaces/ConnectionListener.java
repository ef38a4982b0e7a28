/*
 * Receives the current connection state: down, Wi-Fi, cellular, or connected with no server.
 */
package com.rentatix.rentatix.interfaces;

public interface ConnectionListener {
	
	public enum connectionType {
		CONNECTION_DOWN,
		CONNECTION_WIFI,
		CONNECTION_CELL,
		CONNECTION_NOSERVER
	}
	
	public abstract void connectionChanged(connectionType current);
}
