/*
 * Background thread that brings one agent server up through ensureStarted with the manager's
 * shared AgentManager, and asks the user to start the agent from the File>>Agent menu when binding
 * fails; any exception, including one from server setup, is only logged.
 */
package com.torlelin.image.agent;

import com.torlelin.License.ImageStudioHelpers;

final class AgentStarter extends Thread
{
    private AgentServer agent;
    private AgentManager2 manager;
    
    AgentStarter(final AgentManager2 manager, final AgentServer agent) {
        super();
        this.manager = manager;
        this.agent = agent;
    }
    
    @Override
    public final void run() {
        try {
            if (!this.agent.ensureStarted(this.manager.controllers)) {
                ImageStudioHelpers.logInfo(new StringBuilder("<html>Failed to start Agent on port ").append(this.agent.port).append(".<br>Please use the 'File>>Agent' menu to start the agent manually.</html>").toString(), "Error while starting The Agent");
            }
        }
        catch (Exception ex) {
            AgentManager2._log.info("Failed to run agent server", ex);
        }
    }
}
