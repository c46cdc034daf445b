/*
 * Starts a 'ps -e' probe on a device in the background as soon as start is called, so a caller can
 * block on its outcome later. isPsSuccessful waits for the PsCallable result and returns false,
 * after logging, if the wait is interrupted or the task failed.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapServiceImpl.log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.torlelin.utils.scheduling.BackgroundExecutor;

class PsCheck {

	public static PsCheck start(String deviceId) {
		return new PsCheck(deviceId);
	}

	private final Future<Boolean> result;

	private PsCheck(String deviceId) {
		this.result = BackgroundExecutor.getInstance().submit("Test 'ps -e' on #" + deviceId, new PsCallable(deviceId));
	}

	public boolean isPsSuccessful() {
		try {
			return result.get();
		} catch (InterruptedException e) {
			log.error(() -> Thread.currentThread().getName() + " has been interrupted", e);
		} catch (ExecutionException e) {
			log.error(() -> Thread.currentThread().getName() + " has caused an unknown error", e);
		}
		return false;
	}
}
