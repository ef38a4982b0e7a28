package com.rentatix.rentatix.application;

import android.util.Log;

/**
 * Rentatix Logger
 */
public class ALog {
	
	// define globals
	public static final boolean globalAllow = true;
	public static final String globalPrefix = "AUR";
	
	// define local variables
	private final String tag;
	/**
	 * Stored but never read by the logging methods; only logEnabled() gates output.
	 */
	public final boolean localAllow;
		
	// a default constructor that uses default values
	public ALog(String p_tag) {
		
		// set the tag/value
		this.localAllow = true;
		// %1s and %2s are width-1 string specifiers, so both parts print in full; a tag of
		// "augData" becomes "AUR-augData".
		this.tag = String.format("%1s-%2s", globalPrefix, p_tag);
	}
	
	// an explicit constructor that requires all values
	public ALog(String p_tag, boolean p_localAllow) {
		
		// set the tag/value
		this.localAllow = p_localAllow;
		this.tag = String.format("%1s-%2s", globalPrefix, p_tag);
	}
		
	/**
	 * Reports whether logging is enabled. Logging is currently always switched off.
	 */
	public boolean logEnabled() {
		// Because this returns a constant false, every logging method below is a no-op, whatever
		// globalAllow and localAllow say.
		return false;
	}
	
	/**
	 * Converts an exception into a message than can be logged.
	 * @param p_exception The exception to be turned into a string.
	 * @return The string for print.
	 */
	private String getLoggableExceptionString(final Exception p_exception) {
		
		// A null exception is still logged, as this placeholder, rather than failing.
		String printString = "[null exception]";
		if (p_exception != null) {
			printString = String.format("%1s\n%2s", 
					p_exception.getLocalizedMessage(), 
					Log.getStackTraceString(p_exception));
		}
		return printString;
	}
		
	/**
	 * Will verbose log either a String or a String.format, depending on if additional
	 * arguments are passed. If arguments are passed they are assumed to be for a format string.
	 */
	public void verbose(final String p_format, final Object... p_args) {
		
		if (logEnabled() != false) {
			// Formatting errors such as a bad conversion or missing argument are swallowed so that
			// logging can never throw into the caller.
			try { 
				// With no arguments the text is logged as is, so a literal '%' in a plain message
				// cannot break String.format.
				if (p_args.length == 0) {
					Log.v(tag, p_format);
				} else {
					Log.v(tag, String.format(p_format, p_args));
				}
			} catch (Exception exception) {
				// don't do anything
			} // no dice on getting the string - so do nothing
		}
	}
	
	/**
	 * Will verbose the parameters and the exception.
	 */
	public void verbose(final String p_format, final Exception p_exception, 
			final Object... p_args) {
		
		if (logEnabled()) {
			try {
				// The message is logged first, then the exception text and stack trace as a
				// separate entry under the same tag.
				verbose(p_format, p_args);
				Log.v(tag, getLoggableExceptionString(p_exception));
			} catch (Exception exception) {
				// do nothing
			} 
		}
	}
	
	/**
	 * Will log a debug string either a String or a String.format, depending on if additional
	 * arguments are passed. If arguments are passed they are assumed to be for a format string.
	 */
	public void debug(final String p_format, final Object... p_args) {
		
		if (logEnabled() != false) {
			try { 
				if (p_args.length == 0) {
					Log.d(tag, p_format);
				} else {
					Log.d(tag, String.format(p_format, p_args));
				}
			} catch (Exception exception) {
				// don't do anything
			} // no dice on getting the string - so do nothing
		}
	}
	
	/**
	 * Will debug the parameters and the exception.
	 */
	public void debug(final String p_format, final Exception p_exception, 
			final Object... p_args) {
		
		if (logEnabled()) {
			try {
				debug(p_format, p_args);
				Log.d(tag, getLoggableExceptionString(p_exception));
			} catch (Exception exception) {
				// do nothing
			} 
		}
	}
			
	/**
	 * Will error either a String or a String.format, depending on if additional
	 * arguments are passed. If arguments are passed they are assumed to be for a format string.
	 */
	public void error(final String p_format, final Object... p_args) {
		
		if (logEnabled() != false) {
			try { 
				if (p_args.length == 0) {
					Log.e(tag, p_format);
				} else {
					Log.e(tag, String.format(p_format, p_args));
				}
			} catch (Exception exception) {
				// don't do anything
			} // no dice on getting the string - so do nothing
		}
	}
	
	/**
	 * Will error the parameters and the exception.
	 */
	public void error(final String p_format, final Exception p_exception, 
			final Object... p_args) {
		
		if (logEnabled()) {
			try {
				error(p_format, p_args);
				Log.e(tag, getLoggableExceptionString(p_exception));
			} catch (Exception exception) {
				// do nothing
			} 
		}
	}
	
	/**
	 * Will log info either a String or a String.format, depending on if additional
	 * arguments are passed. If arguments are passed they are assumed to be for a format string.
	 */
	public void info(final String p_format, final Object... p_args) {
		
		if (logEnabled() != false) {
			try { 
				if (p_args.length == 0) {
					Log.i(tag, p_format);
				} else {
					Log.i(tag, String.format(p_format, p_args));
				}
			} catch (Exception exception) {
				// don't do anything
			} // no dice on getting the string - so do nothing
		}
	}
	
	/**
	 * Will info the parameters and the exception.
	 */
	public void info(final String p_format, final Exception p_exception, 
			final Object... p_args) {
		
		if (logEnabled()) {
			try {
				info(p_format, p_args);
				Log.i(tag, getLoggableExceptionString(p_exception));
			} catch (Exception exception) {
				// do nothing
			} 
		}
	}
	
	/**
	 * Will log warning either a String or a String.format, depending on if additional
	 * arguments are passed. If arguments are passed they are assumed to be for a format string.
	 */
	public void warn(final String p_format, final Object... p_args) {
		
		if (logEnabled() != false) {
			try { 
				if (p_args.length == 0) {
					Log.w(tag, p_format);
				} else {
					Log.w(tag, String.format(p_format, p_args));
				}
			} catch (Exception exception) {
				// don't do anything
			} // no dice on getting the string - so do nothing
		}
	}
	
	/**
	 * Will warn the parameters and the exception.
	 */
	public void warn(final String p_format, final Exception p_exception, 
			final Object... p_args) {
		
		if (logEnabled()) {
			try {
				warn(p_format, p_args);
				Log.w(tag, getLoggableExceptionString(p_exception));
			} catch (Exception exception) {
				// do nothing
			} 
		}
	}
}
