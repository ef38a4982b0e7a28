package com.rentatix.rentatix.data;

import android.os.Handler;

import com.rentatix.rentatix.ARClient.DownloadManagerCallback;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.interfaces.DataManagerCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Callback to work with the DownloadManager which hands off to the DataManager
 * interface callbacks.
 *
 */
public class BasicDownloadManagerDataCallback implements DownloadManagerCallback {

    /**
     * Map of job IDs to callbacks.
     * Synchronized because could be multithreaded in operation.
     */
    private static final Map<Integer, DataManagerCallback> callbackMap =
            Collections.synchronizedMap(new HashMap<Integer, DataManagerCallback>());

    /**
     * The job indicator where progress is recorded.
     */
    private final DataManagerJob job;

    /**
     * Handler of the originating thread, used to post the callbacks there.
     */
    private final Handler responseHandler;

    /**
     * Used for logging output.
     */
    private static final ALog log = new ALog("BasicDMCB");

    /**
     * BasicDownloadManagerDataCallback constructor.
     *
     * @param responseHandler
     *            The handler for the thread that we originated the job from.
     *            This handler will do all of our callbacks.
     * @param responseCall
     *            The DataManager callback that we will eventually call with
     *            the results.
     * @param job
     *            The job indicator where we will record progress.
     */
    public BasicDownloadManagerDataCallback(Handler responseHandler,
            DataManagerCallback responseCall, DataManagerJob job) {
        this.responseHandler = responseHandler;
        // The map is static and keyed by job ID, so a callback can be swapped through
        // modifyJobCallback while the download runs; the map holds the callback, not this object.
        callbackMap.put(job.jobID, responseCall);
        this.job = job;
    }

    /**
     * Reassigns the callback for a currently running job.
     * May be called from any worker thread (the callback map is synchronized).
     * Does nothing if the job has no registered callback.
     *
     * @param jobID
     *            The job ID to reassign the callback for.
     *
     * @param newCallback
     *            The new callback to change to, or null to remove the job's callback.
     */
    public static void modifyJobCallback(int jobID, DataManagerCallback newCallback) {
        DataManagerCallback oldCallback = callbackMap.get(jobID);

        // Only jobs still registered can be changed, so a finished job is never re-added to the
        // map.
        if (oldCallback == null) return;

        if (newCallback == null)
            callbackMap.remove(jobID);
        else
            callbackMap.put(jobID, newCallback);
    }

    /**
     * End method, what gets called on a successful completion of an operation.
     * This method processes the response, gets the original callback out of the map, creates the runnable, and posts it.
     */
    @Override
    public void callCompleted(Object state, Object data) {
        // processResponseData runs first so a decode failure is routed to callFailed before the
        // job is marked completed.
        try {
            data = processResponseData(data);
            // The callback is looked up at completion, so a swap made earlier by modifyJobCallback
            // takes effect; it may be null if the callback was removed.
            DataManagerCallback responseCall = callbackMap.get(job.jobID);
            // Completion is always recorded as authoritative.
            job.setCompleted(true);
            responseHandler.post(new JobCompletedRunner(responseCall, job, data));
            postSuccess();
            // Removed last, after the post, so the entry does not outlive the job.
            callbackMap.remove(job.jobID);
        }
        catch(IllegalArgumentException iae) {
            log.error("Error decoding response data: ", iae);
            callFailed(state, R.string.rentatix_basicDownloadManagerError);
        }
    }

    /**
     * Marks the job as failed.
     * Posts the fail() to the responseCall.
     * Removes from the jobID from the callback map.
     */
    @Override
    public void callFailed(Object state, int errorId) {
        // The failure id is stored before the post so the runner sees FAILED and its message.
        job.setJobFailed(errorId);
        DataManagerCallback responseCall = callbackMap.get(job.jobID);
        responseHandler.post(new JobFailedRunner(responseCall, job));
        postFailure();
        // Failure also clears the entry, so each job leaves the map on exactly one path.
        callbackMap.remove(job.jobID);
    }

    /**
     * Override to allow the subclass to process data and return the result object.
     *
     * @param data The data object to process.
     * @return The data object after processing.
     * @throws IllegalArgumentException : There was an error processing the data. Generally the result of a decode error.
     */
    protected Object processResponseData(Object data) throws IllegalArgumentException {
        // The default passes data through unchanged; subclasses throw IllegalArgumentException to
        // turn a decode error into failure.
        return data;
    }

    /**
     * Override this method to customize the failure message.
     *
     * @param baseFailureMessage
     *            The message produced automatically from the DownloadManager.
     */
    protected String getJobFailureMessage(String baseFailureMessage) {
        return "An error has occured in a download job" + baseFailureMessage;
    }

    /**
     * Override if you wish to take additional action on success.
     */
    protected void postSuccess() { }

    /**
     * Override if you wish to take additional action on failure.
     */
    protected void postFailure() { }
}
