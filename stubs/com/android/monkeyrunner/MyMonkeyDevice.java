// Stand-in for com.android.monkeyrunner.MyMonkeyDevice (monkeyrunner, not served by Maven
// Central): a device driven through a MonkeyManager; touches, key presses and drags go to the
// monkey server, shell commands to the subclass. A lost connection surfaces as a RuntimeException.
package com.android.monkeyrunner;

import com.android.monkeyrunner.adb.LinearInterpolator;
import com.android.monkeyrunner.adb.LinearInterpolator.Point;

import java.io.IOException;

public abstract class MyMonkeyDevice {

	private final MonkeyManager manager;

	protected MyMonkeyDevice(MonkeyManager manager) {
		this.manager = manager;
	}

	public MonkeyManager getManager() {
		return manager;
	}

	public abstract String shell(String command, int timeout);

	public void dispose() {
		manager.quit();
	}

	public void touch(int x, int y, a type) {
		try {
			switch (type) {
			case DOWN:
				manager.touchDown(x, y);
				break;
			case UP:
				manager.touchUp(x, y);
				break;
			default:
				manager.tap(x, y);
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to touch at " + x + "," + y, e);
		}
	}

	public void press(String keyName, a type) {
		try {
			switch (type) {
			case DOWN:
				manager.keyDown(keyName);
				break;
			case UP:
				manager.keyUp(keyName);
				break;
			default:
				manager.press(keyName);
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to press " + keyName, e);
		}
	}

	public void wake() {
		try {
			manager.wake();
		} catch (IOException e) {
			throw new RuntimeException("Failed to wake the device", e);
		}
	}

	/**
	 * Touches down at the start, moves through steps points spaced duration / steps ms apart and
	 * lifts at the end.
	 */
	public void drag(int startX, int startY, int endX, int endY, int steps, final long duration) {
		final long pause = steps > 0 ? duration / steps : 0;
		new LinearInterpolator(steps).interpolate(new Point(startX, startY), new Point(endX, endY),
				new LinearInterpolator.Callback() {
					public void start(Point point) {
						send(true, point, false);
					}

					public void step(Point point) {
						send(false, point, false);
					}

					public void end(Point point) {
						send(false, point, true);
					}

					private void send(boolean down, Point point, boolean up) {
						try {
							if (down) {
								manager.touchDown(point.getX(), point.getY());
							} else if (up) {
								manager.touchUp(point.getX(), point.getY());
							} else {
								manager.touchMove(point.getX(), point.getY());
							}
							if (!up && pause > 0) {
								Thread.sleep(pause);
							}
						} catch (IOException e) {
							throw new RuntimeException("Failed to drag at " + point, e);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				});
	}
}
