package imagestudio;

import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppRepository;
import com.torlelin.recorder.RecordData;
import com.torlelin.recorder.RecordDataProvider;

import imagestudio.model.AppSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The record dialog: the device to record on, the application or web address to open, and how
 * to open it. It is modal; after it closes, isCancel tells whether the user gave up, and
 * getRecordData what was chosen.
 */
public class RecordDialog extends BaseDialog implements RecordDataProvider {

	private static final long serialVersionUID = 1L;

	/** Records a web page opened at the given address. */
	public static final String WEB = "Web";
	/** Goes on recording the web page that is open now. */
	public static final String CONTINUE_WEB = "Continue Web";
	/** Records the application that runs now, without launching one. */
	public static final String CURRENT_LAUNCHED_APPLICATION = "Current Launched Application";
	/** Records the screen visually, without an application. */
	public static final String VISUAL_RECORDING = "Visual Recording";

	private static final String URL_HISTORY_KEY = "record.url.history";
	private static final String URL_SEPARATOR = "\n";
	private static final int URL_HISTORY_SIZE = 10;

	private final JComboBox<Object> devices;
	private final JComboBox<String> applications;
	private final JComboBox<String> urls;
	private final JCheckBox dynamic = new JCheckBox("Record the element hierarchy");
	private final JCheckBox instrumented = new JCheckBox("Instrumented");
	private final JCheckBox continueSession = new JCheckBox("Do not restart the application");
	private final JCheckBox outsideApp = new JCheckBox("Record outside the application");
	private boolean cancel = true;

	public RecordDialog(Object[] deviceList) {
		super(null, true);
		setTitle("Record");
		devices = new JComboBox<>(deviceList);
		List<String> names = new ArrayList<>(Arrays.asList(WEB, CONTINUE_WEB, CURRENT_LAUNCHED_APPLICATION, VISUAL_RECORDING));
		for (AppData app : AppRepository.getInstance().getApplications()) {
			names.add(app.getName());
		}
		applications = new JComboBox<>(names.toArray(new String[0]));
		applications.setEditable(true);
		urls = new JComboBox<>(getURLHistory().toArray(new String[0]));
		urls.setEditable(true);
		instrumented.setSelected(true);

		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel("Device:"));
		fields.add(devices);
		fields.add(new JLabel("Application:"));
		fields.add(applications);
		fields.add(new JLabel("Web address:"));
		fields.add(urls);
		fields.add(dynamic);
		fields.add(instrumented);
		fields.add(continueSession);
		fields.add(outsideApp);

		JButton ok = new JButton("Record");
		ok.addActionListener(e -> {
			cancel = false;
			dispose();
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(buttonBarBorder);
		buttons.add(ok);
		buttons.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(contentBorder);
		content.add(fields, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(ok);
		pack();
	}

	/** Whether the dialog was closed without choosing to record. */
	public boolean isCancel() {
		return cancel;
	}

	@Override
	public RecordData getRecordData() {
		RecordData data = new RecordData();
		data.setDevice(devices.getSelectedItem());
		Object application = applications.getSelectedItem();
		data.setApplication(application == null ? "" : application.toString());
		Object url = urls.getSelectedItem();
		data.setUrl(url == null ? null : url.toString().trim());
		data.setDynamic(dynamic.isSelected());
		data.setInstrumented(instrumented.isSelected());
		data.setContinue(continueSession.isSelected());
		data.setOutsideApp(outsideApp.isSelected());
		return data;
	}

	/** The web addresses recorded last, the latest first. */
	public static List<String> getURLHistory() {
		List<String> history = new ArrayList<>();
		String saved = AppSettings.getInstance().getProperty(URL_HISTORY_KEY);
		if (saved != null) {
			for (String url : saved.split(URL_SEPARATOR)) {
				if (!url.isEmpty()) {
					history.add(url);
				}
			}
		}
		return history;
	}

	/** Puts the address first in the history, which keeps the last ten. */
	public static void setURLHistory(String url) {
		if (url == null || url.isEmpty()) {
			return;
		}
		List<String> history = getURLHistory();
		history.remove(url);
		history.add(0, url);
		while (history.size() > URL_HISTORY_SIZE) {
			history.remove(history.size() - 1);
		}
		AppSettings.getInstance().setProperty(URL_HISTORY_KEY, String.join(URL_SEPARATOR, history));
	}
}
