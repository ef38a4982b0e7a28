/*
 * Sends JSON requests to a web service in the background and turns each JSON answer into a typed
 * response for a listener. Each public call builds its body with newRequest, then starts an
 * ApiTask subclass whose read method parses the answer. doInBackground runs post and read off the
 * UI thread. onPostExecute reports GOOD with the parsed object, or ERROR with null. The base URL
 * is read from preferences when each task is built, so a changed setting applies only to later
 * calls.
 */
package com.selteria.utils.http;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EventObject;

/**
 * Client of the Logodrive web service. Each call posts a JSON object to the service's base URL
 * (the SERGE setting LOGODRIVE_URL) plus the call's path, in the background, and hands the JSON
 * answer to the listener on the UI thread.
 */
public class ApiEngine {
	public static final String defaultLogodriveUrl = "http://logodrive.vendor.example/api";
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int timeout = 15000;

	public enum API_RESULT {
		GOOD, ERROR
	}

	public enum RESULT {
		SUCCESS, FAILED
	}

	public enum REGISTERED {
		TRUE, FALSE
	}

	public interface ApiListener {
		public void onApiReturn(ApiListenerEvent event);
	}

	public static class ApiListenerEvent extends EventObject {
		/**
		 * ERROR exactly when data is null; GOOD data holds whatever read returned.
		 */
		private API_RESULT apiResult;
		private Object data;

		public ApiListenerEvent(Object source, API_RESULT apiResult, Object data) {
			super(source);
			this.apiResult = apiResult;
			this.data = data;
		}

		public API_RESULT getApiResult() {
			return apiResult;
		}

		public Object getData() {
			return data;
		}
	}

	public static class LogoDriveSubmitResponse {
		private RESULT added;
		private REGISTERED registered;
		private String failMessage;

		LogoDriveSubmitResponse(JSONObject answer) throws JSONException {
			// A missing "added" key makes getString throw, and a value other than SUCCESS or
			// FAILED makes valueOf throw; doInBackground catches either and the listener gets
			// ERROR.
			added = RESULT.valueOf(answer.getString("added"));
			// An answer without "registered" counts as FALSE.
			registered = REGISTERED.valueOf(answer.optString("registered", "FALSE"));
			// Absent keys give an empty string here, not null.
			failMessage = answer.optString("failMessage");
		}

		public RESULT getAdded() {
			return added;
		}

		public REGISTERED getRegistered() {
			return registered;
		}

		public String getFailMessage() {
			return failMessage;
		}
	}

	public static class LogoDriveLoginResponse {
		private RESULT auth;

		LogoDriveLoginResponse(JSONObject answer) throws JSONException {
			auth = RESULT.valueOf(answer.getString("auth"));
		}

		public RESULT getAuth() {
			return auth;
		}
	}

	public static class LogoDriveNewUserResponse {
		private RESULT created;
		private String failMessage;

		LogoDriveNewUserResponse(JSONObject answer) throws JSONException {
			created = RESULT.valueOf(answer.getString("created"));
			failMessage = answer.optString("failMessage");
		}

		public RESULT getCreated() {
			return created;
		}

		public String getFailMessage() {
			return failMessage;
		}
	}

	/** Submits a title and URL for the logo picture the server already holds as driveId. */
	public static void submitLogoDrive(Context c, String apiKey, ApiListener listener, String title, String url, String driveId) {
		JSONObject request = newRequest(apiKey, driveId, "title", title, "url", url);
		new ApiTask(c, "/submit", request, listener) {
			Object read(JSONObject answer) throws JSONException {
				return new LogoDriveSubmitResponse(answer);
			}
		}.execute();
	}

	/** Signs in an existing user and binds the drive to that user. */
	public static void registerExistingLogodriveUser(Context c, String apiKey, ApiListener listener, String username, String password, String driveId) {
		JSONObject request = newRequest(apiKey, driveId, "username", username, "password", password);
		new ApiTask(c, "/login", request, listener) {
			Object read(JSONObject answer) throws JSONException {
				return new LogoDriveLoginResponse(answer);
			}
		}.execute();
	}

	/** Signs up a new user and binds the drive to that user. */
	public static void addNewLogodriveUser(Context c, String apiKey, ApiListener listener, String firstName, String lastName, String email,
			String username, String password, String passwordHint, String gender, String zip, String driveId) {
		JSONObject request = newRequest(apiKey, driveId, "firstName", firstName, "lastName", lastName, "email", email, "username", username,
				"password", password, "passwordHint", passwordHint, "gender", gender, "zip", zip);
		new ApiTask(c, "/users", request, listener) {
			Object read(JSONObject answer) throws JSONException {
				return new LogoDriveNewUserResponse(answer);
			}
		}.execute();
	}

	/**
	 * namesAndValues is read as name, value pairs and must have an even length, or
	 * namesAndValues[i + 1] runs past the end. For example ("title", "T", "url", "u") gives
	 * apiKey, driveId, title=T and url=u. A pair reusing the name apiKey or driveId replaces the
	 * earlier value.
	 */
	private static JSONObject newRequest(String apiKey, String driveId, String... namesAndValues) {
		JSONObject request = new JSONObject();
		try {
			request.put("apiKey", apiKey);
			request.put("driveId", driveId);
			for (int i = 0; i < namesAndValues.length; i += 2) {
				request.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {
			// Rethrown unchecked so the public calls need not declare JSONException.
			throw new IllegalArgumentException(e);
		}
		return request;
	}

	private static abstract class ApiTask extends AsyncTask<Void, Void, Object> {
		private String url;
		private JSONObject request;
		private ApiListener listener;

		ApiTask(Context c, String path, JSONObject request, ApiListener listener) {
			this.url = c.getSharedPreferences("SERGE", 0).getString("LOGODRIVE_URL", defaultLogodriveUrl) + path;
			this.request = request;
			this.listener = listener;
		}

		abstract Object read(JSONObject answer) throws JSONException;

		@Override
		protected Object doInBackground(Void... params) {
			// Every failure ends here as null: connection errors, a non-200 status, an answer that
			// isn't JSON, or a missing or unknown field in read.
			try {
				return read(new JSONObject(post(url, request.toString())));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object data) {
			API_RESULT result = data == null ? API_RESULT.ERROR : API_RESULT.GOOD;
			// With no listener the result is dropped silently.
			if (listener != null) {
				listener.onApiReturn(new ApiListenerEvent(this, result, data));
			}
		}
	}

	private static String post(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any status but 200, including other 2xx codes, counts as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the body in 4 KB chunks until read signals end of stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			// Runs on success and on every exception, so the connection is released either way.
			conn.disconnect();
		}
	}
}
