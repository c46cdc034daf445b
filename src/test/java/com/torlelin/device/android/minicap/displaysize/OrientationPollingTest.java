package com.torlelin.device.android.minicap.displaysize;

import static org.junit.Assert.assertEquals;

import com.torlelin.device.ForwardListener;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceControl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rotations that the device control reports reach the poller's listeners and its current
 * orientation, as the minicap launcher joins them.
 */
public class OrientationPollingTest {

	/** A device control whose shell answers with the given text and which accepts the poller. */
	private static AndroidDeviceControl device(String shellAnswer) {
		return (AndroidDeviceControl) Proxy.newProxyInstance(AndroidDeviceControl.class.getClassLoader(),
				new Class<?>[] { AndroidDeviceControl.class },
				(proxy, m, args) -> "registerListener".equals(m.getName()) ? Boolean.TRUE
						: "runShell".equals(m.getName()) ? shellAnswer : null);
	}

	@Test
	public void turningBackToTheStartingOrientationIsReported() {
		UiAutomatorOrientationPoller poller = new UiAutomatorOrientationPoller(null, "/data/local/tmp", "1080x1920",
				Orientation.PORTRAIT, device(null), "serial-1", null);
		final List<Integer> seen = new ArrayList<>();
		poller.addListener(new ForwardListener() {
			public void onProgress(int progress) {
				seen.add(progress);
			}

			public void onFinished() {
			}
		});
		poller.onProgress(1);
		poller.onProgress(0);
		assertEquals(Orientation.PORTRAIT, poller.getScreenInfo());
		assertEquals(Arrays.asList(1, 0), seen);
	}

	@Test
	public void aSizeScriptAnsweringNothingUsableStillGivesAPoller() {
		UiAutomatorOrientationPoller poller = new UiAutomatorOrientationPoller(null, "/data/local/tmp", null, null,
				device("sh: displaysize.sh: not found"), "serial-2", null);
		poller.onProgress(1);
		assertEquals(Orientation.LANDSCAPE, poller.getScreenInfo());
	}
}
