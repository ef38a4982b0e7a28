package com.rentatix.rentatix.anywhereslist;

/**
 * POJO to represent some meta data associated with Anywhere list view
 * 
 */
public class AnywhereStateItem {
	/**
	 * Immutable pair of a list position and an action number for the Anywhere list.
	 */
	private final int position; 
	private final int actionNumber;
	
	public AnywhereStateItem(int position, int actionNumber) {
		this.position = position;
		this.actionNumber = actionNumber;
	}

	public int getPosition() {
		return position;
	}

	public int getActionNumber() {
		return actionNumber;
	}
}
