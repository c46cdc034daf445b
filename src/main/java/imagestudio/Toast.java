package imagestudio;

import com.torlelin.image.ToastDuration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A short message shown near the bottom of the screen that goes away by itself after its
 * duration; nothing is shown on a headless machine.
 */
public final class Toast {

	private final String message;
	private final ToastDuration duration;

	private Toast(String message, ToastDuration duration) {
		this.message = message;
		this.duration = duration;
	}

	public static Toast makeToast(String message, ToastDuration duration) {
		return new Toast(message, duration);
	}

	public void display() {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		SwingUtilities.invokeLater(() -> {
			JWindow window = new JWindow();
			JLabel label = new JLabel(message);
			label.setOpaque(true);
			label.setBackground(new Color(60, 60, 60));
			label.setForeground(Color.WHITE);
			label.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
			window.getContentPane().add(label);
			window.pack();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			window.setLocation((screen.width - window.getWidth()) / 2, screen.height * 4 / 5);
			window.setAlwaysOnTop(true);
			window.setVisible(true);
			Timer timer = new Timer(duration.getMillis(), e -> window.dispose());
			timer.setRepeats(false);
			timer.start();
		});
	}
}
