/*
 * Runs one background thread that takes download requests from a priority queue and executes each
 * over a single shared Apache HttpClient, then reports the outcome through the request's
 * callCompleted or callFailed. Failures are reported as a string resource chosen from the
 * exception type. The constructor configures the client and starts the thread, so jobs can be
 * submitted as soon as it returns. submitJob enqueues a job, and cancelJob marks a still-queued
 * job, which the worker purges before and after each take. runJobImmediately runs a job on the
 * caller's thread through the same synchronized processRequest, so it never overlaps the worker's
 * current job.
 */
package com.rentatix.rentatix.data;

import com.rentatix.rentatix.ARClient.DownloadRequest;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.data.SessionManager.DownloadSessionRequest;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadManager implements Runnable
{
	private static final ALog log = new ALog("down");

	/**
	 * Shared by the worker thread and runJobImmediately callers; processRequest's lock on this
	 * manager serializes every use.
	 */
	private final DefaultHttpClient httpClient;

	/**
	 * Volatile because stop() writes it from another thread while the worker loop reads it.
	 */
	private volatile boolean stop = false;
	private boolean pause = false;
	private boolean proceed = false;

	/**
	 * Requests marked for cancellation; guarded by its own monitor so the worker's purge and
	 * cancelJob see a consistent view.
	 */
	private final List<DownloadSessionRequest> cancelledJobs = new ArrayList<DownloadSessionRequest>();

	/**
	 * Unbounded, so put never blocks; take hands out the least element under
	 * DownloadSessionRequest's natural ordering, which that class must supply.
	 */
	private final PriorityBlockingQueue<DownloadSessionRequest> queue =
	        new PriorityBlockingQueue<DownloadSessionRequest>();

	private final Thread downloadThread;
   
	/**
	 * The retry handler covers HttpClient's own re-sends after I/O failures; this is separate from
	 * the checkRetryRequired loop in processRequest.
	 */
	public DownloadManager(final HttpRequestRetryHandler retryHandler)
	{
	    final HttpParams my_httpParams = new BasicHttpParams();
	    // Both limits are 30000 ms, i.e. 30 s to connect and 30 s of silence on an open socket,
	    // before the timeout exceptions handled in run are thrown.
	    HttpConnectionParams.setConnectionTimeout(my_httpParams, 30000);
	    HttpConnectionParams.setSoTimeout(my_httpParams, 30000);
	    
	    httpClient = new DefaultHttpClient(my_httpParams);
		httpClient.getConnectionManager().getSchemeRegistry().register(
				new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    httpClient.getParams().setParameter(
	    		CoreProtocolPNames.USER_AGENT, DataUtils.getUserAgent());
	    // Automatic redirects are off so that processRequest sees each 3xx reply itself and asks
	    // the request for its redirect.
	    HttpClientParams.setRedirecting(httpClient.getParams(), false);
        httpClient.setHttpRequestRetryHandler(retryHandler);
		    
        // The worker starts inside the constructor and runs until stop(); there is no separate
        // start call.
        downloadThread = new Thread(this);
        downloadThread.setName("DownloadThread");
        downloadThread.start();

        return;
	}

	/**
	 * Blocks until a job is queued; an interrupt from stop() surfaces here as
	 * InterruptedException.
	 */
	private DownloadSessionRequest getNextRequest() throws InterruptedException
	{
		DownloadSessionRequest request = queue.take();

		return request;
	}

	@Override
	public void run()
	{
		DownloadSessionRequest request = null;
		stop = false;
		pause = false;
		proceed = false;
			
		while (!stop)
    	{
		    try {
		    		// Jobs cancelled while the worker was busy are still queued; removing them
		    		// first keeps take from returning them. removeAll matches by equals.
		    		synchronized(cancelledJobs) {
		    			// remove any cancelled jobs from the queue
		    			queue.removeAll(cancelledJobs);
		    			cancelledJobs.clear();
		    		}
		    		request = getNextRequest();
		    		synchronized(cancelledJobs) {
		    			// a job cancelled while the worker waited is dropped here
		    			if (cancelledJobs.remove(request))
		    				request = null;
		    		}
		    } catch (final InterruptedException e) {
		        // stop() interrupts the take; the loop rechecks the stop flag
		        continue;
		    }

		    // Null when the job taken was cancelled.
		    if (request == null)
				continue;
			
	        final DownloadRequest<?> dataRequest = request.getDataRequest();
	        
			log.info("begin DownloadRequest %1$d", dataRequest.serialNumber);
			
		    // Only a normal return from processRequest counts as success; any exception skips
		    // callCompleted and lands in exactly one catch below.
		    try {
		    	// process the request!!!!
				processRequest(request);
				
			    log.info("DownloadRequest %1$d succeeded", dataRequest.serialNumber);

				request.callCompleted();
				
		    } catch (final HttpResponseException e) {
		    	// HttpResponseException is an IOException, so it must be caught before the
		    	// IOException clause. The mapping: 401 or 403 gives the login error, 500–505 the
		    	// network error, 409 username taken, 400 invalid credentials, and any other
		    	// status, e.g. 404, the network error.
		    	if (e.getStatusCode() == 401 ||
		    		e.getStatusCode() == 403)
		    	{
				    log.error("DownloadRequest %1$d failed ", e, dataRequest.serialNumber);
					request.callFailed(R.string.rentatix_loginAuthenticationError);
		    	}
		    	else if (e.getStatusCode() == 500 ||
		    			 e.getStatusCode() == 501 ||
		    			 e.getStatusCode() == 502 ||
		    			 e.getStatusCode() == 503 ||
		    			 e.getStatusCode() == 504 ||
		    			 e.getStatusCode() == 505)
		    	{
				    log.error("DownloadRequest %1$d failed: ", e, dataRequest.serialNumber);
					request.callFailed(R.string.rentatix_networkError);
		    	}
		    	else if (e.getStatusCode() == 409)
		    	{
				    log.error("DownloadRequest " + dataRequest.serialNumber + " failed: username conflict: ", e);
					request.callFailed(R.string.rentatix_usernameTakenError);
		    	}
		    	else if (e.getStatusCode() == 400)
		    	{
				    log.error("DownloadRequest " + dataRequest.serialNumber + " failed: ", e);
					request.callFailed(R.string.rentatix_InvalidUsernameOrPassword);
		    	}
		    	else
		    	{
				    log.error("DownloadRequest " + dataRequest.serialNumber + " failed: ", e);
					request.callFailed(R.string.rentatix_networkError);
		    	}
		    } catch (final UnknownHostException e) {
			    log.error("DownloadRequest " + dataRequest.serialNumber + " failed: ", e);
				request.callFailed(R.string.rentatix_networkError);
		    } catch (final SocketException e) {
		    	log.error("DownloadRequest " + dataRequest.serialNumber + " failed: ", e);
				request.callFailed(R.string.rentatix_networkError);
		    } catch (final ConnectTimeoutException e) {
		    	log.error("DownloadRequest " + dataRequest.serialNumber + " failed: ", e);
				request.callFailed(R.string.rentatix_networkError);
		    } catch (final SocketTimeoutException e) {
		    	log.error("DownloadRequest " + dataRequest.serialNumber + " failed: ", e);
				request.callFailed(R.string.rentatix_networkError);
		    } catch (final IOException e) {
		    	// Recognizes this failure only by matching text in the exception message; any
		    	// other IOException gets the generic error dialog.
		    	if(e.getMessage() != null && e.getMessage().contains("Received authentication challenge is null"))
		    	{
		    		log.error("login failed for %1$d: ", e, dataRequest.serialNumber);
		    		request.callFailed(R.string.rentatix_loginAuthenticationError);
		    	}
		    	else
		    	{
		    		log.error("DownloadRequest " + dataRequest.serialNumber + " failed: ", e);
		    		request.callFailed(R.string.rentatix_error_dialog);
		    	}
		    } catch (final Exception e) {
		    	log.error("DownloadRequest " + dataRequest.serialNumber + " failed: ", e);
				request.callFailed(R.string.rentatix_error_dialog);
		    }

		  	proceed = false;
	}
	}

	/**
	 * Synchronized so that a worker job and a runJobImmediately call never drive the client at
	 * once. Each pass executes the current request. If a redirect comes back, the loop follows it
	 * and resets the attempt count. Otherwise the request decides, through checkRetryRequired,
	 * whether to send again. Once no retry is needed, the body is parsed; an SSLProtocolException
	 * while reading it forces another pass.
	 */
	private synchronized void processRequest(final DownloadSessionRequest request) throws Exception
	{
		HttpResponse response = null;
		int numRedirects = 0;
		int numAttempts = 0;

		
		DownloadSessionRequest currentRequest = request;
		
		try   
		{   
			boolean needsRetry;
	        do
	        {
	        	final HttpUriRequest httpReq = currentRequest.getHTTPRequest();
	        	response = httpClient.execute(httpReq);
	        	
	        	// Counts every response, not only redirects, and the running total is passed to
	        	// getRedirectRequest.
	        	numRedirects++;
	        	final DownloadSessionRequest redirect = currentRequest.getRedirectRequest(response, numRedirects);
	        	if (redirect != null)
	        	{
	        		currentRequest = redirect;
	        		needsRetry = true;
	        		numAttempts = 0;
	        	}
	        	else
	        	{
	        		numAttempts++;
	        		
	        		// An error reply is never read: free its connection before a re-login or retry
	        		// reuses it (HttpClient 4.5's single connection manager refuses otherwise).
	        		if ((response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) && response.getEntity() != null)
	        			response.getEntity().consumeContent();
	        		needsRetry = currentRequest.checkRetryRequired(numAttempts, response);
	        	}

	        	if ( ! needsRetry)
	        	{
	        		try
	        		{
	        			currentRequest.getResponseData(response);
	        		}
	        		catch (SSLProtocolException e)
	        		{
	        			// numAttempts is 1 after the first plain response, so persistent SSL
	        			// errors are retried at 1, 2 and 3 and rethrown at 4, giving at most four
	        			// sends since the last redirect.
	        			if (numAttempts > 3)
	        			{
	        				throw e;
	        			}

	        			log.warn("SSLProtocolException thrown for DownloadRequest " + request.getDataRequest().serialNumber + ", now retrying: ", e);
	        			needsRetry = true;
	        		}
	        	}
	        }
	        while (needsRetry);
	        
	        // Cookies are read from the final response of the request that ended the loop, which
	        // may be a redirect target rather than the original request.
	        currentRequest.getCookie(response);   
	    }   
	    catch (final Exception e) {   
	    	// Logged here and rethrown unchanged so that run, or a runJobImmediately caller,
	    	// decides how to report it.
	    	log.error("process request exception: ", e);
	    	
	        throw e;   
	    }
	    finally
	    {
	    	// Drains whatever entity is left on the last response, on success or failure, so its
	    	// connection can be reused by the next job.
	    	if (response != null && response.getEntity() != null)
				response.getEntity().consumeContent();
	    }
	    
	    return;
	}
	
	/**
	 * Unlike queued jobs, this bypasses the queue and the cancellation checks. It waits for any
	 * job the worker is running, and it throws failures to the caller instead of calling
	 * callCompleted or callFailed.
	 */
	public void runJobImmediately(final DownloadSessionRequest job) throws Exception
	{
		processRequest(job);
	}
	
	/**
	 * Returns false for a null job or when enqueueing or logging throws; the exception is only
	 * logged.
	 */
	public boolean submitJob(final DownloadSessionRequest job)
	{
    	try
    	{
    	    if (job != null)
    	    {
    	        queue.put(job);
    	        
    	        final DownloadRequest<?> request = job.getDataRequest();
    	        
    	        log.info("job %1$d added, params: %2$s, url %3$s", request.serialNumber,
    	                request.getParams().entrySet().toString(), request.url);
    	        
    	        return true;
    	    }
    	}
    	catch (Exception e)
    	{
    		log.error("submitJob - IOException: ", e);
    	}
    	
    	return false;
	}

	/**
	 * Only jobs still waiting in the queue can be cancelled; a job already taken or running, or
	 * never submitted, yields false.
	 */
	public boolean cancelJob(final DownloadSessionRequest job)
	{
		synchronized(cancelledJobs) {
			if (queue.contains(job))
				return cancelledJobs.add(job);
		}
		
		return false;
	}	
	
	public void pause() {
		pause = true;
	}

	/**
	 * The flag is set before the interrupt so that the worker, woken from take, sees it on its
	 * next loop check and exits.
	 */
	public void stop() {
		stop = true;
		downloadThread.interrupt();
	}

	public void restart() {
		pause = false;
	}

	private void sleep(final int ms)
	{
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			
		}
	}
}
