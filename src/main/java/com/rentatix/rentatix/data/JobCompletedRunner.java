/*
 * Wraps a callback, a job and its result in a Runnable, so that JobComplete can be invoked later
 * on whatever thread runs it; a null callback makes run do nothing.
 */
package com.rentatix.rentatix.data;

import com.rentatix.rentatix.interfaces.DataManagerCallback;

public class JobCompletedRunner implements Runnable
{
	private final DataManagerCallback responder;
	private final DataManagerJob job;
	private final Object result;
	
	public JobCompletedRunner(DataManagerCallback callback, DataManagerJob job, Object result)
	{
		responder = callback;
		this.job = job;
		this.result = result;
	}
	
	@Override
	public void run()
	{
		if (responder != null)
		{
			responder.JobComplete(job, result);
		}
	}
}
