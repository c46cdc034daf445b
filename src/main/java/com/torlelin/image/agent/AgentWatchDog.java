/*
 * Runs a background thread that pings the agent on the loopback address at the given port, then
 * sleeps two minutes. A ping that throws is logged as a port-binding failure and the loop carries
 * on. Another thread ends the loop by setting stop.
 */
package com.torlelin.image.agent;

import org.apache.log4j.Logger;

class AgentWatchDog extends Thread
{
    private static Logger _log;
    private int port;
    /**
     * volatile so a write from another thread is seen by the loop.
     */
    volatile boolean stop;
    
    static {
        AgentWatchDog._log = Logger.getLogger(AgentWatchDog.class.getName());
    }
    
    public AgentWatchDog(final int port) {
        super("Agent Watch Dog");
        this.stop = false;
        this.port = port;
    }
    
    // Pings the local agent every two minutes until stopped.
    @Override
     public void run() {
        while (true) {
            try {
                final AgentPingClient client = new AgentPingClient(this, "127.0.0.1", this.port);
                client.pingServer();
            }
            catch (Exception exc) {
                AgentWatchDog._log.error("Failure. Agent failed to bind port: " + this.port + ". Please try to configure the Agent to use different port. (File -> Agent Properties), then restart agent.");
            }
            try {
                Thread.sleep(120000L);
            }
            catch (InterruptedException ex2) {}
            // stop is read only after a ping and a sleep, so at least one ping always happens,
            // even if stop was set before start.
            if (this.stop) {
                break;
            }
        }
    }
}
