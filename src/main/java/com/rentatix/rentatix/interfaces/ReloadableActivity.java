/*
 * Screen that can be told to refresh its content through reload().
 */
package com.rentatix.rentatix.interfaces;

public interface ReloadableActivity {
	public void reload();
}
