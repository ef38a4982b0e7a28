/*
 * Receives successful logon, failed logon with an int error code, and logoff events.
 */
package com.rentatix.rentatix.interfaces;

public interface SessionManagerLogonEvents {

	public void logonSucceeded();
	public void logonFailed(int error);
	public void loggedOff();
}
