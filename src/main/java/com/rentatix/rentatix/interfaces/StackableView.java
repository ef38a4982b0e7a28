/*
 * View that can be hidden and shown, and reports its default visibility value.
 */
package com.rentatix.rentatix.interfaces;

public interface StackableView {
	public int getDefaultVisibility();
	public void hide();
	public void show();
}
