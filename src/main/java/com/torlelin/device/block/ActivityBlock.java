package com.torlelin.device.block;

/**
 * One blocked app or activity: the text to match, how to match it (exact, contains or regex) and
 * the action to take (e.g. "kill"). Sent to the device as JSON inside {@link BlockInstractions}.
 */
public class ActivityBlock {
	private String activityText;
	private String matchType;
	private String action;

	public String getActivityText() {
		return activityText;
	}

	public void setActivityText(String activityText) {
		this.activityText = activityText;
	}

	public String getMatchType() {
		return matchType;
	}

	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * True when the name matches the text: "contains" looks for the text inside the name, "regex"
	 * matches the whole name against it, and any other match type compares exactly.
	 */
	public boolean matches(String name) {
		if (name == null || activityText == null) {
			return false;
		}
		if ("contains".equalsIgnoreCase(matchType)) {
			return name.contains(activityText);
		}
		if ("regex".equalsIgnoreCase(matchType) || "regexp".equalsIgnoreCase(matchType)) {
			try {
				return name.matches(activityText);
			} catch (java.util.regex.PatternSyntaxException e) {
				return false;
			}
		}
		return name.equals(activityText);
	}
}
