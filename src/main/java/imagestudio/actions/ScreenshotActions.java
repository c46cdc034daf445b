package imagestudio.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;

/**
 * Captures what a recorded action was done on: the element tree of the device screen, with the
 * target element selected.
 */
public final class ScreenshotActions {

	private ScreenshotActions() {
	}

	/**
	 * @param recursive passed to the device's element dump (AbstractDevice.getFrame2)
	 * @return the tree, or null when the device gives no dump
	 */
	public static ElementTree capture(AbstractDevice device, UiNode target, boolean recursive) {
		UiNode root = device.getFrame2(recursive);
		if (root == null) {
			return null;
		}
		ElementTree tree = new ElementTree(root);
		if (target != null) {
			tree.select(target);
		}
		return tree;
	}
}
