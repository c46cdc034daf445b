/*
 * Builds a modal dialog that collects run settings: device, project base directory, host, port,
 * agent-port search, agent idle time, reports directory and test name. The constructor creates
 * each field with a default, fills the device combo from the device registry, lays the rows out in
 * a form with OK and Cancel below, and wires the three button listeners. The basic view shows only
 * the device and base-directory rows, and AdvancedToggleListener widens it by changing visibility
 * and repacking. Callers read confirmed after the dialog closes to tell OK from Cancel.
 */
package com.torlelin.image.agent;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;
import imagestudio.DevicesDialog;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.Project;
import imagestudio.panels.PanelRegistry;

import java.awt.BorderLayout;
import java.awt.Frame;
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

public final class ConfigDialog extends BaseDialog
{
    /** Set by the OK and Cancel listeners before the dialog is disposed. */
    boolean confirmed;
    /**
     * Package-private so AdvancedToggleListener can set each row's visibility directly. Each label
     * is always shown and hidden together with its field.
     */
    JLabel hostLabel;
    JTextField hostField;
    JLabel portLabel;
    JTextField portField;
    JLabel baseDirLabel;
    JTextField baseDirField;
    JLabel deviceLabel;
    JComboBox deviceCombo;
    JLabel findAgentPortLabel;
    JCheckBox findAgentPortCheck;
    JLabel idleTimeLabel;
    JTextField idleTimeField;
    JLabel reportsDirLabel;
    JTextField reportsDirField;
    JLabel testNameLabel;
    JTextField testNameField;
    private JButton cancelButton;
    JButton advancedButton;
    /**
     * True while the advanced rows are showing. It is written only by showBasicConfig and
     * AdvancedToggleListener.
     */
    boolean showingAdvanced;
    
    public ConfigDialog(final Frame parent) {
        super(parent, true);
        // These nulls are replaced further down, because every component is created later in this
        // constructor.
        this.hostLabel = null;
        this.hostField = null;
        this.portLabel = null;
        this.portField = null;
        this.baseDirLabel = null;
        this.baseDirField = null;
        this.deviceLabel = null;
        this.deviceCombo = null;
        this.findAgentPortLabel = null;
        this.findAgentPortCheck = null;
        this.idleTimeLabel = null;
        this.idleTimeField = null;
        this.reportsDirLabel = null;
        this.reportsDirField = null;
        this.testNameLabel = null;
        this.testNameField = null;
        this.showingAdvanced = false;
        this.setTitle("Configuration");
        this.hostLabel = new JLabel("Host:");
        this.hostField = new JTextField();
        this.portLabel = new JLabel("Port:");
        this.portField = new JTextField();
        this.idleTimeLabel = new JLabel("Agent idle time:");
        this.idleTimeField = new JTextField();
        this.deviceLabel = new JLabel("Device name:");
        this.deviceCombo = new JComboBox<>();
        // Called only after deviceCombo exists, since it sets the combo's model and selection.
        this.populateDevices();
        this.findAgentPortLabel = new JLabel("Find agent port:");
        this.findAgentPortCheck = new JCheckBox();
        this.baseDirLabel = new JLabel("Project base directory:");
        this.baseDirField = new JTextField();
        this.reportsDirLabel = new JLabel("Reports directory:");
        this.reportsDirField = new JTextField();
        this.testNameLabel = new JLabel("Test name:");
        this.testNameField = new JTextField();
        (this.cancelButton = new JButton()).setText("Cancel");
        (this.advancedButton = new JButton()).setText("Advanced...");
        // Defaults: the loopback host, port 8889, an idle time of 60000 kept as plain text, and a
        // reports directory named reports.
        this.hostField.setText("127.0.0.1");
        this.portField.setText("8889");
        this.findAgentPortCheck.setSelected(false);
        this.idleTimeField.setText("60000");
        this.reportsDirField.setText("reports");
        // The base directory defaults to the absolute path of the current project's directory.
        final Project proj = AppSettings.getInstance().getProject();
        this.baseDirField.setText(proj.getProjectDir().getAbsolutePath());
        // The pattern gives a test name such as test_ followed by
        // year-month-day_hour-minute-second, so runs started in different seconds get distinct
        // names.
        final SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss");
        final String dateStr = sdf.format(new Date());
        this.testNameField.setText("test" + dateStr);
        // Applied before the first pack, so the dialog opens in the basic view.
        this.showBasicConfig();
        final JPanel panel = (JPanel)this.getContentPane();
        panel.setBorder(ConfigDialog.contentBorder);
        panel.setLayout(new BorderLayout());
        // Labels sit in column 1 and fields in column 3, which is 150 dlu wide. The content goes
        // in odd rows 1 to 17, nine in all, with 3 dlu gap rows between them.
        final FormLayout formLayout = new FormLayout("left:pref, 6dlu, 150dlu, 4dlu, default", "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");
        final JPanel top = new JPanel(formLayout);
        top.setBorder(ConfigDialog.panelBorder);
        top.setBackground(ConfigDialog.panelBackground);
        top.add(this.deviceLabel, CC.xy(1, 1));
        top.add(this.deviceCombo, CC.xy(3, 1));
        top.add(this.baseDirLabel, CC.xy(1, 3));
        top.add(this.baseDirField, CC.xy(3, 3));
        top.add(this.hostLabel, CC.xy(1, 5));
        top.add(this.hostField, CC.xy(3, 5));
        top.add(this.portLabel, CC.xy(1, 7));
        top.add(this.portField, CC.xy(3, 7));
        top.add(this.findAgentPortLabel, CC.xy(1, 9));
        top.add(this.findAgentPortCheck, CC.xy(3, 9));
        top.add(this.idleTimeLabel, CC.xy(1, 11));
        top.add(this.idleTimeField, CC.xy(3, 11));
        top.add(this.reportsDirLabel, CC.xy(1, 13));
        top.add(this.reportsDirField, CC.xy(3, 13));
        top.add(this.testNameLabel, CC.xy(1, 15));
        top.add(this.testNameField, CC.xy(3, 15));
        // The advanced toggle takes the label column of the last row.
        top.add(this.advancedButton, CC.xy(1, 17));
        panel.add(top, "Center");
        // The glue column pushes both buttons to the right, and the column group gives columns 2
        // and 4 the same width.
        final FormLayout buttonLayout = new FormLayout("$glue, $button, $rgap, $button", "pref");
        buttonLayout.setColumnGroups(new int[][] { { 2, 4 } });
        final JPanel buttonPanel = new JPanel(buttonLayout);
        buttonPanel.setBorder(ConfigDialog.buttonBarBorder);
        // okButton is inherited from BaseDialog.
        buttonPanel.add(this.okButton, CC.xy(2, 1));
        buttonPanel.add(this.cancelButton, CC.xy(4, 1));
        panel.add(buttonPanel, "South");
        this.setResizable(false);
        this.pack();
        // 2 is DISPOSE_ON_CLOSE. Closing from the window frame leaves confirmed false, the same as
        // Cancel.
        this.setDefaultCloseOperation(2);
        this.cancelButton.addActionListener(new ConfigCancelListener(this));
        this.okButton.addActionListener(new ConfirmListener(this));
        this.advancedButton.addActionListener(new AdvancedToggleListener(this));
        // Reset after wiring, so the dialog counts as unconfirmed until OK is pressed.
        this.confirmed = false;
    }
    
    final void setConfirmed(final boolean confirmed) {
        this.confirmed = confirmed;
    }
    
    /**
     * Leaves only the device and base-directory rows visible. The caller must repack afterwards,
     * as AdvancedToggleListener does and the constructor's later pack does.
     */
    final void showBasicConfig() {
        this.showingAdvanced = false;
        this.advancedButton.setText("Advanced...");
        this.deviceLabel.setVisible(true);
        this.deviceCombo.setVisible(true);
        this.baseDirLabel.setVisible(true);
        this.baseDirField.setVisible(true);
        this.hostLabel.setVisible(false);
        this.hostField.setVisible(false);
        this.portLabel.setVisible(false);
        this.portField.setVisible(false);
        this.findAgentPortLabel.setVisible(false);
        this.findAgentPortCheck.setVisible(false);
        this.idleTimeLabel.setVisible(false);
        this.idleTimeField.setVisible(false);
        this.reportsDirLabel.setVisible(false);
        this.reportsDirField.setVisible(false);
        this.testNameLabel.setVisible(false);
        this.testNameField.setVisible(false);
    }
    
    // Selects the default device if present, else an open one, else the row selected in the device table.
    private void populateDevices() {
        try {
            final String defaultDeviceName = PanelRegistry.getInstance().getDefaultDeviceName();
            final DeviceRegistry devReg = DeviceRegistry.getInstance();
            final Iterator<AbstractDevice> iter = devReg.devices.iterator();
            final ArrayList<AbstractDevice> devices = new ArrayList<AbstractDevice>();
            AbstractDevice found = null;
            AbstractDevice openDevice = null;
            while (iter.hasNext()) {
                final AbstractDevice device = iter.next();
                // Only devices that report isRemoteOnly are listed. The others are neither shown
                // nor considered for selection.
                if (device.isRemoteOnly()) {
                    devices.add(device);
                    // If several listed devices match the default name, the last one wins.
                    if (defaultDeviceName != null && device.getDeviceInfo().getName().equals(defaultDeviceName)) {
                        found = device;
                    }
                    // openDevice ends up as the last listed device whose state is Open.
                    if (device.getState() != DeviceStatus.Open) {
                        continue;
                    }
                    openDevice = device;
                }
            }
            this.deviceCombo.setModel(new DefaultComboBoxModel<>(devices.toArray()));
            // Selection order: the default-name match, then an open device, then the first entry,
            // which a single selected row in the device table may override.
            if (found != null) {
                this.deviceCombo.setSelectedItem(found);
                return;
            }
            if (openDevice != null) {
                this.deviceCombo.setSelectedItem(openDevice);
                return;
            }
            // With an empty list, nothing is selected.
            if (devices.size() > 0) {
                this.deviceCombo.setSelectedIndex(0);
                try {
                    final DevicesDialog actions = DevicesDialog.getInstance();
                    final JTable table = actions.table;
                    if (table != null) {
                        final int[] selectedRows;
                        final int[] selRows = selectedRows = table.getSelectedRows();
                        // Only exactly one selected row counts. The view index is converted to the
                        // model index because the table may be sorted or filtered.
                        if (selectedRows != null && selectedRows.length == 1) {
                            final int row = table.convertRowIndexToModel(selRows[0]);
                            // The model row is used as an index into the whole registry. If that
                            // device is not in this non-editable combo's list, Swing leaves the
                            // current selection unchanged.
                            final AbstractDevice dev = DeviceRegistry.getInstance().getDeviceAt(row);
                            this.deviceCombo.setSelectedItem(dev);
                        }
                    }
                }
                catch (Exception ex2) {}
            }
        }
        catch (Exception exception) {
            // Earlier failures are only printed, and the combo keeps whatever model and selection
            // were already set.
            exception.printStackTrace();
        }
    }
}
