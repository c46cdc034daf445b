/*
 * Retry callback that SetUpTask registers for RETRY_TO_SET_UP. It waits one retry interval and
 * then re-enqueues SET_UP with a higher attempt count. It enqueues FAILED_TO_CREATE instead when
 * that wait would not end before the task's deadline or the registry has stopped.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.Waiter;

import static com.torlelin.device.android.minicap.ClientState.FAILED_TO_CREATE;
import static com.torlelin.device.android.minicap.ClientState.SET_UP;
import static com.torlelin.device.android.minicap.MinicapRegistry.LOG;

class RetryHandler implements ErrorCallback {

    private int attempts;
    final SetUpTask task;

    RetryHandler(SetUpTask task) {
        this.task = task;
    }

    @Override
    public void process(String deviceId, int attempts) {
        this.attempts = attempts;
        final long timeout = task.config.retryTimeouts().toMillis();
        // Example: with a 5 s retry interval at time T and a task deadline of T+12 s, T+5 s is
        // earlier, so the handler sleeps and retries; with a deadline of T+4 s it gives up at
        // once.
        final long deadline = System.currentTimeMillis() + timeout;
        if (!isBeforeDeadline(deadline)) {
            giveUp(deviceId);
            return;
        }
        Waiter.sleep(timeout);
        // deadline is unchanged, so this second check only adds whether shutdown happened during
        // the sleep.
        if (isBeforeDeadline(deadline)) {
            task.owner.stateMachine.enqueue(SET_UP, ++attempts, deviceId);
        } else {
            giveUp(deviceId);
        }
    }

    private boolean isBeforeDeadline(long timeout) {
        return timeout < task.deadline && task.owner.running.get();
    }

    private void giveUp(String deviceId) {
        LOG.debug(() -> "Even after a few retries during " + task.config.timeouts().toMillis()
                + ", no minicap client could be created for #" + deviceId);
        task.owner.stateMachine.enqueue(FAILED_TO_CREATE, ++attempts, deviceId);
    }
}
