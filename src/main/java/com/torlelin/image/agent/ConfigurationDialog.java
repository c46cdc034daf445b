/*
 * Modal dialog that collects the settings for a run: device, project directory, host, port, an
 * agent-port lookup flag, agent idle time, reports directory and test name. The constructor
 * creates the widgets with their defaults, lays them out, then attaches the OK, Cancel and toggle
 * listeners. These listeners are separate classes that write the package-visible isCancel and
 * isAdvancedVisibility fields. At first only the device and project directory are shown. The
 * toggle reveals the rest except host, which stays hidden in both modes. After the dialog closes,
 * callers check isCancel and read the values with getConfigurationAsStringArray.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;
import imagestudio.DevicesDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ConfigurationDialog extends BaseDialog {

	/**
	 * The toggle button shows TEXT_ADVANCED in basic mode and TEXT_BASIC in advanced mode.
	 */
	private final static String TEXT_ADVANCED = "Advanced...";
	private final static String TEXT_BASIC = "Show Basic Configuration";

	private JLabel lblHost = null;
	private JTextField txtHost = null;
	private JLabel lblPort = null;
	private JTextField txtPort = null;
	private JLabel lblProjectBaseDirectory = null;
	private JTextField txtProjectBaseDirectory = null;

	private JLabel lblDeviceName = null;
	private JComboBox devicesCombo = null;

	private JLabel lblFindAgentPort = null;
	private JCheckBox chkFindAgentPort = null;
	private JLabel lblAgentIdleTime = null;
	private JTextField txtAgentIdleTime = null;
	private JLabel lblReportsDirectory = null;
	private JTextField txtReportsDirectory = null;
	private JLabel lblTestName = null;
	private JTextField txtTestName = null;
	private JButton cmdCancelButton;
	private JButton cmdAdvanced;
	/**
	 * AdvancedListener reads this to decide which mode to switch to.
	 */
	boolean isAdvancedVisibility = false;
	/**
	 * Only the OK and Cancel listeners change this after construction, and the public isCancel()
	 * exposes it.
	 */
	boolean isCancel;

	public ConfigurationDialog(Frame owner) {
		super(owner, true);
		setTitle("Configuration");
		initComponents();
		buildLayout();
		initEventHandling();
		// It starts true, so closing the window through the frame, which only disposes, still
		// reports cancel.
		isCancel = true;
	}

	/**
	 * True unless the dialog was closed with OK.
	 */
	public boolean isCancel() {
		return isCancel;
	}

	private void initComponents() {
		lblHost = new JLabel("Host:");
		txtHost = new JTextField();
		lblPort = new JLabel("Port:");
		txtPort = new JTextField();

		lblAgentIdleTime = new JLabel("Agent idle time:");
		txtAgentIdleTime = new JTextField();
		lblDeviceName = new JLabel("Device name:");

		devicesCombo = new JComboBox();
		// initDevices fills devicesCombo, so it has to run right after the combo is created.
		initDevices();

		lblFindAgentPort = new JLabel("Find agent port:");
		chkFindAgentPort = new JCheckBox();

		lblProjectBaseDirectory = new JLabel("Project base directory:");
		txtProjectBaseDirectory = new JTextField();

		lblReportsDirectory = new JLabel("Reports directory:");
		txtReportsDirectory = new JTextField();

		lblTestName = new JLabel("Test name:");
		txtTestName = new JTextField();

		cmdCancelButton = new JButton();
		cmdCancelButton.setText("Cancel");
		cmdAdvanced = new JButton();
		cmdAdvanced.setText(TEXT_ADVANCED);

		// Defaults: the loopback address, port 8889 and idle time 60000 as text, the find-port box
		// unticked, and "reports" as the reports folder.
		txtHost.setText("127.0.0.1");
		txtPort.setText(String.valueOf(8889));
		chkFindAgentPort.setSelected(false);
		txtAgentIdleTime.setText("60000");
		txtReportsDirectory.setText("reports");
		txtProjectBaseDirectory.setText(DeviceSelection.getInstance().getProject().getProjectDir().getAbsolutePath());
		// The test name becomes "test" plus an underscore, a four-digit year and two-digit month
		// and day joined by hyphens, another underscore, and hour, minute and second joined by
		// hyphens.
		DateFormat dateFormat = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss");
		String date = dateFormat.format(new Date());
		txtTestName.setText("test" + date);
		// This runs before the layout is built, so the first pack() sizes the dialog for the basic
		// field set.
		setBasicVisibility();
	}

	private void buildLayout() {
		JPanel p = (JPanel) getContentPane();
		p.setBorder(contentBorder);
		p.setLayout(new BorderLayout());

		// Columns are label, gap, a 150-dlu field, gap and a spare column. Rows alternate between
		// content and 3-dlu gaps, so content sits on odd rows 1 to 17, which matches the CC.xy row
		// numbers below.
		FormLayout layout = new FormLayout("left:pref, 6dlu, 150dlu, 4dlu, default", "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");

		JPanel contentPanel = new JPanel(layout);
		contentPanel.setBorder(panelBorder);
		contentPanel.setBackground(background);

		contentPanel.add(lblDeviceName, CC.xy(1, 1));
		contentPanel.add(devicesCombo, CC.xy(3, 1));
		contentPanel.add(lblProjectBaseDirectory, CC.xy(1, 3));
		contentPanel.add(txtProjectBaseDirectory, CC.xy(3, 3));
		contentPanel.add(lblHost, CC.xy(1, 5));
		contentPanel.add(txtHost, CC.xy(3, 5));
		contentPanel.add(lblPort, CC.xy(1, 7));
		contentPanel.add(txtPort, CC.xy(3, 7));
		contentPanel.add(lblFindAgentPort, CC.xy(1, 9));
		contentPanel.add(chkFindAgentPort, CC.xy(3, 9));
		contentPanel.add(lblAgentIdleTime, CC.xy(1, 11));
		contentPanel.add(txtAgentIdleTime, CC.xy(3, 11));
		contentPanel.add(lblReportsDirectory, CC.xy(1, 13));
		contentPanel.add(txtReportsDirectory, CC.xy(3, 13));
		contentPanel.add(lblTestName, CC.xy(1, 15));
		contentPanel.add(txtTestName, CC.xy(3, 15));
		contentPanel.add(cmdAdvanced, CC.xy(1, 17));
		p.add(contentPanel, BorderLayout.CENTER);

		// The glue column pushes both buttons to the right, and column group {2, 4} gives OK and
		// Cancel equal width.
		FormLayout lblStsbuttonPanelayout = new FormLayout("$glue, $button, $rgap, $button", "pref");
		lblStsbuttonPanelayout.setColumnGroups(new int[][] { { 2, 4 } });
		JPanel lblStsbuttonPanel = new JPanel(lblStsbuttonPanelayout);
		lblStsbuttonPanel.setBorder(buttonBarBorder);
		lblStsbuttonPanel.add(okButton, CC.xy(2, 1));
		lblStsbuttonPanel.add(cmdCancelButton, CC.xy(4, 1));
		p.add(lblStsbuttonPanel, BorderLayout.SOUTH);
		// pack() runs after both panels are added, so the fixed, non-resizable size fits the basic
		// fields.
		setResizable(false);
		pack();
	}

	/**
	 * Always exactly eight raw, unvalidated strings in a fixed order that callers index into:
	 * host, port, project directory, device, find-port flag as "true" or "false", idle time,
	 * reports directory and test name.
	 */
	public String[] getConfigurationAsStringArray() {
		String[] result = new String[8];
		int k = 0;
		result[k++] = txtHost.getText();
		result[k++] = txtPort.getText();
		result[k++] = txtProjectBaseDirectory.getText();
		Object selectedDevice = devicesCombo.getSelectedItem();
		// The device entry uses the selected device's toString.
		result[k++] = selectedDevice == null ? "" : selectedDevice.toString(); // empty when
																				// no device
		result[k++] = String.valueOf(chkFindAgentPort.isSelected());
		result[k++] = txtAgentIdleTime.getText();
		result[k++] = txtReportsDirectory.getText();
		result[k++] = txtTestName.getText();
		return result;
	}

	/**
	 * Only the device and project directory stay visible. Callers must pack() afterward to shrink
	 * the window, as AdvancedListener does.
	 */
	final void setBasicVisibility() {
		isAdvancedVisibility = false;
		cmdAdvanced.setText(TEXT_ADVANCED);
		lblDeviceName.setVisible(true);
		devicesCombo.setVisible(true);
		lblProjectBaseDirectory.setVisible(true);
		txtProjectBaseDirectory.setVisible(true);
		lblHost.setVisible(false);
		txtHost.setVisible(false);
		lblPort.setVisible(false);
		txtPort.setVisible(false);

		lblFindAgentPort.setVisible(false);
		chkFindAgentPort.setVisible(false);
		lblAgentIdleTime.setVisible(false);
		txtAgentIdleTime.setVisible(false);
		lblReportsDirectory.setVisible(false);
		txtReportsDirectory.setVisible(false);
		lblTestName.setVisible(false);
		txtTestName.setVisible(false);

	}

	/**
	 * Shows every field except host, which is hidden here as well as in basic mode.
	 */
	final void setAdvancedVisibility() {
		isAdvancedVisibility = true;
		cmdAdvanced.setText(TEXT_BASIC);
		lblDeviceName.setVisible(true);
		devicesCombo.setVisible(true);
		lblProjectBaseDirectory.setVisible(true);
		txtProjectBaseDirectory.setVisible(true);
		lblHost.setVisible(false);
		txtHost.setVisible(false);
		lblPort.setVisible(true);
		txtPort.setVisible(true);

		lblFindAgentPort.setVisible(true);
		chkFindAgentPort.setVisible(true);
		lblAgentIdleTime.setVisible(true);
		txtAgentIdleTime.setVisible(true);
		lblReportsDirectory.setVisible(true);
		txtReportsDirectory.setVisible(true);
		lblTestName.setVisible(true);
		txtTestName.setVisible(true);
	}

	private void initEventHandling() {
		// Closing through the window frame disposes the dialog without touching isCancel, so it
		// stays true.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		cmdCancelButton.addActionListener(new CancelListener(this));
		okButton.addActionListener(new OkListener(this));
		cmdAdvanced.addActionListener(new AdvancedListener(this));
	}

	/**
	 * Fills the combo with enabled devices only, then picks a selection by priority. First comes
	 * the device whose name matches the devices dialog's selection. Next is the last enabled
	 * device in Open state. Otherwise it takes the first entry, replaced by the device table's
	 * selected row when exactly one row is selected. Any failure is printed, and the combo stays
	 * as far as it got.
	 */
	public void initDevices() {
		try {
			Device device = null;

			String selectedDeviceName = DevicesDialog.getInstance().getSelectedDeviceName();
			Iterator<?> i = DeviceManager.getInstance().getDevices().iterator();
			ArrayList<Device> enabledDevices = new ArrayList<Device>();
			Device openedDevice = null;
			while (i.hasNext()) {
				Device currentDevice = (Device) i.next();
				if (currentDevice.isEnabled()) {
					enabledDevices.add(currentDevice);
					// remember the previously selected device
					if (selectedDeviceName != null && currentDevice.getDeviceInfo().getName().equals(selectedDeviceName)) {
						// If several enabled devices share the selected name, the last one
						// iterated wins.
						device = currentDevice;
					}

					if (currentDevice.getState() == DeviceStatus.Open) {
						// Later open devices overwrite earlier ones, so the last one in iteration
						// order is chosen.
						openedDevice = currentDevice;
					}
				}
			}
			devicesCombo.setModel(new DefaultComboBoxModel(enabledDevices.toArray()));

			if (device != null) {
				// select previously selected device
				devicesCombo.setSelectedItem(device);
			} else if (openedDevice != null) {
				// select an opened device
				devicesCombo.setSelectedItem(openedDevice);
			} else if (enabledDevices.size() > 0) {
				// select first device of the list
				devicesCombo.setSelectedIndex(0);
				// try to select device row in device info
				try {
					JTable deviceTable = DevicesDialog.getInstance().getDeviceTable();
					if (deviceTable != null) {
						int[] selectedRows = deviceTable.getSelectedRows();
						if (selectedRows != null && selectedRows.length == 1) {
							// The view row is converted to a model row, so a sorted or filtered
							// table still maps to the right device in the manager's list.
							int selectedDeviceModelIndex = deviceTable.convertRowIndexToModel(selectedRows[0]);
							Device selectedDevice = DeviceManager.getInstance().getDeviceAt(selectedDeviceModelIndex);
							devicesCombo.setSelectedItem(selectedDevice);
						}
					}
				} catch (Exception ex) {
					// do nothing just don't select the device
				}
			}

		} catch (Exception e) {
			// Errors are only printed, so the dialog still opens, possibly with an empty device
			// list.
			e.printStackTrace();
		}

	}

}
