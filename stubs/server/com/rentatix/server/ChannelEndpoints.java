// Stands in for the AR kit server's channel endpoints E7-E11 and the auras of a channel E24 (api.md §B.4).
package com.rentatix.server;

import com.rentatix.server.RentatixServer.Channel;
import com.rentatix.server.RentatixServer.Link;
import com.rentatix.server.RentatixServer.Request;
import com.rentatix.server.RentatixServer.Status;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Searching, making, removing and (un)subscribing channels, their privacy, and the auras in one. */
class ChannelEndpoints {
	static void register(final RentatixServer server) {
		server.route("/channels/search", true, (Request r) -> {
			String text = r.get("searchText") == null ? "" : r.get("searchText").toLowerCase(Locale.ROOT);
			List<Object> found = new ArrayList<Object>();
			for (Channel channel : server.channels.values()) {
				String words = (channel.caption + " " + channel.description).toLowerCase(Locale.ROOT);
				if (SyncEndpoints.readable(channel, r.user) && words.contains(text)) {
					found.add(SyncEndpoints.json(server, channel, "true".equals(r.get("includeImages"))));
				}
			}
			return found;
		});
		server.route("/channels/add", true, (Request r) -> {
			if (r.get("caption") == null || r.get("caption").isEmpty() || r.files.get("image") == null) {
				throw new Status(400);
			}
			Channel channel = new Channel(RentatixServer.uuid());
			channel.caption = r.get("caption");
			channel.description = r.get("description") == null ? "" : r.get("description");
			channel.owner = r.user;
			channel.image = r.files.get("image");
			for (Channel own : server.channels.values()) {
				if (own.owner == r.user && own.isDefault) {
					channel.lat = own.lat;
					channel.lon = own.lon;
				}
			}
			server.channels.put(channel.id, channel);
			return SyncEndpoints.json(server, channel, false);
		});
		server.route("/channels/remove", true, (Request r) -> {
			Channel channel = own(server, r);
			if (channel.isDefault) {
				throw new Status(400);
			}
			server.channels.remove(channel.id);
			server.links.values().removeIf(link -> link.channel == channel);
			return Collections.emptyMap();
		});
		server.route("/channels/changePrivacy", true, (Request r) -> {
			Channel channel = own(server, r);
			if (!"public".equals(r.get("privacy")) && !"private".equals(r.get("privacy"))) {
				throw new Status(400);
			}
			channel.privacy = r.get("privacy");
			channel.rev++;
			return SyncEndpoints.json(server, channel, false);
		});
		server.route("/channels/subscriptions", true, (Request r) -> {
			List<String> ids = new ArrayList<String>(r.all("addId"));
			ids.addAll(r.all("removeId"));
			for (String id : ids) {
				if (server.channels.get(id) == null || !SyncEndpoints.readable(server.channels.get(id), r.user)) {
					throw new Status(404);
				}
			}
			for (String id : r.all("addId")) {
				server.channels.get(id).subscribers.add(r.user);
			}
			for (String id : r.all("removeId")) {
				server.channels.get(id).subscribers.remove(r.user);
			}
			return Collections.emptyMap();
		});
		server.route("/aura/byChannel", true, (Request r) -> {
			Channel channel = server.channels.get(r.get("channelId"));
			if (channel == null || !SyncEndpoints.readable(channel, r.user)) {
				throw new Status(404);
			}
			List<Object> auras = new ArrayList<Object>();
			for (Link link : server.links.values()) {
				if (link.channel == channel) {
					Map<String, Object> aura = new LinkedHashMap<String, Object>();
					aura.put("auraId", link.auraId);
					aura.put("worldId", link.world.id);
					aura.put("name", link.name);
					aura.put("thumbnail", Base64.getEncoder().encodeToString(link.world.image));
					aura.put("latitude", link.world.lat);
					aura.put("longitude", link.world.lon);
					auras.add(aura);
				}
			}
			return Collections.singletonMap("results", auras);
		});
	}

	/** The request's channel at the revision it names, owned by the requesting user. */
	private static Channel own(RentatixServer server, Request r) {
		Channel channel = server.channels.get(r.get("channelId"));
		if (channel == null) {
			throw new Status(404);
		}
		if (channel.owner != r.user) {
			throw new Status(400);
		}
		if (!channel.rev().equals(r.get("channelRev"))) {
			throw new Status(409);
		}
		return channel;
	}
}
