package com.selteria.serge.rss2;

/**
 * A feed that could not be fetched or read.
 */
public class RSSReaderException extends Exception {

	/**
	 * The cause is null for a bad HTTP status, otherwise it is the IO or XML error.
	 */
	public RSSReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
