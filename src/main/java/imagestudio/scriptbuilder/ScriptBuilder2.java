package imagestudio.scriptbuilder;

import org.apache.log4j.Logger;

/**
 * The script that the studio builds from the agent's steps: the agent says when the script is
 * finished and when a run of it has ended.
 */
public final class ScriptBuilder2 {

	private static final Logger log = Logger.getLogger(ScriptBuilder2.class);

	private static final ScriptBuilder2 instance = new ScriptBuilder2();

	private boolean finished = false;

	private ScriptBuilder2() {
	}

	public static ScriptBuilder2 getInstance() {
		return instance;
	}

	/**
	 * No more steps are added to the script.
	 */
	public synchronized void finish() {
		finished = true;
		log.info("Script finished");
	}

	/**
	 * The run of the script has ended.
	 */
	public synchronized void executionEnded() {
		log.info("Script execution ended");
	}

	public synchronized boolean isFinished() {
		return finished;
	}
}
