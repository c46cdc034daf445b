/*
 * Stand-in for systemobject.terminal.Prompt of the jsystem "systemobject" library, which Maven
 * Central does not serve: a text that a terminal waits for in its output.
 */
package systemobject.terminal;

public class Prompt {

	private String prompt;
	private boolean commandEnd = false;

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	/**
	 * Whether seeing this prompt means the command sent before it has finished.
	 */
	public boolean isCommandEnd() {
		return commandEnd;
	}

	public void setCommandEnd(boolean commandEnd) {
		this.commandEnd = commandEnd;
	}
}
