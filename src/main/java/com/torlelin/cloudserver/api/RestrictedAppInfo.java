package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * An Android activity that the cloud administrator restricts: the text matched against activity
 * names, how it is matched, and what the client does on a match.
 */
public class RestrictedAppInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String text;
	private String matchType;
	private String reaction;

	public String getText() {
		return text;
	}

	public String getMatchType() {
		return matchType;
	}

	public String getReaction() {
		return reaction;
	}
}
