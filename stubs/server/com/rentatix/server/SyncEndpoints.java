// Stands in for the AR kit server's sync endpoints: channel groups E5, channel data E6, nearby worlds and links E12, media GETs E26-E28 (api.md §B.4).
package com.rentatix.server;

import com.rentatix.server.RentatixServer.Channel;
import com.rentatix.server.RentatixServer.Link;
import com.rentatix.server.RentatixServer.Request;
import com.rentatix.server.RentatixServer.Status;
import com.rentatix.server.RentatixServer.User;
import com.rentatix.server.RentatixServer.World;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the app syncs: the channel catalogue with its rankings, and the worlds and links it lacks around it. */
class SyncEndpoints {
	/** Channels within this many degrees rank as nearby. */
	private static final double NEARBY_DEGREES = 0.05;

	static void register(final RentatixServer server) {
		server.route("/channels/getAllGroups", true, (Request r) -> {
			Map<String, Object> all = new LinkedHashMap<String, Object>();
			List<Channel> readable = new ArrayList<Channel>();
			List<String> subscribed = new ArrayList<String>(), own = new ArrayList<String>(), nearby = new ArrayList<String>();
			for (Channel channel : server.channels.values()) {
				if (readable(channel, r.user)) {
					readable.add(channel);
					all.put(channel.id, json(server, channel, false));
					(channel.owner == r.user ? own : channel.subscribers.contains(r.user) ? subscribed : new ArrayList<String>()).add(channel.id);
					if (Math.abs(channel.lat - r.number("latitude")) <= NEARBY_DEGREES && Math.abs(channel.lon - r.number("longitude")) <= NEARBY_DEGREES) {
						nearby.add(channel.id);
					}
				}
			}
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("channels", all);
			reply.put("subscribed", subscribed);
			reply.put("forOwner", own);
			reply.put("nearby", nearby);
			List<String> recent = ids(readable);
			Collections.reverse(recent);
			reply.put("mostRecent", recent);
			readable.sort((a, b) -> b.subscribers.size() - a.subscribers.size());
			reply.put("mostPopular", ids(readable));
			readable.removeIf(channel -> channel.owner == r.user || channel.subscribers.contains(r.user));
			reply.put("recommended", ids(readable));
			return reply;
		});
		server.route("/channels/getAll", true, (Request r) -> {
			Map<String, Object> found = new LinkedHashMap<String, Object>();
			for (String id : r.all("channelId")) {
				Channel channel = server.channels.get(id);
				if (channel != null && readable(channel, r.user)) {
					found.put(id, json(server, channel, "true".equals(r.get("includeImages"))));
				}
			}
			return Collections.singletonMap("channels", found);
		});
		server.route("/phone/nearby", true, (Request r) -> nearby(server, r));
		server.route("/augmentation/getAugData", true, (Request r) -> file(server, r.get("augId")));
		server.route("/videos/", true, (Request r) -> file(server, r.path.split("/")[2].replaceFirst("-0$", "")));
	}

	/** Answers with the visible worlds and links the client lacks (by id and revision), and what it holds that is gone. */
	private static Map<String, Object> nearby(RentatixServer server, Request r) {
		double lat = r.number("latitude"), lon = r.number("longitude"), distance = r.number("distance");
		int limit = Integer.parseInt(r.get("limit"));
		Map<String, String> heldWorlds = new HashMap<String, String>(), heldLinks = new HashMap<String, String>();
		for (String key : r.params.keySet()) {
			(key.startsWith("w_") ? heldWorlds : key.startsWith("l_") ? heldLinks : new HashMap<String, String>()).put(key.substring(2), r.get(key));
		}
		List<Map<String, Object>> worlds = new ArrayList<Map<String, Object>>(), links = new ArrayList<Map<String, Object>>();
		List<String> sentWorlds = new ArrayList<String>();
		List<String> visibleWorlds = new ArrayList<String>(), visibleLinks = new ArrayList<String>();
		for (Link link : server.links.values()) {
			World world = link.world;
			boolean near = world.lat == null || (Math.abs(world.lat - lat) <= distance && Math.abs(world.lon - lon) <= distance);
			if (!near || !readable(link.channel, r.user)) {
				continue;
			}
			visibleLinks.add(link.id);
			visibleWorlds.add(world.id);
			boolean worldHeld = world.rev().equals(heldWorlds.get(world.id));
			if (!worldHeld && !sentWorlds.contains(world.id) && worlds.size() < limit) {
				worlds.add(json(world, r));
				sentWorlds.add(world.id);
			}
			if ((worldHeld || sentWorlds.contains(world.id)) && !link.rev().equals(heldLinks.get(link.id)) && links.size() < limit) {
				links.add(json(link));
			}
		}
		Map<String, Object> deleted = new HashMap<String, Object>(), inactive = new HashMap<String, Object>();
		deleted.put("worlds", gone(heldWorlds, server.worlds.keySet(), null));
		deleted.put("links", gone(heldLinks, server.links.keySet(), null));
		deleted.put("augs", new ArrayList<String>());
		inactive.put("worlds", gone(heldWorlds, visibleWorlds, server.worlds.keySet()));
		inactive.put("links", gone(heldLinks, visibleLinks, server.links.keySet()));
		inactive.put("augs", new ArrayList<String>());
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("worlds", worlds);
		reply.put("links", links);
		reply.put("deleted", deleted);
		reply.put("inactive", inactive);
		return reply;
	}

	/** The held ids not in {@code present}; with {@code among}, only those that are still among them. */
	private static List<String> gone(Map<String, String> held, java.util.Collection<String> present, java.util.Collection<String> among) {
		List<String> ids = new ArrayList<String>();
		for (String id : held.keySet()) {
			if (!present.contains(id) && (among == null || among.contains(id))) {
				ids.add(id);
			}
		}
		return ids;
	}

	static boolean readable(Channel channel, User user) {
		return !"private".equals(channel.privacy) || channel.owner == user || channel.subscribers.contains(user);
	}

	private static List<String> ids(List<Channel> channels) {
		List<String> ids = new ArrayList<String>();
		for (Channel channel : channels) {
			ids.add(channel.id);
		}
		return ids;
	}

	private static byte[] file(RentatixServer server, String id) {
		byte[] data = server.files.get(id);
		if (data == null) {
			throw new Status(404);
		}
		return data;
	}

	static Map<String, Object> json(RentatixServer server, Channel channel, boolean withImage) {
		int auras = 0;
		for (Link link : server.links.values()) {
			auras += link.channel == channel ? 1 : 0;
		}
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("_id", channel.id);
		json.put("_rev", channel.rev());
		json.put("caption", channel.caption);
		json.put("description", channel.description);
		json.put("ownerUsername", channel.owner == null ? "" : channel.owner.username);
		json.put("ownerId", channel.owner == null ? "" : channel.owner.id);
		json.put("latitude", channel.lat);
		json.put("longitude", channel.lon);
		json.put("privacy", channel.privacy);
		json.put("rating", channel.subscribers.size());
		json.put("numLinks", auras);
		json.put("defaultChannel", channel.isDefault);
		if (withImage) {
			json.put("imageData", Base64.getEncoder().encodeToString(channel.image));
		}
		return json;
	}

	private static Map<String, Object> json(World world, Request r) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("uuid", world.id);
		json.put("rev", world.rev());
		json.put("signature", world.rev());
		if ("true".equals(r.get("includeModelData"))) {
			json.put("modeldata", Base64.getEncoder().encodeToString(world.image));
		}
		if ("true".equals(r.get("includeThumbnails"))) {
			json.put("thumbnail", Base64.getEncoder().encodeToString(world.image));
		}
		if (world.lat != null) {
			json.put("lat", world.lat);
			json.put("long", world.lon);
		}
		return json;
	}

	private static Map<String, Object> json(Link link) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("uuid", link.id);
		json.put("worlduuid", link.world.id);
		json.put("augId", link.aug.id);
		json.put("rev", link.rev());
		json.put("augRev", String.valueOf(link.aug.rev));
		json.put("name", link.name);
		json.put("auraId", link.auraId);
		json.put("channelId", link.channel.id);
		json.put("placeholder", link.aug.placeholder);
		json.put("actions", new ArrayList<Object>());
		json.put("augType", link.aug.type);
		json.put("creatorUsername", link.creator == null ? "" : link.creator.username);
		json.put("layer", "0");
		json.put("superChannel", link.channel.isSuper);
		if (link.aug.url != null) {
			json.put("augDataUrl", link.aug.url);
		}
		return json;
	}
}
