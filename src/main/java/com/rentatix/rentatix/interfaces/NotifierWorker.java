/*
 * Generic single-method action that delivers a notification to one Target object.
 */
package com.rentatix.rentatix.interfaces;

public interface NotifierWorker<Target> {
	public void Notify(Target notifyThis);
}
