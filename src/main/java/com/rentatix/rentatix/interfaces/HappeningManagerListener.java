/*
 * Notified when a single Happening is updated, added or removed, and when all of them are cleared.
 */
package com.rentatix.rentatix.interfaces;

import com.rentatix.rentatix.Happening;

public interface HappeningManagerListener {
	
	public void happeningUpdated(Happening happening);
	public void happeningAdded(Happening happening);
	public void happeningRemoved(Happening happening);
	public void happeningsCleared();
}
