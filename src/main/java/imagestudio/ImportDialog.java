package imagestudio;

import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;

import imagestudio.model.AppSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Asks where a capture goes: into a new object (newObjectButton) or into objects chosen from the
 * zone (domain) given, or the one open in the studio when none is given. After the dialog closes,
 * isCanceled() tells whether it was cancelled and getSelectedObjects() gives the chosen objects.
 */
public class ImportDialog extends BaseDialog {

	private static final long serialVersionUID = 1L;

	public final JRadioButton newObjectButton = new JRadioButton("New object", true);
	public final JRadioButton existingObjectButton = new JRadioButton("Add to the selected object");

	private final JList<ImageObject> objectList;
	private boolean canceled = true;

	public ImportDialog(Frame owner, boolean modal, boolean multipleSelection, ImageDomain domain) {
		super(owner, modal);
		if (domain == null) {
			domain = AppSettings.getInstance().currentDomain;
		}
		DefaultListModel<ImageObject> model = new DefaultListModel<ImageObject>();
		if (domain != null) {
			for (ImageObject object : domain.getAllObjects()) {
				model.addElement(object);
			}
		}
		objectList = new JList<ImageObject>(model);
		objectList.setSelectionMode(multipleSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		objectList.setEnabled(false);
		existingObjectButton.setEnabled(!model.isEmpty());
		ButtonGroup group = new ButtonGroup();
		group.add(newObjectButton);
		group.add(existingObjectButton);
		existingObjectButton.addChangeListener(e -> objectList.setEnabled(existingObjectButton.isSelected()));

		JPanel choices = new JPanel(new GridLayout(2, 1));
		choices.add(newObjectButton);
		choices.add(existingObjectButton);

		okButton.addActionListener(e -> {
			if (existingObjectButton.isSelected() && objectList.isSelectionEmpty()) {
				return;
			}
			canceled = false;
			dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(buttonBarBorder);
		buttons.add(okButton);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(contentBorder);
		content.add(choices, BorderLayout.NORTH);
		content.add(new JScrollPane(objectList), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** The objects chosen in the list, in list order. */
	public List<ImageObject> getSelectedObjects() {
		return new ArrayList<ImageObject>(objectList.getSelectedValuesList());
	}
}
