package imagestudio;

import com.torlelin.utils.ProgressReporter;

import java.awt.Window;

/**
 * The progress dialog shown while a screen, an application or a recording is being loaded. It
 * reports progress like any {@link ProgressReporter}; unless told otherwise it hides its owner
 * window (the scene) while it is shown.
 */
public class LoadingDialog extends ProgressDialog implements ProgressReporter {

	private static final long serialVersionUID = 1L;

	private boolean hideSceneFrames = true;
	private boolean ownerHidden = false;

	public LoadingDialog(Window owner, boolean modal, boolean cancelable) {
		super(owner, modal, cancelable);
	}

	public void setHideSceneFrames(boolean hideSceneFrames) {
		this.hideSceneFrames = hideSceneFrames;
	}

	public void setCancelInvisible() {
		cancelable = false;
	}

	@Override
	public void setVisible(boolean visible) {
		Window owner = getOwner();
		if (visible && hideSceneFrames && owner != null && owner.isVisible()) {
			owner.setVisible(false);
			ownerHidden = true;
		}
		super.setVisible(visible);
	}

	@Override
	public void dispose() {
		super.dispose();
		if (ownerHidden) {
			ownerHidden = false;
			getOwner().setVisible(true);
		}
	}

	@Override
	public void setMinMaxBounds(int min, int max) {
		setRange(min, max);
	}

	@Override
	public boolean setProgressStat(int value, String progressStatsName) {
		setProgress(value, progressStatsName);
		return isCancelled();
	}

	@Override
	public void setProgressStat(int value) {
		setProgress(value);
	}

	@Override
	public boolean isCancled() {
		return isCancelled();
	}
}
