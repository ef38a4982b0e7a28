/*
 * Receives a request's state with either its result or a failure code.
 */
package com.rentatix.rentatix.ARClient;

public interface DownloadManagerCallback
{
	public abstract void callCompleted(Object state, Object responseData);
	public abstract void callFailed(Object state, int failureMessageId);
}
