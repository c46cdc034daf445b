/*
 * Forcibly destroys the given process when it is not null; the result is always null.
 */
package com.torlelin.device.android.minicap.client;

import java.util.function.UnaryOperator;

class ProcessKiller2 implements UnaryOperator<Process> {

    ProcessKiller2(final MinicapClient owner) {
        this.owner = owner;
    }

    @Override
    public Process apply(final Process process) {
        if (process != null) {
            process.destroyForcibly();
        }
        return null;
    }

    final MinicapClient owner;
}
