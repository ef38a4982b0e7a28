/*
 * Checked exception that carries only a free-text message.
 */
package com.rentatix.rentatix.exceptions;

public class StateException extends Exception {

	private static final long serialVersionUID = -6774414211201625722L;
	
	public StateException(String msg) {
		super(msg);
	}

}
