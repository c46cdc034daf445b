/*
 * Runs the server's blocking accept loop as a named background task.
 */
package com.torlelin.node.server;

class ListenerTask implements Runnable {
    final ExecNodeServer server;

    ListenerTask(ExecNodeServer server) {
        this.server = server;

    }

    @Override
    public void run() {
        server.listen();
    }
}
