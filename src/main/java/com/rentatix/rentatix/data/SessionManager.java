/*
 * Keeps the app's login session. It restores the last user from SharedPreferences, logs in
 * registered users, and registers a random-password super-guest account when no username is known.
 * Every server call is wrapped in a DownloadSessionRequest, which records itself in requestMap by
 * job id. The wrapper builds the HTTP request against the shared serverURL with the current
 * cookie, and it decides on redirects and retries. The retry handler and checkRetryRequired both
 * send HTTP errors through checkHttpRetryStatus. On a 401 or 403, that method pauses the
 * DownloadManager and runs a fresh login inline before retrying. Outcomes reach listeners through
 * the Notifier.
 */
package com.rentatix.rentatix.data;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Handler;
import android.util.Pair;

import com.rentatix.rentatix.ARClient.DownloadManagerCallback;
import com.rentatix.rentatix.ARClient.DownloadRequest;
import com.rentatix.rentatix.ARClient.DownloadStringRequest;
import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.AppProperties;
import com.rentatix.rentatix.interfaces.NotifierWorker;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.rentatix.sensors.Notifier;

import java.io.IOException;
import java.net.HttpRetryException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Allows the user to log in
 */
public class SessionManager {

    private static final ALog log = new ALog("sess");
    public static final String LastPressedTabSelector = "LastTab";

    /**
     * Preference store read in the constructor and rewritten by setUserDetails and
     * saveCurrentTabId; each write path commits synchronously.
     */
    private final SharedPreferences userDetails;

    private static final String UserNameSelector = "UserName";
    private static final String PasswordSelector = "Password";
    private static final String EmailSelector = "Email";
    private static final String SuperGuestSelector = "SuperGuest";
    private static final String UserIdSelector = "UserId";
    private static final String ServerURLSelector = "ServerURL";

    private final Notifier<SessionManagerLogonEvents> notifier;

    /**
     * Static, so one value is shared by every instance. It starts from AppProperties, is replaced
     * by the stored preference in each constructor, and can be rewritten by a permanent login
     * redirect. Relative request paths are resolved against it each time a request is built.
     */
    private static String serverURL = AppProperties.SERVER_URL;

    /**
     * Session cookie sent with every request built by getHTTPRequest; only a response carrying a
     * set-cookie header replaces it, and logout clears it.
     */
    private String cookie = null;
    private boolean loggedIn = false;

    private String username;
    private String password;
    private String email;
    private boolean superGuestUser;
    private String userId;
    public static final int DOWNLOAD_RETRY_COUNT = 3;
    private final static int MAX_NUM_REDIRECTS = 5;
    /**
     * Key in requestMap of the most recent login-related job. Each new login, register, password
     * or rename request overwrites it, so cancelPendingLogin reaches only the latest one.
     */
    private int pendingLoginId = -1;
    /**
     * Live requests by job id. Each DownloadSessionRequest constructor puts itself here, a
     * redirect replaces the entry under the same id, and completion, failure or a successful
     * cancel removes it. The synchronized wrapper makes each single get, put and remove atomic.
     */
    private final Map<Integer, DownloadSessionRequest> requestMap = Collections
            .synchronizedMap(new HashMap<Integer, DownloadSessionRequest>());
    private final DownloadManager downloadManager;

    /**
     * Shared Jackson mapper for login and register replies; failing on unknown properties is
     * switched off just before each of those requests is built.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Shape of the login and register replies: the payload is read from a top-level user field.
     */
    private static class LoginUser {
        public LoginDetails user;
    }

    /**
     * Restores the last user and server URL from the given preferences, attaches the Notifier to
     * the given handler, and creates the DownloadManager with a retry policy. The values are
     * loaded before any request, so attemptLogin() with no arguments reuses the stored
     * credentials.
     */
    public SessionManager(SharedPreferences userSettings,
                          Handler notificationThread) {

        // save the userprefs for later
        userDetails = userSettings;

        // Load the last known user
        username = userDetails.getString(UserNameSelector, null);
        password = userDetails.getString(PasswordSelector, null);
        email = userDetails.getString(EmailSelector, null);
        superGuestUser = userDetails.getBoolean(SuperGuestSelector, false);
        userId = userDetails.getString(UserIdSelector, null);
        // Assigns the static field, so constructing a second SessionManager also changes the
        // server URL seen by the first.
        serverURL = userDetails.getString(ServerURLSelector, serverURL);

        log.info("Retrieved user %1$s from stored preferences", username);

        // hook up our notification mechanism
        notifier = new Notifier<SessionManagerLogonEvents>("SessionManager",
                notificationThread);

        // Retry policy for I/O failures inside the DownloadManager. Below DOWNLOAD_RETRY_COUNT it
        // retries dropped responses, connect timeouts and unlisted I/O errors. It never retries
        // unknown hosts, socket errors or HttpRetryException, and it hands HTTP status errors to
        // checkHttpRetryStatus.
        final HttpRequestRetryHandler jobRetryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                boolean retry = false;
                // With DOWNLOAD_RETRY_COUNT of 3, execution counts 1 and 2 may retry and count 3
                // always stops, so a request runs at most three times.
                if (executionCount < DOWNLOAD_RETRY_COUNT) {
                    if (exception instanceof HttpResponseException) {
                        if (context != null) {
                            // The failing request's URI lets checkHttpRetryStatus tell server
                            // paths, which may trigger a re-login, from outside URLs.
                            HttpRequest httpRequest = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                            String url = httpRequest.getRequestLine().getUri();
                            HttpResponseException httpException = (HttpResponseException) exception;
                            retry = checkHttpRetryStatus(httpException, executionCount, url);
                        }
                    } else if (exception instanceof NoHttpResponseException || exception instanceof ConnectTimeoutException) {
                        // socket closed or connect timeout, retry
                        retry = true;
                    } else if (exception instanceof UnknownHostException || exception instanceof SocketException || exception instanceof HttpRetryException) {
                        // Possible network problems not to retry
                    } else {
                        retry = true;    // retry for other network errors
                    }
                }
                return retry;
            }
        };

        // The handler is an inner class, so its retries reach this instance's credentials and
        // serverURL through checkHttpRetryStatus.
        downloadManager = new DownloadManager(jobRetryHandler);
    }

    /**
     * Is logged on
     */
    public boolean isLoggedOn() {
        // True after a successful call in this session, or when a non-empty username was restored
        // or stored, so a returning user counts as logged on before any server call.
        return (loggedIn || (username != null && !("".equals(username))));
    }

    /**
     * Attempt a login with the last username and password used
     */
    public void attemptLogin() {
        attemptLogin(username, password);
    }

    /**
     * Attempt a login with the supplied credentials
     *
     * @param username username to login with
     * @param password password to login with
     */
    public void attemptLogin(final String username, final String password) {

        // already logged in as a registered user
        if (!superGuestUser && loggedIn) {
            // A registered user who is already logged in gets an immediate success. A super-guest
            // always goes back to the server, and a null username falls through to registering a
            // new super-guest.
            fireLoginSuccess();
        } else if (username != null) {

            // Null means the credentials were empty; the failure has already been fired, so
            // nothing is submitted.
            DownloadSessionRequest request = getLogonRequest(username, password);
            if (request != null) {
                downloadManager.submitJob(request);
            }

        } else {

            // else use super-guest
            createSuperGuestUser();

        }
    }

    /**
     * Builds, but does not submit, the login job for the given credentials and registers it in
     * requestMap under a new pendingLoginId. Empty or null credentials fire logonFailed and yield
     * null. Used by attemptLogin, which submits the result, and by checkHttpRetryStatus, which
     * runs it inline.
     */
    private DownloadSessionRequest getLogonRequest(final String username, final String password) {
        DownloadSessionRequest request;

        // username and password must both be present
        if (username == null || username.length() == 0 || password == null ||
                password.length() == 0) {
            fireLoginFailed(R.string.rentatix_InvalidUsernameOrPassword);
            request = null;
        } else {
            final DownloadStringRequest loginRequest = new DownloadStringRequest("/phone/login");
            loginRequest.addParameter("username", username);
            loginRequest.addParameter("password", password);

            // Set on the shared mapper before the reply is read, so extra fields in the reply do
            // not make parsing fail.
            mapper.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            loginRequest.setCallback(new DownloadManagerCallback() {
                @Override
                public void callFailed(Object object, int failureMessageId) {
                    fireLoginFailed(failureMessageId);
                }

                @Override
                public void callCompleted(Object object, Object data) {
                    try {
                        // The reply's user object supplies the user id and email. Any parse or I/O
                        // error fires LoginFailure and returns before the session fields change.
                        LoginDetails details = mapper.readValue((String) data, LoginUser.class).user;
                        userId = details.getUserId();
                        email = details.getEmail();
                        // Logging in under a different name than the current one clears the
                        // super-guest flag; logging in again under the same name keeps it.
                        if (!username.equals(SessionManager.this.username)) {
                            superGuestUser = false;
                        }
                        // Runs after the flag update because setUserDetails persists the
                        // superGuestUser field, not a parameter.
                        setUserDetails(username, password, email, userId);
                    } catch (JsonParseException e) {
                        log.error("Login Failed, JsonParseException: ", e);
                        fireLoginFailed(R.string.rentatix_LoginFailure);
                        return;
                    } catch (JsonMappingException e) {
                        log.error("Login Failed, JsonMappingException: ", e);
                        fireLoginFailed(R.string.rentatix_LoginFailure);
                        return;
                    } catch (IOException e) {
                        log.error("Login Failed, IOException: ", e);
                        fireLoginFailed(R.string.rentatix_LoginFailure);
                        return;
                    }
                    log.info("login succeeded for user " + username);

                    // Session fields are set only after the details were stored; listeners are
                    // notified last.
                    loggedIn = true;
                    SessionManager.this.username = username;
                    SessionManager.this.password = password;

                    fireLoginSuccess();
                }
            });

            loginRequest.setPriority(1);

            // remember the job id so that cancelPendingLogin can cancel it
            pendingLoginId = new DataManagerJob().jobID;

            // submit the user to be logged in
            request = new DownloadSessionRequest(loginRequest, true, pendingLoginId);
        }
        return request;
    }

    /**
     * Turns the current account into a named one with two chained jobs. The password change is
     * sent first, and only its success submits the rename. The rename's success marks the session
     * as a logged-in registered user, and a failure at either step fires logonFailed.
     */
    public void requestCreateUser(final String username, final String password, final String emailAddr){
        DownloadStringRequest request = new DownloadStringRequest("/user/changePassword");
        // The old password is the one held in the session, so this needs an account whose password
        // is known here.
        request.addParameter("oldPassword", this.password);
        request.addParameter("newPassword", password);

        request.setCallback(new DownloadManagerCallback() {
            @Override
            public void callFailed(Object object, int failureMessageId) {
                log.info("Change password failed for user " + username);
                fireLoginFailed(failureMessageId);
            }

            @Override
            public void callCompleted(Object object, Object data) {
                // Stores the new name and password before the rename runs; the stored email and
                // user id are kept because both are passed as null.
                SessionManager.this.password = password;
                setUserDetails(username, password, null, null);
                requestRenameUser(username, password, emailAddr);
            }
        });

        request.setPriority(1);

        // remember the job id so that cancelPendingLogin can cancel it
        pendingLoginId = new DataManagerJob().jobID;

        // submit the user to be logged in
        downloadManager.submitJob(new DownloadSessionRequest(request, true, pendingLoginId));
    }

    /**
     * Second step of requestCreateUser. It is submitted with isLoginRequest false, so an HTTP
     * error here may be retried through checkHttpRetryStatus, and a permanent redirect does not
     * move the server.
     */
    private void requestRenameUser(final String username, final String password, final String emailAddr){
        DownloadStringRequest request = new DownloadStringRequest("/user/rename");
        request.addParameter("username", username);

        request.setCallback(new DownloadManagerCallback() {
            @Override
            public void callFailed(Object object, int failureMessageId) {
                log.info("Rename user failed for user " + username);
                fireLoginFailed(failureMessageId);
            }

            @Override
            public void callCompleted(Object object, Object data) {
                SessionManager.this.username = username;
                SessionManager.this.email = emailAddr;
                // Cleared before setUserDetails so the stored flag reads false as well.
                SessionManager.this.superGuestUser = false;
                setUserDetails(username, password, emailAddr, null);
                log.info("Account renamed for user " + SessionManager.this.username);
                loggedIn = true;
                fireLoginSuccess();
            }
        });

        request.setPriority(1);
        pendingLoginId = new DataManagerJob().jobID;
        downloadManager.submitJob(new DownloadSessionRequest(request, false, pendingLoginId));
    }

    /**
     * Registers an anonymous account with a freshly generated password and the device's current
     * location. The server picks the username, which is stored with the password and the
     * super-guest flag set.
     */
    private void createSuperGuestUser() {
        final DownloadStringRequest request = new DownloadStringRequest("/phone/register");

        // choose a random password
        final String newPassword = generatePassword();
        request.addParameter("password", newPassword);

        mapper.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // supply the current location
        final LatLong location = AppContext.getAppContext().getLocationCentral().getLocationAsLatLong();
        request.addParameter("latitude", location.getLatitudeDouble());
        request.addParameter("longitude", location.getLongitudeDouble());

        request.setCallback(new DownloadManagerCallback() {
            @Override
            public void callFailed(Object object, int failureMessageId) {
                // A failure arriving once the session is already logged in is dropped without
                // notifying listeners.
                if (loggedIn) {
                    // already logged in, ignore the failure
                } else {
                    log.info("Create user failed for user " + username);
                    fireLoginFailed(failureMessageId);
                }
            }

            @Override
            public void callCompleted(Object object, Object data) {
                try {
                    LoginDetails details = mapper.readValue((String) data, LoginUser.class).user;
                    userId = details.getUserId();
                    username = details.getUserName();
                    password = newPassword;
                    // Set before setUserDetails so the stored flag is true.
                    superGuestUser = true;
                    setUserDetails(username, password, null, userId);
                } catch (JsonParseException e) {
                    log.error("Login Failed, JsonParseException: ", e);
                    fireLoginFailed(R.string.rentatix_LoginFailure);
                    return;
                } catch (JsonMappingException e) {
                    log.error("Login Failed, JsonMappingException: ", e);
                    fireLoginFailed(R.string.rentatix_LoginFailure);
                    return;
                } catch (IOException e) {
                    log.error("Login Failed, IOException: ", e);
                    fireLoginFailed(R.string.rentatix_LoginFailure);
                    return;
                }
                log.info("Account created for user" + username);
                loggedIn = true;
                fireLoginSuccess();
            }
        });

        request.setPriority(1);
        pendingLoginId = new DataManagerJob().jobID;
        downloadManager.submitJob(new DownloadSessionRequest(request, true, pendingLoginId));
    }

    /**
     * Persists credentials in two committed edits: the name, password and super-guest keys are
     * removed first, then rewritten. The flag written comes from the superGuestUser field, so
     * callers update it beforehand. A null email keeps the stored email, and a null user id keeps
     * the stored id.
     */
    private void setUserDetails(String username, String password, String email, String userId) {
        ArrayList<Pair<String, Object>> vals;
        ArrayList<String> toDelete;

        // clear the last details
        toDelete = new ArrayList<String>(
                Arrays.asList(
                        new String[]{
                                UserNameSelector,
                                PasswordSelector,
                                SuperGuestSelector
                        }
                )
        );

        unsetPreferenceObjects(toDelete);

        // set the new ones
        vals = new ArrayList<Pair<String, Object>>();
        vals.add(new Pair<String, Object>(UserNameSelector, username));
        vals.add(new Pair<String, Object>(PasswordSelector, password));
        if (email != null) {
            vals.add(new Pair<String, Object>(EmailSelector, email));
        }
        if (userId != null) {
            toDelete = new ArrayList<String>(
                    Arrays.asList(
                            new String[]{
                                    UserIdSelector
                            }
                    )
            );
            unsetPreferenceObjects(toDelete);
            vals.add(new Pair<String, Object>(UserIdSelector, userId));
        }
        vals.add(new Pair<String, Object>(SuperGuestSelector, superGuestUser));

        // A null username or password matches none of the types in setPreferenceObjects and makes
        // it throw.
        setPreferenceObjects(vals);
    }

    /**
     * Builds a 10-character password. Each character is drawn by SecureRandom uniformly from a
     * pool of lower-case letters, upper-case letters, digits and the three symbols, copied in
     * order into allowedChars.
     */
    private String generatePassword() {
        Random rand = new SecureRandom();

        char[] alphaLower = "abcdefghijklmnopqrstuvwyz".toCharArray();
        char[] alphaUpper = new String(alphaLower).toUpperCase().toCharArray();
        char[] numerics = "0123456789".toCharArray();
        char[] special = ".-_".toCharArray();
        // Sized as the sum of the four arrays so the loops below fill it exactly: 25 + 25 + 10 + 3
        // = 63 slots.
        char[] allowedChars = new char[alphaLower.length + alphaUpper.length + numerics.length + special.length];

        int i = 0;
        for(char c : alphaLower){
            allowedChars[i++] = c;
        }

        for(char c : alphaUpper){
            allowedChars[i++] = c;
        }

        for(char c : numerics){
            allowedChars[i++] = c;
        }

        for(char c : special){
            allowedChars[i++] = c;
        }

        StringBuffer sb = new StringBuffer();

        for (int j = 0; j < 10; j++) {
            // nextInt is bounded by the pool length, so every index is in range.
            sb.append(allowedChars[rand.nextInt(allowedChars.length)]);
        }

        return sb.toString();
    }

    /**
     * @return the username which is logged in
     */
    public String getUserName() {
        return username;
    }

    /**
     * @return true if the current user is a super-guest user
     */
    public boolean isSuperGuestUser() {
        return superGuestUser;
    }

    /**
     * Attempts to cancel the pending logon request. If it is already being
     * processed by the download manager, only its callback is removed.
     */
    public void cancelPendingLogin() {
        // Cancels whichever login-related job last set pendingLoginId. cancelDownloadJob handles
        // the queued and the running case differently.
        cancelDownloadJob(pendingLoginId);
    }

    /**
     * Log out the current user
     */
    public void logout() {
        log.info("User %1$s logging out", username);

        // Only in-memory state is cleared; the stored preferences are not touched here, so a new
        // SessionManager would restore the same user.
        cookie = null;
        loggedIn = false;
        username = null;

        notifier.notify(new NotifierWorker<SessionManagerLogonEvents>() {
            @Override
            public void Notify(SessionManagerLogonEvents itemToNotify) {
                if (itemToNotify != null) {
                    itemToNotify.loggedOff();
                }
            }
        });

    }

    public void saveCurrentTabId(String currentTabId) {
        ArrayList<Pair<String, Object>> vals = new ArrayList<Pair<String, Object>>();
        vals.add(new Pair<String, Object>(LastPressedTabSelector, currentTabId));
        setPreferenceObjects(vals);
    }

    /**
     * Writes each pair by its runtime type (String, Boolean or Integer) in one edit. Any other
     * type, including null, throws UnsupportedOperationException before commit, so none of the
     * pairs are saved. Returns the result of commit.
     */
    private boolean setPreferenceObjects(Collection<Pair<String, Object>> values) {

        // Edit the saved preferences and update
        Editor editor = userDetails.edit();

        for (Pair<String, Object> item : values) {
            if (item.second instanceof String) {
                editor.putString(item.first, (String) item.second);
            } else if (item.second instanceof Boolean) {
                editor.putBoolean(item.first, (Boolean) item.second);
            } else if (item.second instanceof Integer) {
                editor.putInt(item.first, (Integer) item.second);
            } else {
                throw new UnsupportedOperationException();
            }
        }

        return editor.commit();
    }

    /**
     * Removes the given keys in one committed edit; keys that are not present are simply ignored
     * by the editor.
     */
    private boolean unsetPreferenceObjects(Collection<String> strings) {

        // Edit the saved preferences and remove the selectors identified
        Editor editor = userDetails.edit();

        for (String item : strings) {
            editor.remove(item);
        }

        return editor.commit();
    }

    public void registerForLogonEvents(SessionManagerLogonEvents target) {
        notifier.add(target);
    }

    public void unregisterForLogonEvents(SessionManagerLogonEvents target) {
        notifier.remove(target);
    }

    /**
     * Wraps an outside request as a non-login job. The wrapper registers itself in requestMap
     * under the caller's job id, replacing any entry already using that id.
     */
    public void submitDownloadJob(int jobId, DownloadRequest<?> request) {
        DownloadSessionRequest sessionRequest = new DownloadSessionRequest(request, jobId);
        downloadManager.submitJob(sessionRequest);
    }

    /**
     * An id missing from the map is ignored: the job has finished, has failed, or was never
     * created.
     */
    public void cancelDownloadJob(Integer jobId) {
        DownloadSessionRequest request = requestMap.get(jobId);

        // Check the job still exists. If it does not then it has already completed and is no longer accessible
        if (request != null) {
            boolean jobCancelled = downloadManager.cancelJob(request);
            if (jobCancelled) {    // we will not get a completion callback so remove it from the request map.
                log.info("Cancelled job %1s", jobId);
                requestMap.remove(jobId);
            } else {    // the job is already running, just remove the callback to ensure callbacks do nothing.
                log.info("Unable to cancel job %1s, Removing callback", jobId);
                request.cancelCallback();
            }
        }
   }

    /**
     * Per-job wrapper driven by the DownloadManager. It builds the HTTP request, follows
     * redirects, decides whether a response needs a retry, stores the cookie and reads the body,
     * then reports through callCompleted or callFailed. For a login request, an HTTP error is
     * never retried, and a permanent redirect moves serverURL.
     */
    public class DownloadSessionRequest implements Comparable<DownloadSessionRequest> {

        private final DownloadRequest<?> dataRequest;
        private final boolean isLoginRequest;
        private final String finalURL;
        private final int jobId;

        private DownloadSessionRequest(DownloadRequest<?> dataRequest, int jobId) {
            this(dataRequest, false, jobId);
        }

        /**
         * Registering in the constructor makes a request cancellable from the moment it exists,
         * before it is submitted.
         */
        private DownloadSessionRequest(DownloadRequest<?> dataRequest, boolean isLoginRequest, int jobId) {
            this.dataRequest = dataRequest;
            this.isLoginRequest = isLoginRequest;
            this.finalURL = dataRequest.url;
            this.jobId = jobId;
            requestMap.put(jobId, this);
        }

        /**
         * Redirect copy: it keeps the job id, data request and login flag but targets the new URL,
         * and it takes over the requestMap entry so a cancel reaches the live request.
         */
        private DownloadSessionRequest(DownloadSessionRequest downloadRequest, String newURL) {
            this.dataRequest = downloadRequest.dataRequest;
            this.jobId = downloadRequest.jobId;
            this.isLoginRequest = downloadRequest.isLoginRequest;
            this.finalURL = newURL;
            requestMap.put(jobId, this);
        }

        /**
         * The map entry is removed before the callback runs, so a later cancel finds nothing;
         * every success reports the server as up.
         */
        public void callCompleted() {
            requestMap.remove(jobId);
            AppContext.getAppContext().getConnectionManager().serverUp();
            dataRequest.doSuccessCallback();
        }

        /**
         * Any failure, including an HTTP error that was not retried, marks the server down before
         * the failure callback gets the message id.
         */
        public void callFailed(int failureMessageId) {
            requestMap.remove(jobId);
            log.info("Job %1$s failed.", finalURL);
            AppContext.getAppContext().getConnectionManager().serverDown();
            dataRequest.doFailureCallback(failureMessageId);
        }

        /**
         * Clearing the callback leaves the running download alone but makes its completion do
         * nothing.
         */
        public void cancelCallback() {
            dataRequest.setCallback(null);
        }

        public HttpUriRequest getHTTPRequest() {
            boolean urlIsRelative = checkRelativePath();
            // A path starting with / is joined to serverURL at build time, so a server change
            // applies to the next attempt. Absolute URLs, such as redirect targets, are used as
            // given.
            String actualURL = urlIsRelative ? serverURL + finalURL : finalURL;
            return DataUtils.getHttpRequest(actualURL, dataRequest.getParams(), dataRequest.files, dataRequest.isPost, cookie);
        }

        // url relative to the server URL
        private boolean checkRelativePath() {
            // Expects a non-empty URL, since charAt(0) throws on an empty string.
            return finalURL.charAt(0) == '/';
        }

        /**
         * Returns a follow-up request for a 301, 302 or 307 that carries a Location header, while
         * attemptCounter is at most MAX_NUM_REDIRECTS; otherwise it returns null. For example,
         * attempt 6 returns null even for a 302.
         */
        public DownloadSessionRequest getRedirectRequest(HttpResponse response, int attemptCounter) {
            DownloadSessionRequest dsr;

            final int rc = response.getStatusLine().getStatusCode();

            Header locationHeader = response.getFirstHeader("location");

            // check for re-direct
            if (locationHeader != null && attemptCounter <= MAX_NUM_REDIRECTS && (rc == HttpStatus.SC_MOVED_PERMANENTLY || rc == HttpStatus.SC_MOVED_TEMPORARILY || rc == HttpStatus.SC_TEMPORARY_REDIRECT)) {
                String location = locationHeader.getValue();

                // a permanent redirect of a login moves the server
                if (rc == HttpStatus.SC_MOVED_PERMANENTLY && isLoginRequest) {
                    // A 301 to a login request moves serverURL only when the target has a scheme
                    // and a host, and that scheme matches the current one. Only the scheme and
                    // authority are kept, so the path is dropped. Every later relative request
                    // then goes to the new server; in all cases the redirect itself is still
                    // followed.
                    try {
                        URI uri = new URI(location);
                        String currentScheme = Uri.parse(serverURL).getScheme();
                        if (uri.getScheme() != null && uri.getAuthority() != null
                                && uri.getScheme().equalsIgnoreCase(currentScheme)) {
                            Builder builder = new Uri.Builder();
                            builder.scheme(uri.getScheme());
                            builder.authority(uri.getAuthority());
                            serverURL = builder.build().toString();
                            log.info("Set new server URL: " + serverURL);
                        } else {
                            log.error("Not changing server URL for redirect to %1s", location);
                        }
                    } catch (URISyntaxException e) {
                        log.error("Error parsing redirect uri", e);
                    }
                }

                log.info("Redirecting %1s to %2s", this.finalURL, location);
                dsr = new DownloadSessionRequest(this, location);
            } else {
                dsr = null;
            }

            return dsr;
        }

        /**
         * Returns false for a usable 200 response and true when the caller should retry; otherwise
         * it throws an HttpResponseException carrying the status. A 200 for a server path without
         * the X-Rentatix-User header counts as a 403, unless the request allows guest data.
         */
        public boolean checkRetryRequired(int downloadAttempts, HttpResponse response) throws HttpResponseException {
            final int rc = response.getStatusLine().getStatusCode();
            final HttpResponseException responseException;

            if (rc == HttpStatus.SC_OK) {

                // if we are checking access to guest data
                if (checkRelativePath() && response.getFirstHeader("X-Rentatix-User") == null && !dataRequest.isGuestDataAllowed()) {
                    // it's not our data
                    responseException = new HttpResponseException(HttpStatus.SC_FORBIDDEN, "Guest data retrieved but not permitted for " + finalURL);
                } else {
                    // it worked
                    return false;
                }
            } else {
                log.error("Error occured for %1$s. Unexpected HTTP response: " + rc, finalURL);
                responseException = new HttpResponseException(rc, "Unexpected HTTP response for " + finalURL);
            }

            // Login requests always throw here, so a failed login is never retried and cannot
            // start another inline re-login.
            if (isLoginRequest) {
                log.error("login failed. Not retrying");
                throw responseException;
            } else {
                // For example, a 404 on attempt 2 returns true and a 503 throws; a 401 or 403 may
                // first run a fresh login inline.
                if (!checkHttpRetryStatus(responseException, downloadAttempts, finalURL)) {
                    throw responseException;
                }
            }

            return true;
        }

        public void getResponseData(HttpResponse response) throws Exception {
            dataRequest.getResponseData(response);
        }

        /**
         * Keeps the previous cookie when a response has no set-cookie header; only the first such
         * header is used.
         */
        public void getCookie(HttpResponse response) {
            Header cookieHeader = response.getFirstHeader("set-cookie");
            String newCookie = cookieHeader == null ? null : cookieHeader.getValue();
            if (newCookie != null) {
                cookie = newCookie;
            }
        }

        public DownloadRequest<?> getDataRequest() {
            return dataRequest;
        }

        /**
         * Ordering is delegated entirely to the wrapped requests; redirect copies compare the same
         * as their originals.
         */
        @Override
        public int compareTo(DownloadSessionRequest another) {
            return dataRequest.compareTo(another.dataRequest);
        }
    }

    /**
     * Decides whether an HTTP error is worth another attempt, given fewer than
     * DOWNLOAD_RETRY_COUNT executions. Codes 400, 409 and 500 to 505 are final. Any other code
     * except 401 and 403, such as 404 or 429, is retried. A 401 or 403 is retried only on a server
     * URL, after a successful inline re-login.
     */
    private boolean checkHttpRetryStatus(HttpResponseException httpException, int executionCount, String url){
        boolean retry = false;
        if (executionCount < DOWNLOAD_RETRY_COUNT) {
            int status = httpException.getStatusCode();
            if (status == 401 || status == 403) {
                // check for "invalid cookie" and attempt to reacquire login cookie.
                if (url.startsWith(serverURL) || url.startsWith("/")) {
                    log.error("403 Error occured in Rentatix request. Retrying login");
                    try {
                        // Reuses the stored credentials; with none stored, getLogonRequest fires
                        // logonFailed and returns null.
                        DownloadSessionRequest sessionRequest = getLogonRequest(username, password);

                        // Stop all jobs, then perform the logon job
                        downloadManager.pause();
                        // The manager is paused first so no other job runs with the stale cookie
                        // while the login goes through.
                        downloadManager.runJobImmediately(sessionRequest);
                        // Invoking the completion here removes the login from requestMap and runs
                        // its callback, which stores the new session and notifies listeners.
                        sessionRequest.callCompleted();
                        retry = true;
                    } catch (Exception jobException) {
                        log.error("Invalid cookie and unable to reacquire: ", jobException);
                        fireLoginFailed(R.string.rentatix_loginCookieError);
                        // return false so the original request fails with the error message
                    } finally {
                        // In finally so the manager resumes whether or not the re-login worked.
                        downloadManager.restart();
                    }

                } else {
                    retry = false;
                }
            } else if (status != 500 && status != 501 && status != 502 && status != 503 && status != 504 && status != 505 && status != 409 && status != 400) {
                retry = true;
            }
        }
        return retry;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Every listener receives the string resource id of the failure reason through the Notifier.
     */
    private void fireLoginFailed(final int failureMessageId) {
        // fire a logon failure notification
        log.info("Login failed: %s", failureMessageId);
        notifier.notify(new NotifierWorker<SessionManagerLogonEvents>() {
            @Override
            public void Notify(SessionManagerLogonEvents itemToNotify) {
                itemToNotify.logonFailed(failureMessageId);
            }
        });
    }

    /**
     * Carries no data; listeners read the result through getUserName, isSuperGuestUser and
     * getUserId.
     */
    private void fireLoginSuccess() {
        notifier.notify(new NotifierWorker<SessionManagerLogonEvents>() {
            @Override
            public void Notify(SessionManagerLogonEvents itemToNotify) {
                itemToNotify.logonSucceeded();
            }
        });
    }

}
