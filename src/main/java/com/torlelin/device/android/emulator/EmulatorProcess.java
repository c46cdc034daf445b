/*
 * Pairs an emulator with the operating-system process that runs it, so both travel as one value;
 * neither reference changes after construction.
 */
package com.torlelin.device.android.emulator;

public class EmulatorProcess {
    private AndroidAvdEmulator emulator;
    private Process process;

    public EmulatorProcess(AndroidAvdEmulator emulator, Process process) {
        this.emulator = emulator;
        this.process = process;
    }

    public AndroidAvdEmulator getEmulator() {
        return emulator;
    }

    public Process getProcess() {
        return process;
    }
}
