// Stand-in for com.android.monkeyrunner.adb.LinearInterpolator (monkeyrunner, not served by Maven
// Central): walks a straight line from a start point to an end point in a fixed number of steps,
// handing each point to a callback.
package com.android.monkeyrunner.adb;

public class LinearInterpolator {

	private final int steps;

	public LinearInterpolator(int steps) {
		this.steps = steps;
	}

	public static class Point {
		private final int x;
		private final int y;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		@Override
		public String toString() {
			return "(" + x + "," + y + ")";
		}
	}

	public interface Callback {
		void start(Point point);

		void step(Point point);

		void end(Point point);
	}

	/**
	 * Calls start with the start point, step with each of the steps - 1 points in between, and end
	 * with the end point.
	 */
	public void interpolate(Point start, Point end, Callback callback) {
		callback.start(start);
		for (int i = 1; i < steps; i++) {
			double fraction = (double) i / steps;
			int x = (int) Math.round(start.getX() + (end.getX() - start.getX()) * fraction);
			int y = (int) Math.round(start.getY() + (end.getY() - start.getY()) * fraction);
			callback.step(new Point(x, y));
		}
		callback.end(end);
	}
}
