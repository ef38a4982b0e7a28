/*
 * Receives an orientation change as a single int value.
 */
package com.rentatix.rentatix.interfaces;

public interface OrientationCentralListener {
	
	public void OrientationChanged(int orientation);
}
