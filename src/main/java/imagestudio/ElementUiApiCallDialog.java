package imagestudio;

import com.torlelin.device.AbstractDevice;
import com.torlelin.nativeuiapi.UiElementMethod;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Lists the methods that an element of the application under test offers. Choosing one shows the
 * script that calls it on the element for the device's platform, ready to copy into a test.
 */
public class ElementUiApiCallDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final AbstractDevice device;
	private final JList<UiElementMethod> methodList;
	private final JTextArea scriptArea = new JTextArea(8, 50);

	/**
	 * @param device the device that shows the element
	 * @param elementIdentification how the element is found, e.g. "xpath=//*[@id='name']"
	 * @param methods the element's methods
	 */
	public ElementUiApiCallDialog(AbstractDevice device, String elementIdentification, UiElementMethod[] methods) {
		setTitle("API Call");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.device = device;

		methodList = new JList<UiElementMethod>(methods);
		methodList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		methodList.addListSelectionListener(e -> showScript());
		scriptArea.setEditable(false);
		scriptArea.setLineWrap(true);

		JButton copyButton = new JButton("Copy");
		copyButton.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new StringSelection(scriptArea.getText()), null));
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(copyButton);
		buttons.add(closeButton);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(methodList), new JScrollPane(scriptArea));
		getContentPane().add(new JLabel("Element: " + elementIdentification), BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	private void showScript() {
		UiElementMethod method = methodList.getSelectedValue();
		if (method == null || device == null) {
			scriptArea.setText("");
		} else {
			scriptArea.setText(method.getCallScript(device.getDeviceInfo().getDeviceType()));
		}
		scriptArea.setCaretPosition(0);
	}
}
