// Stands in for the AR kit server's aura creation endpoints: media search E13, video search E14, new media E15, E16, E23,
// video upload E17, new worlds E18, new links E19, failed worlds E20 (api.md §B.4).
package com.rentatix.server;

import com.rentatix.server.RentatixServer.Augmentation;
import com.rentatix.server.RentatixServer.Channel;
import com.rentatix.server.RentatixServer.Link;
import com.rentatix.server.RentatixServer.Request;
import com.rentatix.server.RentatixServer.Status;
import com.rentatix.server.RentatixServer.World;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Media to put on a picture (a library, a video search, the user's own photos and videos), the pictures and the auras made of them. */
class CreationEndpoints {
	/** A picture whose brightness spans less than this has nothing to track. */
	private static final int LEAST_CONTRAST = 16;

	static void register(final RentatixServer server) {
		server.route("/augmentation/search", true, (Request r) -> {
			String text = r.get("searchText") == null ? "" : r.get("searchText").toLowerCase();
			int skip = Integer.parseInt(r.get("skip")), limit = Integer.parseInt(r.get("limit"));
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Augmentation aug : server.augmentations.values()) {
				if (!aug.placeholder && aug.name.toLowerCase().contains(text) && skip-- <= 0 && found.size() < limit) {
					found.add(json(aug, "true".equals(r.get("includeImages"))));
				}
			}
			return Collections.singletonMap("results", found);
		});
		server.route("/phone/searchBlinkx", true, (Request r) -> {
			String text = r.get("searchText") == null ? "" : r.get("searchText").toLowerCase();
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < server.videos.size() && found.size() < Integer.parseInt(r.get("maxResults")); i++) {
				Map<String, Object> video = server.videos.get(i);
				if ((video.get("name") + " " + video.get("description")).toLowerCase().contains(text)) {
					Map<String, Object> json = new LinkedHashMap<String, Object>();
					json.put("name", video.get("name"));
					json.put("description", video.get("description"));
					json.put("videoUrl", video.get("videoUrl"));
					json.put("thumbnailUrl", server.url + "/blinkx/thumbnail?n=" + i);
					found.add(json);
				}
			}
			return found;
		});
		// the video search's thumbnails, on the search provider's own host
		server.route("/blinkx/thumbnail", false, (Request r) ->
				RentatixServer.png(new Color(Integer.parseInt((String) server.videos.get(Integer.parseInt(r.get("n"))).get("color"), 16))));
		server.route("/phone/addAugmentation", true, (Request r) -> {
			Augmentation aug = add(server, r.get("name"), "Image", need(r.files.get("augData")));
			server.files.put(aug.id, aug.image);
			return json(aug, false);
		});
		server.route("/phone/addPlaceholderAugmentation", true, (Request r) -> {
			Augmentation aug = add(server, r.get("name"), "video".equals(r.get("augType")) ? "Video" : r.get("augType"), null);
			aug.placeholder = true;
			return json(aug, false);
		});
		server.route("/phone/addUrlAugmentation", true, (Request r) -> {
			Augmentation aug = add(server, r.get("name"), "Video", need(r.files.get("image")));
			aug.url = need(r.get("url"));
			return json(aug, false);
		});
		server.route("/augmentation/edit", true, (Request r) -> {
			Augmentation aug = need(server.augmentations.get(r.get("_id")));
			if (!String.valueOf(aug.rev).equals(r.get("_rev"))) {
				throw new Status(409);
			}
			server.files.put(aug.id, need(r.files.get("augData")));
			aug.placeholder = false;
			aug.rev++;
			for (Link link : server.links.values()) {
				link.rev += link.aug == aug ? 1 : 0;
			}
			return json(aug, false);
		});
		server.route("/phone/addWorld", true, (Request r) -> {
			BufferedImage picture = ImageIO.read(new ByteArrayInputStream(need(r.files.get("image"))));
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("ok", picture != null);
			if (picture != null) {
				World world = new World(RentatixServer.uuid());
				world.name = r.get("name");
				world.image = r.files.get("image");
				world.creator = r.user;
				world.failed = contrast(picture) < LEAST_CONTRAST;
				if (r.get("latitude") != null) {
					world.lat = r.number("latitude");
					world.lon = r.number("longitude");
				}
				server.worlds.put(world.id, world);
				reply.put("uid", world.id);
			}
			return reply;
		});
		server.route("/phone/addLink", true, (Request r) -> {
			World world = need(server.worlds.get(r.get("worldId")));
			Augmentation aug = need(server.augmentations.get(r.get("augId")));
			Channel channel = r.get("channelId") == null ? defaultChannel(server, r) : need(server.channels.get(r.get("channelId")));
			if (!world.failed) {
				Link link = new Link(RentatixServer.uuid());
				link.name = r.get("name");
				link.world = world;
				link.aug = aug;
				link.channel = channel;
				link.creator = r.user;
				server.links.put(link.id, link);
			}
			return Collections.singletonMap("ok", !world.failed);
		});
		server.route("/phone/getFailedAnywheres", true, (Request r) -> {
			List<Object> failed = new ArrayList<Object>();
			for (World world : server.worlds.values()) {
				if (world.failed && world.creator == r.user) {
					failed.add(Collections.singletonMap("world", Collections.singletonMap("_id", world.id)));
				}
			}
			return failed;
		});
	}

	/** The seed's media library and the video search's own list of videos. */
	static void load(RentatixServer server, Map<String, List<Map<String, Object>>> seed) {
		for (Map<String, Object> item : seed.get("library")) {
			add(server, (String) item.get("name"), (String) item.get("augType"), RentatixServer.png(new Color(Integer.parseInt((String) item.get("color"), 16))));
		}
		server.videos.addAll(seed.get("videos"));
	}

	private static Augmentation add(RentatixServer server, String name, String type, byte[] image) {
		Augmentation aug = new Augmentation(RentatixServer.uuid());
		aug.name = name == null ? "" : name;
		aug.type = type;
		aug.image = image;
		server.augmentations.put(aug.id, aug);
		return aug;
	}

	private static Map<String, Object> json(Augmentation aug, boolean withImage) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("_id", aug.id);
		json.put("name", aug.name);
		json.put("augType", aug.type);
		if (aug.url != null) {
			json.put("url", aug.url);
		}
		if (withImage && aug.image != null) {
			json.put("imageData", Base64.getEncoder().encodeToString(aug.image));
		}
		return json;
	}

	/** The user's own default channel, where an aura given no channel goes. */
	private static Channel defaultChannel(RentatixServer server, Request r) {
		for (Channel channel : server.channels.values()) {
			if (channel.isDefault && channel.owner == r.user) {
				return channel;
			}
		}
		throw new Status(400);
	}

	/** The difference between the brightest and the darkest pixel. */
	private static int contrast(BufferedImage picture) {
		int least = 255, most = 0;
		for (int x = 0; x < picture.getWidth(); x++) {
			for (int y = 0; y < picture.getHeight(); y++) {
				Color c = new Color(picture.getRGB(x, y));
				int grey = (c.getRed() + c.getGreen() + c.getBlue()) / 3;
				least = Math.min(least, grey);
				most = Math.max(most, grey);
			}
		}
		return most - least;
	}

	/** The value a request needs: without it the request is bad. */
	private static <T> T need(T value) {
		if (value == null) {
			throw new Status(400);
		}
		return value;
	}
}
