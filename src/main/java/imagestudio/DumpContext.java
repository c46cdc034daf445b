package imagestudio;

import com.torlelin.utils.ProgressReporter;

import java.awt.Frame;

/**
 * Reports the progress of a hierarchy dump that goes on after its loading dialog has closed (the
 * web views of the screen) in the title of the device's frame, and counts the dump as cancelled
 * once that frame is closed. dispose gives the frame its own title back.
 */
public class DumpContext implements ProgressReporter {

	private final Frame frame;
	private final String title;
	private int min;
	private int max;

	public DumpContext(Frame frame) {
		this.frame = frame;
		this.title = frame.getTitle();
	}

	@Override
	public void setMinMaxBounds(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean setProgressStat(int value, String progressStatsName) {
		StringBuilder text = new StringBuilder(title == null ? "" : title).append(" - ");
		if (progressStatsName != null) {
			text.append(progressStatsName).append(' ');
		}
		if (max > min) {
			text.append((value - min) * 100 / (max - min)).append('%');
		}
		frame.setTitle(text.toString());
		return !isCancled();
	}

	@Override
	public void setProgressStat(int value) {
		setProgressStat(value, null);
	}

	@Override
	public boolean isCancled() {
		return !frame.isDisplayable();
	}

	@Override
	public void dispose() {
		frame.setTitle(title);
	}
}
