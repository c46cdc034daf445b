/*
 * Holds everything needed to build one device's minicap client, with the overall deadline fixed by
 * createClient. run registers per-device handlers on the state machine. SET_UP calls setUpClient,
 * RETRY_TO_SET_UP goes to RetryHandler and FAILED_TO_CREATE goes to FailureHandler. It then
 * enqueues SET_UP, and those handlers read this task's config, deadline and owner.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.ShellExecutor;

import static com.torlelin.device.android.minicap.ClientState.FAILED_TO_CREATE;
import static com.torlelin.device.android.minicap.ClientState.RETRY_TO_SET_UP;
import static com.torlelin.device.android.minicap.ClientState.SET_UP;

class SetUpTask implements RetryTask {
    final String deviceId;
    final StepReporter options;
    final DeviceSettings config;
    final IDevice device;
    final RestartInfo existing;
    final ShellExecutor provider;
    final long deadline;
    final MinicapRegistry owner;

    SetUpTask(MinicapRegistry owner, final String deviceId, final StepReporter options,
              final DeviceSettings config, final IDevice device, final RestartInfo existing,
              final ShellExecutor deviceWrapper, long deadline) {
        this.owner = owner;
        this.deviceId = deviceId;
        this.options = options;
        this.config = config;
        this.device = device;
        this.existing = existing;
        this.provider = deviceWrapper;
        this.deadline = deadline;
    }

    @Override
    public void run(int attempts) {
        // Locks the registry, the same monitor shutdown holds, and does nothing when the device
        // already has a client.
        synchronized (owner) {
            if (owner.getClient(deviceId) == null) {
                SET_UP.setDefaultProcessor(deviceId, (s, i) -> owner.setUpClient(s, options, config, device, existing, i, provider));
                RETRY_TO_SET_UP.setDefaultProcessor(deviceId, new RetryHandler(this));
                FAILED_TO_CREATE.setDefaultProcessor(deviceId, new FailureHandler(this));
                // The handlers are registered before SET_UP is enqueued, and the attempt count
                // goes up by one.
                owner.stateMachine.enqueue(SET_UP, ++attempts, deviceId);
            }
        }
    }
}
