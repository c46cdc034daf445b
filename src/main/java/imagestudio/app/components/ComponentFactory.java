package imagestudio.app.components;

import com.jgoodies.forms.layout.CellConstraints;
import com.torlelin.lcmt.form.model.FieldOperation;
import com.torlelin.lcmt.form.model.FieldResult;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;
import com.torlelin.lcmt.form.ui.field.FieldDescriptor;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Makes the row of one form field: its label, then its editor (a check box or a text field), laid
 * out in the form's shared columns. An edit is handed to the field's listener: a check box as it
 * is clicked, a text when it is committed (Enter or leaving the field), or removed when emptied; a
 * value that the listener answers with is shown instead.
 */
public final class ComponentFactory {

	private ComponentFactory() {
	}

	public static Component createComponent(FieldDescriptor descriptor) {
		final FormField field = descriptor.field;
		JPanel row = new JPanel(descriptor.layout);
		row.setOpaque(false);
		CellConstraints cc = new CellConstraints();
		JComponent editor = field.type == FormField.Type.BOOLEAN ? createCheckBox(descriptor) : createTextField(descriptor);
		if (field.toolTip != null) {
			editor.setToolTipText(field.toolTip);
		}
		editor.setEnabled(field.enabled && !field.readOnly);
		if (field.label != null && !field.label.isEmpty()) {
			JLabel label = new JLabel(field.label);
			label.setToolTipText(field.toolTip);
			row.add(label, cc.xy(4, 1));
		}
		row.add(editor, cc.xyw(5, 1, 2));
		return row;
	}

	private static JComponent createCheckBox(FieldDescriptor descriptor) {
		final FormField field = descriptor.field;
		final JCheckBox box = new JCheckBox();
		box.setOpaque(false);
		box.setSelected(descriptor.value != null && descriptor.value.booleanValue);
		box.addActionListener(e -> {
			FieldValue shown = notify(field, FieldOperation.SET, FieldValue.ofBoolean(box.isSelected()));
			if (shown != null) {
				box.setSelected(shown.booleanValue);
			}
		});
		return box;
	}

	private static JComponent createTextField(FieldDescriptor descriptor) {
		final FormField field = descriptor.field;
		final JTextField text = new JTextField(descriptor.value != null && descriptor.value.string != null
				? descriptor.value.string : "");
		if (field.placeholder != null) {
			text.setToolTipText(field.placeholder);
		}
		Runnable commit = () -> {
			String entered = text.getText();
			FieldValue shown = notify(field, entered.isEmpty() ? FieldOperation.REMOVE : FieldOperation.COMPLETE,
					FieldValue.ofString(entered));
			if (shown != null && shown.string != null) {
				text.setText(shown.string);
			}
		};
		text.addActionListener(e -> commit.run());
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit.run();
			}
		});
		return text;
	}

	/** The value that the listener wants shown instead, or null. */
	private static FieldValue notify(FormField field, FieldOperation op, FieldValue value) {
		if (field.listener == null) {
			return null;
		}
		FieldResult result = field.listener.valueChanged(op, field, value, null);
		return result == null ? null : result.getValue();
	}
}
