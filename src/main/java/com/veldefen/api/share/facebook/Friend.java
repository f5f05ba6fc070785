package com.veldefen.api.share.facebook;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact to share with: a Graph user with a display name and an id ("me" for the own wall).
 * It is passed between the share screens as a serializable extra, and lists sort it by name.
 */
public class Friend implements Serializable, Comparable<Friend> {

	private static final long serialVersionUID = 1L;

	public String name;
	public String id;

	public Friend(String name, String id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * Reads an entry of the Graph "data" array, which holds "name" and "id".
	 */
	public Friend(JSONObject json) throws JSONException {
		this(json.getString("name"), json.getString("id"));
	}

	/**
	 * By name, ignoring case, so the friends under one initial stay together.
	 */
	@Override
	public int compareTo(Friend other) {
		return name.compareToIgnoreCase(other.name);
	}

	/**
	 * The name is what lists and the target button show.
	 */
	@Override
	public String toString() {
		return name;
	}
}
