package imagestudio.actions;

import com.torlelin.device.AbstractDevice;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsDriver;

/**
 * A JavaScript console on the selected web element of a device screen: the script runs in the
 * element's page with the element as arguments[0], and its result is shown below it.
 */
public final class WebElementAction extends StudioAction {
	private static final long serialVersionUID = 1L;
	private static final WebElementAction instance = new WebElementAction();

	/** The device whose screen the element was selected on. */
	public AbstractDevice device;
	/** The selected web element, or null. */
	public WebElement element;

	private WebElementAction() {
		super("Open Console", "WebElementAction");
	}

	public static WebElementAction getInstance() {
		return instance;
	}

	@Override
	public void performAction(ActionEvent event) {
		final WebElement target = element;
		if (!(target instanceof WrapsDriver) || !(((WrapsDriver) target).getWrappedDriver() instanceof JavascriptExecutor)) {
			JOptionPane.showMessageDialog(null, "No web element is selected.", (String) getValue(NAME), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final WebDriver driver = ((WrapsDriver) target).getWrappedDriver();
		JDialog dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
		dialog.setTitle((String) getValue(NAME) + (device != null ? " - " + device.getDeviceInfo().getName() : ""));
		final JTextArea script = new JTextArea("return arguments[0].outerHTML;", 6, 60);
		final JTextArea output = new JTextArea(10, 60);
		output.setEditable(false);
		JButton run = new JButton("Run");
		run.addActionListener(e -> {
			try {
				Object result = ((JavascriptExecutor) driver).executeScript(script.getText(), target);
				output.setText(String.valueOf(result));
			} catch (Exception ex) {
				output.setText(ex.toString());
			}
		});
		JPanel top = new JPanel(new BorderLayout());
		top.add(new JScrollPane(script), BorderLayout.CENTER);
		top.add(run, BorderLayout.SOUTH);
		dialog.getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(output)));
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
}
