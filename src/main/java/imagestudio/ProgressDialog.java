package imagestudio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.torlelin.utils.Callback;

/**
 * A small dialog with a message, a progress bar and, where asked for, a cancel button. Work
 * threads update it and poll {@link #isCancelled()}; it is the {@link Callback} of the tasks it
 * shows.
 */
public class ProgressDialog extends BaseProgressDialog implements Callback {

	private static final long serialVersionUID = 1L;

	private final JLabel messageLabel = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar();
	private final JButton cancelButton = new JButton("Cancel");
	private volatile boolean cancelled = false;

	public ProgressDialog(Window owner, boolean modal) {
		this(owner, modal, true);
	}

	public ProgressDialog(Window owner, boolean modal, boolean cancelable) {
		super(owner, modal);
		this.cancelable = cancelable;
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(messageLabel, BorderLayout.NORTH);
		progressBar.setStringPainted(false);
		panel.add(progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		panel.add(buttons, BorderLayout.SOUTH);
		cancelButton.addActionListener(e -> cancel());
		setContentPane(panel);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		setSize(360, 130);
		setLocationRelativeTo(owner);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			cancelButton.setVisible(cancelable);
			cancelButton.setEnabled(cancelEnabled);
		}
		super.setVisible(visible);
	}

	private void cancel() {
		if (!cancelable || !cancelEnabled) {
			return;
		}
		cancelled = true;
		dispose();
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isCanceled() {
		return isCancelled();
	}

	public void setIndeterminate(boolean indeterminate) {
		onEventThread(() -> progressBar.setIndeterminate(indeterminate));
	}

	@Override
	public void setRange(int min, int max) {
		onEventThread(() -> {
			progressBar.setMinimum(min);
			progressBar.setMaximum(max);
		});
	}

	public void setMessage(String message) {
		onEventThread(() -> messageLabel.setText(message == null || message.isEmpty() ? " " : message));
	}

	@Override
	public void setProgress(int value) {
		onEventThread(() -> {
			progressBar.setValue(value);
			if (autoDispose && !progressBar.isIndeterminate() && value >= progressBar.getMaximum()) {
				dispose();
			}
		});
	}

	public void setProgress(int value, String message) {
		setMessage(message);
		setProgress(value);
	}

	@Override
	public boolean update(int step, String message) {
		setProgress(step, message);
		return isCancelled();
	}

	private static void onEventThread(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}
}
