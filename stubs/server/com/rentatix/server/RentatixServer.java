// Stands in for the AR kit's server (api.md §B): an in-memory HTTP server on 127.0.0.1 for the app's requests.
package com.rentatix.server;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

/** The core: state of the whole API, request parsing, sessions and the route table the endpoint groups register in. */
public class RentatixServer {
	/** The app setting (prefs "Rentatix") that points SessionManager at a server. */
	public static final String SERVER_URL_KEY = "ServerURL";
	static final ObjectMapper JSON = new ObjectMapper();

	public static class User {
		public final String id = uuid();
		public String username, password;
		public boolean guest;
		User(String username, String password, boolean guest) { this.username = username; this.password = password; this.guest = guest; }
	}
	public static class Channel {
		public final String id;
		public int rev = 1;
		public String caption, description, privacy = "public";
		public User owner;
		public double lat, lon;
		public boolean isDefault, isSuper;
		public byte[] image;
		public final Set<User> subscribers = new LinkedHashSet<User>();
		Channel(String id) { this.id = id; }
		public String rev() { return rev + "-" + id; }
	}
	public static class World {
		public final String id;
		public int rev = 1;
		public String name;
		public Double lat, lon;
		public byte[] image;
		public User creator;
		/** Its picture has too little in it to track: no aura is made on it. */
		public boolean failed;
		World(String id) { this.id = id; }
		public String rev() { return rev + "-" + id; }
	}
	public static class Augmentation {
		public final String id;
		public int rev = 1;
		public String name, type, url;
		public boolean placeholder;
		/** The picture shown for it in searches. */
		public byte[] image;
		Augmentation(String id) { this.id = id; }
	}
	public static class Link {
		public final String id;
		public int rev = 1;
		public String name, auraId = uuid();
		public World world;
		public Augmentation aug;
		public Channel channel;
		public User creator;
		Link(String id) { this.id = id; }
		public String rev() { return rev + "-" + id; }
	}

	/** One request: its form or multipart parameters, its files and the session's user (null without one). */
	public static class Request {
		public final String path;
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		public final Map<String, String> fileNames = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public User user;
		Request(String path) { this.path = path; }
		public String get(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}
		public double number(String name) { return Double.parseDouble(get(name)); }
		public List<String> all(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<String>() : values;
		}
	}

	/** Thrown by an endpoint to answer with an HTTP status other than 200. */
	public static class Status extends RuntimeException {
		final int code;
		public Status(int code) { super("HTTP " + code); this.code = code; }
	}

	public interface Endpoint {
		/** Returns a Map or List (sent as JSON), a byte[] (sent as is) or a String. */
		Object handle(Request request) throws Exception;
	}

	private static class Route {
		final boolean needsUser;
		final Endpoint endpoint;
		Route(boolean needsUser, Endpoint endpoint) { this.needsUser = needsUser; this.endpoint = endpoint; }
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, User> sessions = new HashMap<String, User>();
	public final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	public final Map<String, World> worlds = new LinkedHashMap<String, World>();
	public final Map<String, Augmentation> augmentations = new LinkedHashMap<String, Augmentation>();
	public final Map<String, Link> links = new LinkedHashMap<String, Link>();
	/** Stored media by id (augmentation data, videos, animations). */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The video search's own list: name, description, videoUrl and a thumbnail colour each. */
	public final List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, Integer> requestCounts = new HashMap<String, Integer>();
	private HttpServer http;
	public String url;

	/** Starts a server on 127.0.0.1 with the seed data and writes the app setting that points the app at it. */
	public static RentatixServer start(Context context) throws IOException {
		RentatixServer server = new RentatixServer();
		server.load(new File("stubs/server/com/rentatix/server/seed.json"));
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.http.createContext("/", server::serve);
		server.http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		server.http.start();
		server.url = "http://127.0.0.1:" + server.http.getAddress().getPort();
		context.getSharedPreferences("Rentatix", Context.MODE_PRIVATE).edit().putString(SERVER_URL_KEY, server.url).commit();
		return server;
	}

	RentatixServer() {
		SessionEndpoints.register(this);
		SyncEndpoints.register(this);
		ShareEndpoints.register(this);
		CreationEndpoints.register(this);
		ChannelEndpoints.register(this);
	}

	public void stop() {
		http.stop(0);
	}

	/** Registers an endpoint; a path ending in '/' takes every path below it. */
	public void route(String path, boolean needsUser, Endpoint endpoint) {
		routes.put(path, new Route(needsUser, endpoint));
	}

	/** Forgets every session, as a server restart does: the app must log in again. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** How many requests the path has had. */
	public synchronized int requests(String path) {
		return requestCounts.getOrDefault(path, 0);
	}

	public synchronized User user(String username) {
		for (User user : users.values()) {
			if (user.username.equals(username)) {
				return user;
			}
		}
		return null;
	}

	/** Starts a session for the user: the cookie that the reply sets. */
	synchronized String newSession(User user) {
		String sid = uuid();
		sessions.put(sid, user);
		return "sid=" + sid;
	}

	/** A new user with a default channel of its own. */
	synchronized User addUser(String username, String password, boolean guest, double lat, double lon) {
		User user = new User(username, password, guest);
		users.put(user.id, user);
		Channel channel = new Channel(uuid());
		channel.caption = username;
		channel.description = "";
		channel.owner = user;
		channel.isDefault = true;
		channel.lat = lat;
		channel.lon = lon;
		channel.image = png(new Color(0x3366cc));
		channels.put(channel.id, channel);
		return user;
	}

	private void serve(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] body = new byte[0];
		String cookie = null;
		String path = exchange.getRequestURI().getPath();
		String who = "";
		try {
			Route route = routes.get(path);
			for (String key : routes.keySet()) {
				if (route == null && key.endsWith("/") && path.startsWith(key)) {
					route = routes.get(key);
				}
			}
			if (route == null) {
				throw new Status(404);
			}
			Request request = parse(exchange, path);
			synchronized (this) {
				requestCounts.put(path, requests(path) + 1);
				for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
					for (String part : header.split(";")) {
						User user = sessions.get(part.trim().replaceFirst("^sid=", ""));
						request.user = user == null ? request.user : user;
					}
				}
				if (route.needsUser && request.user == null) {
					throw new Status(401);
				}
				Object result = route.endpoint.handle(request);
				body = result instanceof byte[] ? (byte[]) result
						: result instanceof String ? ((String) result).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(result);
				if (request.user != null) {
					who = request.user.username;
					exchange.getResponseHeaders().add("X-Rentatix-User", request.user.username);
				}
				cookie = request.path.startsWith("/phone/login") || request.path.startsWith("/phone/register")
						? newSession(request.user) : null;
			}
		} catch (Status e) {
			code = e.code;
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
		}
		if (cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", cookie);
		}
		// what reached the server, for whoever runs the start command
		System.out.println("== server " + exchange.getRequestMethod() + " " + path + " " + code + " " + who);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** Reads the query, then a form-urlencoded or multipart body. */
	private static Request parse(HttpExchange exchange, String path) throws IOException {
		Request request = new Request(path);
		addForm(request, exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/")) {
			String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) {
					continue;
				}
				String headers = part.substring(0, split);
				String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
				String name = headers.replaceFirst("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
				if (headers.contains("filename=\"")) {
					request.fileNames.put(name, headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
					request.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
				} else {
					add(request, name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		} else {
			addForm(request, new String(body, StandardCharsets.UTF_8));
		}
		return request;
	}

	private static void addForm(Request request, String form) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			add(request, URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void add(Request request, String key, String value) {
		List<String> values = request.params.get(key);
		if (values == null) {
			request.params.put(key, values = new ArrayList<String>());
		}
		values.add(value);
	}

	/** A small solid square as PNG: the stand-in art for channels, worlds and image augmentations. */
	static byte[] png(Color color) {
		try {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					image.setRGB(x, y, color.getRGB());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Loads the seed: users (each with a default channel), channels (one of them super, with no owner), worlds with a location or none, and links. */
	@SuppressWarnings("unchecked")
	private void load(File seed) throws IOException {
		Map<String, List<Map<String, Object>>> data = JSON.readValue(seed, Map.class);
		for (Map<String, Object> u : data.get("users")) {
			addUser((String) u.get("username"), (String) u.get("password"), false, 51.5074, -0.1278);
		}
		for (Map<String, Object> c : data.get("channels")) {
			Channel channel = new Channel((String) c.get("id"));
			channel.caption = (String) c.get("caption");
			channel.description = (String) c.get("description");
			channel.owner = user((String) c.get("owner"));
			channel.lat = ((Number) c.get("lat")).doubleValue();
			channel.lon = ((Number) c.get("lon")).doubleValue();
			channel.image = png(new Color(Integer.parseInt((String) c.get("color"), 16)));
			channel.isSuper = Boolean.TRUE.equals(c.get("super"));
			channels.put(channel.id, channel);
		}
		for (Map<String, Object> w : data.get("worlds")) {
			World world = new World((String) w.get("id"));
			world.name = (String) w.get("name");
			world.lat = w.get("lat") == null ? null : ((Number) w.get("lat")).doubleValue();
			world.lon = w.get("lon") == null ? null : ((Number) w.get("lon")).doubleValue();
			world.image = png(new Color(Integer.parseInt((String) w.get("color"), 16)));
			worlds.put(world.id, world);
		}
		for (Map<String, Object> l : data.get("links")) {
			Augmentation aug = new Augmentation((String) l.get("augId"));
			aug.name = (String) l.get("name");
			aug.type = (String) l.get("augType");
			augmentations.put(aug.id, aug);
			files.put(aug.id, png(new Color(Integer.parseInt((String) l.get("color"), 16))));
			Link link = new Link((String) l.get("id"));
			link.name = aug.name;
			link.aug = aug;
			link.world = worlds.get(l.get("world"));
			link.channel = channels.get(l.get("channel"));
			link.creator = link.channel.owner;
			links.put(link.id, link);
		}
		CreationEndpoints.load(this, data);
	}
}
