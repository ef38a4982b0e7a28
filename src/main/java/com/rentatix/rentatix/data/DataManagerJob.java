package com.rentatix.rentatix.data;

import com.rentatix.rentatix.ARClient.DownloadRequest;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parent of all DataManager Jobs.
 * All job-specific subclasses should be a subclass of DataManagerJob.
 * Keeps track of uniquely identifying this DataManager job (from other active jobs).
 * Keeps track of the jobs state, including the success, failure, and cancel states.
 * Provides status reporting information.
 *
 */
public class DataManagerJob {

    /**
     * Creates serial numbers for the jobs.
     */
    private final static AtomicInteger serialNumber = new AtomicInteger();
    /**
     * Used for logging output.
     */
    private final static ALog log = new ALog("dataman");

    /**
     * The ID used to track this job. Unique among all currently active jobs.
     */
    public final int jobID;

    /**
     * The job status.
     */
    private JobStatus status;

    /**
     * String resource id describing the failure.
     */
    private int failureMessageId;

    /**
     * Information on the state surrounding the job.
     */
    private final Object state;

    /**
     * Job status values.
     */
    public enum JobStatus
    {
        /** The job is actively processing. */
        ACTIVE,
        /** The job has been cancelled. (inactive) */
        CANCELLED,
        /** The cancellation has been requested, but not yet completed. (Still active)  */
        CANCELREQUESTED,
        /** The job has been successfully completed, but additional data may come in that contradicts the data received. */
        COMPLETED,
        /**
         * The job has been successfully completed, and the data returned is guaranteed to be the same as what would be returned in the future.
         */
        AUTHORITATIVE,
        /** The job has failed. (inactive) */
        FAILED
    };

    /**
     * A job with no state object.
     */
    public DataManagerJob() {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param state
     *            Information on the state surrounding the job that we need to
     *            keep track of.
     */
    public DataManagerJob(Object state) {
        // IDs rise from zero across all jobs in the process and are never reused while the counter
        // does not wrap.
        jobID = serialNumber.getAndIncrement();
        status = JobStatus.ACTIVE;
        this.state = state;
    }

    /**
     * Getter for the state object.
     */
    public Object getState() {
        return state;
    }

    /**
     * Returns the JobStatus indicating the success or failure of this job.
     */
    public JobStatus getStatus() {
        return status;
    }

    /**
     * Tells whether or not a job is active. This is the opposite of inactive. Indicates that a job is currently happening.
     */
    public boolean isActive() {
        // COMPLETED and CANCELREQUESTED count as active because more data or a cancel may still
        // arrive.
        return status != JobStatus.FAILED && status != JobStatus.AUTHORITATIVE && status != JobStatus.CANCELLED;
    }

    /**
     * Tells if a cancellation has been requested.
     */
    public boolean isCancelRequested() {
        // True both while a cancel is pending and after it is done.
        return status == JobStatus.CANCELLED || status == JobStatus.CANCELREQUESTED;
    }

    /**
     * Tells if the job has been cancelled already.
     */
    public boolean isCancelled() {
        return status == JobStatus.CANCELLED;
    }

    /**
     * Tells if the job has returned results, whose authoritative status can be checked by the status value.
     */
    public boolean hasReturnedResults() {
        return status == JobStatus.COMPLETED || status == JobStatus.AUTHORITATIVE;
    }

    /**
     * Tells if the job has been finished, and no new data will be returned from it.
     */
    public boolean isJobFinished() {
        // COMPLETED is not finished because later data may still replace it.
        return status == JobStatus.CANCELLED || status == JobStatus.FAILED || status == JobStatus.AUTHORITATIVE;
    }

    /**
     * Requests that a cancellation be issued on this job, if it is still active.
     */
    public void requestCancel() {
        // Only an ACTIVE job can move to CANCELREQUESTED; completed, failed or cancelled jobs keep
        // their status.
        if(status == JobStatus.ACTIVE) {
            status = JobStatus.CANCELREQUESTED;
        }
    }

    /**
     * Sets the status as having been cancelled. (Inactive)
     */
    public void setCanceled()
    {
        // Sets CANCELLED from any status, with no check.
        status = JobStatus.CANCELLED;
    }

    /**
     * Sets the state as having successfully completed.
     * @param isAuthoratative Whether or not the job is authoratative. See Authoratative state for more details.
     */
    public void setCompleted(boolean isAuthoratative) {
        // The flag picks AUTHORITATIVE, which ends the job, or COMPLETED, which leaves it active.
        status = isAuthoratative ? JobStatus.AUTHORITATIVE : JobStatus.COMPLETED;
    }

    /**
     * Returns the failure message as a String.
     */
    public String getFailureMessage() {
        // Before setJobFailed the id is 0, so this only gives a message after a failure is set.
        return AppContext.getAppContext().getString(failureMessageId);
    }

    public int getFailureMessageId() {
        return failureMessageId;
    }

    /**
     * Sets the status as having failed. This is the opposite of successful. Sets the error message and logs it.
     * Inactive.
     */
    public void setJobFailed(int errorId) {
        status = JobStatus.FAILED;
        failureMessageId = errorId;
        // The id is stored first because logging reads it back through getFailureMessage.
        logFailure();
    }

    /**
     * Logs the current failure string.
     */
    private void logFailure() {
        // Arguments are indexed, so the job id is printed before the message though passed second.
        log.error("job %2$d failed: %1$s", getFailureMessage(), jobID);
    }

    /**
     * Gets extra information for the logSuccess()
     * @param results -  the success object
     */
    private String getExtraLogSuccessInfo(Object results) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%1$s ", getStatus().toString()));
        if (results instanceof String) {
            sb.append(String.format("\"%1$s\" ", (String)results));
        }
        else if (results instanceof JSONArray) {
            sb.append(String.format("%1$d items", ((JSONArray)results).length()));
        }
        else if (results instanceof JSONObject) {
            // names() is null for an empty object
            JSONArray names = ((JSONObject)results).names();
            // For objects the key names are logged, not a count.
            sb.append(String.format("%1$s items", names != null ? names.toString() : "[]"));
        }
        else {
            sb.append("[unrecognized type]");
        }

        return sb.toString();
    }

    /** Method to call when you want to log a successfully finished call. */
    public void logSuccess(Object results) {
        log.info("job %1$d succeeded %2$s", jobID, getExtraLogSuccessInfo(results));
    }

    /**
     * Logs a method entry with a download request (use when a job makes a DownloadRequest).
     * @param methodName - The name of the method being logged.
     * @param dr - The download request being called
     */
    public void logCalled(String methodName, DownloadRequest<?> dr) {
        if(dr != null) {
            log.info("Job %1$d, %2$s, DownloadRequest %3$d", jobID, methodName, dr.serialNumber);
        }
        else {
            log.info("Job %1$d, %2$s", jobID, methodName);
        }
    }
}
