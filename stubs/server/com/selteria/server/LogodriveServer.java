package com.selteria.server;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Logodrive web service that ApiEngine calls (POST JSON to /submit, /login and
 * /users). It keeps the submitted drives, the users and which user registered which drive, and
 * answers from them.
 */
public class LogodriveServer implements HttpHandler {
	private static HttpServer server;
	/** The running service (an empty one before the first start). */
	private static LogodriveServer service = new LogodriveServer();

	private final Map<String, JSONObject> drives = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	/** The user last signed in or up under each API key: that key's drives are registered to the user. */
	private final Map<String, String> registrations = new HashMap<String, String>();

	/** Starts an empty service on 127.0.0.1 and points the app's LOGODRIVE_URL setting at it. */
	public static synchronized void start(Context context) throws IOException {
		if (server != null) {
			server.stop(0);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		service = new LogodriveServer();
		server.createContext("/logodrive", service);
		server.start();
		context.getSharedPreferences("SERGE", 0).edit()
				.putString("LOGODRIVE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/logodrive").commit();
	}

	/** The title and URL registered under a drive id, or null: the search service recognises such a picture. */
	public static synchronized JSONObject drive(String driveId) {
		synchronized (service) {
			return service.drives.get(driveId);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			String path = exchange.getRequestURI().getPath();
			synchronized (this) {
				if (path.endsWith("/submit")) {
					answer = submit(request).toString();
				} else if (path.endsWith("/login")) {
					answer = login(request).toString();
				} else if (path.endsWith("/users")) {
					answer = newUser(request).toString();
				} else {
					status = 404;
					answer = "";
				}
			}
		} catch (Exception e) {
			status = 400;
			answer = String.valueOf(e.getMessage());
		}
		byte[] bytes = answer.getBytes("UTF-8");
		// what reached the service, for whoever runs the start command
		System.out.println("== server " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject submit(JSONObject request) throws Exception {
		String driveId = request.optString("driveId");
		if (driveId.isEmpty()) {
			return failed("added", "This picture is not known to Logodrive.");
		}
		if (request.optString("title").trim().isEmpty() || request.optString("url").trim().isEmpty()) {
			return failed("added", "Please enter both a title and a URL.");
		}
		if (drives.containsKey(driveId)) {
			return failed("added", "This logo has already been registered.");
		}
		String user = registrations.get(request.optString("apiKey"));
		drives.put(driveId, new JSONObject().put("title", request.getString("title")).put("url", request.getString("url")).putOpt("user", user));
		return new JSONObject().put("added", "SUCCESS").put("registered", user != null ? "TRUE" : "FALSE");
	}

	private JSONObject login(JSONObject request) throws Exception {
		JSONObject user = users.get(request.optString("username"));
		if (user == null || !user.getString("password").equals(request.optString("password"))) {
			return new JSONObject().put("auth", "FAILED");
		}
		register(request, user.getString("username"));
		return new JSONObject().put("auth", "SUCCESS");
	}

	private JSONObject newUser(JSONObject request) throws Exception {
		String username = request.optString("username").trim();
		if (username.isEmpty() || request.optString("password").isEmpty()) {
			return failed("created", "Please choose a username and a password.");
		}
		if (!request.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return failed("created", "Please enter a valid email address.");
		}
		if (users.containsKey(username)) {
			return failed("created", "That username is already taken.");
		}
		JSONObject user = new JSONObject(request.toString());
		user.remove("apiKey");
		user.remove("driveId");
		user.put("username", username);
		users.put(username, user);
		register(request, username);
		return new JSONObject().put("created", "SUCCESS");
	}

	private void register(JSONObject request, String username) throws Exception {
		JSONObject drive = drives.get(request.optString("driveId"));
		if (drive != null) {
			drive.put("user", username);
		}
		registrations.put(request.optString("apiKey"), username);
	}

	private static JSONObject failed(String resultName, String message) throws Exception {
		return new JSONObject().put(resultName, "FAILED").put("failMessage", message);
	}
}
