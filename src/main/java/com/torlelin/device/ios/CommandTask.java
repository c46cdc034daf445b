/*
 * Wraps one command and its payload so the owning session's httpRequest can run on an executor
 * thread; call returns the raw reply bytes.
 */
package com.torlelin.device.ios;

import java.util.concurrent.Callable;

final class CommandTask implements Callable<byte[]> {


    private UiAutomation owner;
    private String command;
    private String payload;


    CommandTask(UiAutomation owner, String command, String payload) {

        this.owner = owner;
        this.command = command;
        this.payload = payload;
    }


    @Override
    public final byte[] call() {
        return this.owner.httpRequest(this.command, this.payload);
    }

}
