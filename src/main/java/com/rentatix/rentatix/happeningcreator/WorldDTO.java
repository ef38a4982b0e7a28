package com.rentatix.rentatix.happeningcreator;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The server's reply to adding a world: whether it worked and the new world's id.
 */
public class WorldDTO {
	private final boolean ok;
	private final String uid;

	/**
	 * Jackson builds the reply through this constructor from the keys "ok" and "uid".
	 */
	@JsonCreator
	public WorldDTO(@JsonProperty("ok") boolean ok, @JsonProperty("uid") String uid) {
		this.ok = ok;
		this.uid = uid;
	}

	public boolean isOk() {
		return ok;
	}

	public String getUid() {
		return uid;
	}
}
