/*
 * Notified when a single WorldModel is added or removed, and when all of them are cleared.
 */
package com.rentatix.rentatix.interfaces;

import com.rentatix.rentatix.WorldModel;

public interface WorldModelManagerListener {
	public void worldModelAdded(WorldModel worldModel);
	public void worldModelRemoved(WorldModel worldModel);
	public void worldModelsCleared();
	
	
}
