/*
 * Reacts to messages from an instruments process for one session. Exit code 0 with the "ok, we're
 * in..." banner marks it alive unless it is already closed, and exit code 4 marks it closed. Every
 * message except exit code 3 goes on to the owner's handleResult; ping and callback-name noise is
 * not logged.
 */
package com.torlelin.device.ios;

public final class InstrumentsHandler implements InstrumentsListener {

    boolean closed;
    boolean alive;
    private UiAutomation owner;


    protected InstrumentsHandler(UiAutomation owner) {
        this.owner = owner;
        this.closed = false;
        this.alive = false;
    }


    @Override
    public final int onMessage(int exitCode, String output) {
        if (exitCode == 0 && output.contains("ok, we're in...") && !this.closed) {
            this.alive = true;
        }

        if (exitCode == 4) {
            IosUiAutomation._log.info("Closing instruments connection");
            this.closed = true;
        }

        if (exitCode != 3) {
            if (!"outputReceived:fromProcess:atTime:".equals(output) && !"ping".equals(output)) {
                IosUiAutomation._log.debug("instruments out: " + output);
            }

            this.owner.handleResult(output);
        }

        // Returns 0 once exit code 4 has been seen, otherwise 1.
        return this.closed ? 0 : 1;
    }
}
