package imagestudio.panels;

import com.torlelin.image.ImageObject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the properties (the name) of an object before it is stored. The dialog is modal; after it
 * closes, isCanceled() tells whether it was cancelled and applyTo writes the edited values.
 */
public class PropertiesDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField nameField;
	private boolean canceled = true;

	/** type is the caller's kind of edit (a capture passes 0); every kind edits the name. */
	public PropertiesDialog(ImageObject object, byte type) {
		super(owner(), ModalityType.APPLICATION_MODAL);
		nameField = new JTextField(object.getName(), 30);
		JPanel fields = new JPanel(new BorderLayout(8, 0));
		fields.add(new JLabel("Name:"), BorderLayout.WEST);
		fields.add(nameField, BorderLayout.CENTER);

		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			if (nameField.getText().trim().isEmpty()) {
				return;
			}
			canceled = false;
			dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	private static Window owner() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** Gives the object the edited name, when it differs from its own. */
	public void applyTo(ImageObject object) {
		String name = nameField.getText().trim();
		if (!name.equals(object.getName())) {
			object.setName(name, true, true);
		}
	}
}
