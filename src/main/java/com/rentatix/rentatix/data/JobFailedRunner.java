/*
 * Runnable that reports a job as abandoned to a DataManagerCallback when run, with no result
 * attached; a null callback makes run do nothing.
 */
package com.rentatix.rentatix.data;

import com.rentatix.rentatix.interfaces.DataManagerCallback;

public class JobFailedRunner implements Runnable
{
	private final DataManagerCallback responder;
	private final DataManagerJob job;
	
	public JobFailedRunner(DataManagerCallback callback, DataManagerJob job)
	{
		responder = callback;
		this.job = job;
	}
	
	@Override
	public void run()
	{
		if (responder != null)
		{
			responder.JobAbandoned(job);
		}
	}
}
