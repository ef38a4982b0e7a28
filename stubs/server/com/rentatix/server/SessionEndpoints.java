// Stands in for the AR kit server's account endpoints E1-E4 (api.md §B.3, §B.4).
package com.rentatix.server;

import com.rentatix.server.RentatixServer.Channel;
import com.rentatix.server.RentatixServer.Request;
import com.rentatix.server.RentatixServer.Status;
import com.rentatix.server.RentatixServer.User;

import java.util.HashMap;
import java.util.Map;

/** Register a guest, log in, change the password and rename: accounts and their sessions. */
class SessionEndpoints {
	static void register(final RentatixServer server) {
		server.route("/phone/register", false, (Request r) -> {
			String password = r.get("password");
			if (password == null || password.isEmpty()) {
				throw new Status(400);
			}
			r.user = server.addUser("guest" + (server.users.size() + 1) + RentatixServer.uuid().substring(0, 4),
					password, true, r.number("latitude"), r.number("longitude"));
			return details(r.user);
		});
		server.route("/phone/login", false, (Request r) -> {
			User user = server.user(r.get("username"));
			if (user == null || !user.password.equals(r.get("password"))) {
				throw new Status(401);
			}
			r.user = user;
			return details(user);
		});
		server.route("/user/changePassword", true, (Request r) -> {
			String password = r.get("newPassword");
			if (!r.user.password.equals(r.get("oldPassword"))) {
				throw new Status(401);
			}
			if (password == null || password.isEmpty()) {
				throw new Status(400);
			}
			r.user.password = password;
			return new HashMap<String, Object>();
		});
		server.route("/user/rename", true, (Request r) -> {
			String name = r.get("username");
			if (name == null || !name.matches("[A-Za-z0-9._-]{3,}")) {
				throw new Status(400);
			}
			if (server.user(name) != null && server.user(name) != r.user) {
				throw new Status(409);
			}
			r.user.username = name;
			r.user.guest = false;
			for (Channel channel : server.channels.values()) {
				if (channel.owner == r.user) {
					channel.rev++;
				}
			}
			for (RentatixServer.Link link : server.links.values()) {
				if (link.creator == r.user) {
					link.rev++;
				}
			}
			return new HashMap<String, Object>();
		});
	}

	private static Map<String, Object> details(User user) {
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("id", user.id);
		details.put("username", user.username);
		details.put("name", user.username);
		details.put("email", null);
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("user", details);
		return reply;
	}
}
