// Stands in for the AR kit server's anywhere endpoints E21 (remove) and E22 (share) (api.md §B.4).
package com.rentatix.server;

import com.rentatix.server.RentatixServer.Link;
import com.rentatix.server.RentatixServer.Request;
import com.rentatix.server.RentatixServer.Status;

import java.util.Collections;

/** The creator removes an aura, or asks which channel to share it through. */
class ShareEndpoints {
	static void register(final RentatixServer server) {
		server.route("/phone/removeAnywhere", true, (Request r) -> {
			Link link = own(server, r, r.get("linkId"));
			if (!link.rev().equals(r.get("linkRev"))) {
				throw new Status(409);
			}
			server.links.remove(link.id);
			return Collections.emptyMap();
		});
		server.route("/phone/shareAnywhere", true, (Request r) ->
				Collections.singletonMap("channel", SyncEndpoints.json(server, own(server, r, r.get("id")).channel, false)));
	}

	/** The user's link with this link id or aura id (the app sends its aura id under both names). */
	private static Link own(RentatixServer server, Request r, String id) {
		for (Link link : server.links.values()) {
			if (link.id.equals(id) || link.auraId.equals(id)) {
				if (link.creator != r.user) {
					throw new Status(403);
				}
				return link;
			}
		}
		throw new Status(404);
	}
}
