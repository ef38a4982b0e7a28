/*
 * Checked exception built from a numeric message id: the id is resolved to text through the
 * application context, which becomes the exception message and is logged as an error on
 * construction.
 */
package com.rentatix.rentatix.exceptions;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;

public class RentatixNumberedException extends Exception {

	private static final long serialVersionUID = -6774414211201625722L;
	private static final ALog log = new ALog("NumbExcep");
	private final int msgId;
	
	public RentatixNumberedException(int messageId) {
		super(AppContext.getAppContext().getString(messageId));
		msgId = messageId;
        log.error(AppContext.getAppContext().getString(messageId));
	}

	public int getMessageId() {
		return msgId;
	}
}
