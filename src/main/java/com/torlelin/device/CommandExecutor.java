package com.torlelin.device;

/** Executes commands on devices. */
/**
 * Execute given command on given device
 * 
 * @param device -
 *            given device
 * @param agentSettings -
 *            {@link AgentSettings} of the run
 * @param command -
 *            given command
 */
public interface CommandExecutor {

  /**
   * Runs the command on the device under the run's agent settings; no result is returned.
   */
  void execute(Device device, AgentSettings agentSettings, Object command);

}
