/*
 * Stand-in for systemobject.terminal.Terminal of the jsystem "systemobject" library, which Maven
 * Central does not serve: a text terminal over the input and output streams that a subclass opens
 * in connect, which collects the output it reads until one of its prompts shows up.
 */
package systemobject.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class Terminal {

	protected InputStream in;
	protected OutputStream out;

	private List<Prompt> prompts = new ArrayList<Prompt>();
	private final StringBuilder result = new StringBuilder();

	public abstract void connect() throws IOException;

	public abstract void disconnect();

	public abstract boolean isConnected();

	public abstract String getConnectionName();

	public void setPrompts(List<Prompt> prompts) {
		this.prompts = prompts == null ? new ArrayList<Prompt>() : prompts;
	}

	public List<Prompt> getPrompts() {
		return prompts;
	}

	/**
	 * Reads the output until it ends with a prompt that ends a command, the stream ends, or timeout
	 * ms have passed. Returns that prompt, or null when none was seen.
	 */
	public Prompt waitForPrompt(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		try {
			while (in != null && System.currentTimeMillis() < end) {
				if (in.available() > 0) {
					int c = in.read();
					if (c < 0) {
						break;
					}
					result.append((char) c);
					Prompt prompt = endingPrompt();
					if (prompt != null) {
						return prompt;
					}
				} else {
					Thread.sleep(20);
				}
			}
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	private Prompt endingPrompt() {
		String text = result.toString();
		for (Prompt prompt : prompts) {
			if (prompt.isCommandEnd() && prompt.getPrompt() != null && text.endsWith(prompt.getPrompt())) {
				return prompt;
			}
		}
		return null;
	}

	/**
	 * The output read since the last call.
	 */
	public String getResult() {
		String text = result.toString();
		result.setLength(0);
		return text;
	}
}
