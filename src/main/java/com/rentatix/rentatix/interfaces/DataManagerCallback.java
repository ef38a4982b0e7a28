/*
 * Told when a DataManagerJob finishes, along with its result object, or when it is abandoned.
 */
package com.rentatix.rentatix.interfaces;

import com.rentatix.rentatix.data.DataManagerJob;

public interface DataManagerCallback {

	public void JobComplete(DataManagerJob job, Object result);
	public void JobAbandoned(DataManagerJob job);
	
}
