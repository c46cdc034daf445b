package com.torlelin.image.agent.qtpaddin;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies a testable object between the add-in and the agent. The fields carry all that is
 * needed to rebuild the object (QtpAddinController.getStoredTestable); stringify and parse turn it
 * into the text the add-in holds and back.
 */
public class ObjectID {

	public enum IdType {
		MDRIVER, MDEVICE, MAPPLICATION, MCONTAINER, MOBJECT
	}

	public enum InitSource {
		FROM_DESCRIPTION, FROM_POINT
	}

	private static final Gson gson = new Gson();
	private static final AtomicLong lastUid = new AtomicLong();

	public IdType id_type;
	public String id_name;
	public String device_name;
	public InitSource source;
	public long web_id = -1;
	/** Set by build, one per id, so objects whose other fields agree (native elements of one device) keep their own ids. */
	public long uid;

	private ObjectID() {
	}

	public static Builder getObjectIDBuilder() {
		return new Builder();
	}

	public String stringify() {
		return gson.toJson(this);
	}

	/**
	 * Returns null for text that is no object id.
	 */
	public static ObjectID parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			ObjectID id = gson.fromJson(text, ObjectID.class);
			return id == null || id.id_type == null ? null : id;
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	public static boolean isObjectID(String text) {
		return parse(text) != null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ObjectID))
			return false;
		ObjectID other = (ObjectID) o;
		return web_id == other.web_id && uid == other.uid && id_type == other.id_type && source == other.source
				&& Objects.equals(id_name, other.id_name) && Objects.equals(device_name, other.device_name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id_type, id_name, device_name, source, web_id, uid);
	}

	@Override
	public String toString() {
		return stringify();
	}

	public static class Builder {
		private final ObjectID id = new ObjectID();

		public Builder setIdType(IdType idType) {
			id.id_type = idType;
			return this;
		}

		public Builder setIdName(String idName) {
			id.id_name = idName;
			return this;
		}

		public Builder setDeviceName(String deviceName) {
			id.device_name = deviceName;
			return this;
		}

		public Builder setInitSource(InitSource source) {
			id.source = source;
			return this;
		}

		public Builder setWebId(long webId) {
			id.web_id = webId;
			return this;
		}

		public ObjectID build() {
			ObjectID result = new ObjectID();
			result.id_type = id.id_type;
			result.id_name = id.id_name;
			result.device_name = id.device_name;
			result.source = id.source;
			result.web_id = id.web_id;
			result.uid = lastUid.incrementAndGet();
			return result;
		}
	}
}
