package com.torlelin.imagestudio;

/**
 * Builds iOS log entries field by field. The builder keeps its fields between entries, so a line
 * that carries no fields of its own takes the severity of the entry before it (currentState).
 */
public class StudioElement {
	private String time;
	private String host;
	private String process;
	private String pid;
	private String level;
	private String tag;
	private String message;

	public static StudioElement create() {
		return new StudioElement();
	}

	public StudioElement setTime(String time) {
		this.time = time;
		return this;
	}

	public StudioElement setTimestamp(String timestamp) {
		return setTime(timestamp);
	}

	public StudioElement setHost(String host) {
		this.host = host;
		return this;
	}

	public StudioElement setProcess(String process) {
		this.process = process;
		return this;
	}

	public StudioElement setPid(String pid) {
		this.pid = pid;
		return this;
	}

	public StudioElement setProcessId(String processId) {
		return setPid(processId);
	}

	/** The syslog level ("Notice", "Warning", "Error", ...). */
	public StudioElement setLevel(String level) {
		this.level = level;
		return this;
	}

	/** The unified log's message type ("Default", "Info", "Debug", "Error", "Fault"). */
	public StudioElement setMessageType(String messageType) {
		return setLevel(messageType);
	}

	public StudioElement setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public StudioElement setMessage(String message) {
		this.message = message;
		return this;
	}

	/** The severity of the level set last, as a log priority (see LogEntry). */
	public int currentState() {
		if (level == null) {
			return 4;
		}
		switch (level.trim().toLowerCase()) {
		case "debug":
			return 3;
		case "warning":
		case "warn":
			return 5;
		case "error":
		case "err":
			return 6;
		case "fault":
		case "critical":
		case "alert":
		case "emergency":
			return 7;
		default:
			return 4;
		}
	}

	/**
	 * The entry "time host process(pid) L/tag: message" of the fields set, the missing ones left
	 * out; null while no message is set.
	 */
	public LogEntry build() {
		if (message == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		append(sb, time);
		append(sb, host);
		if (process != null) {
			append(sb, pid == null ? process : process + "(" + pid + ")");
		}
		String letter = "  VDIWEA".substring(currentState(), currentState() + 1);
		append(sb, tag == null ? letter : letter + "/" + tag);
		sb.append(": ").append(message.trim());
		return new LogEntry(sb.toString(), currentState());
	}

	private static void append(StringBuilder sb, String part) {
		if (part != null && !part.isEmpty()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(part);
		}
	}
}
