/*
 * Builds the modal dialog used to pick a BlackBerry device by PIN, optionally enter its password,
 * and then either push the agent to the device or confirm the choice. The constructor fills the
 * combo box from the caller's list and lays out the components. The button listeners are separate
 * classes that receive this dialog and read or set its package-visible fields. After the modal
 * dialog closes, confirmed tells whether OK was pressed, and getSelectedPin gives the chosen
 * entry.
 */
package com.torlelin.image.agent.mirror;

import imagestudio.LinkButton;
import imagestudio.BaseDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public final class AddDeviceDialog
  extends BaseDialog
{
  private JButton cancelButton;
  private JButton deployButton;
  /**
   * Package-visible so DeployAction can read the selected entry directly.
   */
  JComboBox<Object> deviceComboBox;
  private JButton connectivityButton;
  private JLabel pinLabel;
  private JLabel passwordLabel;
  /**
   * Declared as a JTextField but holds a JPasswordField, which DeployAction reads with getText.
   */
  public JTextField passwordField;
  /**
   * Set by the OK button, so the caller sees the choice once the modal dialog returns.
   */
  public boolean confirmed = false;
  
  public AddDeviceDialog(Frame parent, List<Object> availablePorts)
  {
    // true makes the dialog modal, so showing it blocks until a button or the close box disposes
    // it.
    super(parent, true);
    setTitle("Add BlackBerry Device");
    
    // Must come before setLocationRelativeTo, because centering uses the window size that pack
    // sets at the end of initComponents.
    initComponents(availablePorts);
    setLocationRelativeTo(parent);
  }
  
  private void initComponents(List<Object> availablePorts)
  {
    this.pinLabel = new JLabel();
    this.deviceComboBox = new JComboBox();
    this.passwordLabel = new JLabel();
    this.passwordField = new JPasswordField();
    this.deployButton = new JButton();
    this.deployButton.addActionListener(new DeployAction(this));
    this.connectivityButton = new JButton();
    this.cancelButton = new JButton();
    
    // 2 is WindowConstants.DISPOSE_ON_CLOSE: closing the window disposes it and leaves confirmed
    // false, the same as Cancel.
    setDefaultCloseOperation(2);
    // The label ends in 0x because the entries are bare hex PINs, as BlackBerryDeviceFinder
    // produces them.
    this.pinLabel.setText("Pin id:   0x");
    this.deviceComboBox.setModel(new DefaultComboBoxModel(availablePorts
      .toArray()));
    this.passwordLabel.setText("Password:");
    // With no devices listed, the inherited OK button and Deploy are both disabled, so neither can
    // act on an empty selection.
    if ((availablePorts == null) || (availablePorts.size() == 0))
    {
      this.okButton.setEnabled(false);
      this.deployButton.setEnabled(false);
    }
    this.deployButton.setText("Deploy Agent");
    
    this.connectivityButton = new LinkButton();
    
    this.connectivityButton.setText("Connectivity Information");
    this.connectivityButton.setName("connectivity");
    // 2 is SwingConstants.LEFT for both alignment and text position. With the left inset zeroed
    // below, the link text lines up with the labels above it.
    this.connectivityButton.setHorizontalAlignment(2);
    this.connectivityButton.setHorizontalTextPosition(2);
    Insets insets = this.connectivityButton.getInsets();
    insets.left = 0;
    this.connectivityButton.setMargin(insets);
    this.connectivityButton.addActionListener(new HelpAction(this));
    
    this.cancelButton.setText("Cancel");
    this.cancelButton.addActionListener(new CancelAction(this));
    
    this.okButton.addActionListener(new OkAction(this));
    
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    // -2 and -1 are GroupLayout.PREFERRED_SIZE and DEFAULT_SIZE, and 32767 is Short.MAX_VALUE. The
    // combo box is fixed at 227 pixels wide, and the trailing group keeps at least 155 pixels
    // before OK and Cancel, pushing them to the right edge.
    layout
      .setHorizontalGroup(layout
      .createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout
      .createSequentialGroup()
      .addContainerGap()
      .addGroup(layout
      .createParallelGroup(
      GroupLayout.Alignment.LEADING, false)
      .addGroup(
      layout
      .createSequentialGroup()
      .addComponent(this.pinLabel)
      .addPreferredGap(
      LayoutStyle.ComponentPlacement.RELATED)
      .addComponent(this.deviceComboBox,
      -2, 227, -2))
      .addGroup(
      layout
      .createSequentialGroup()
      .addComponent(this.passwordLabel)
      .addPreferredGap(
      LayoutStyle.ComponentPlacement.RELATED)
      .addComponent(this.passwordField))
      .addComponent(this.deployButton)
      .addComponent(this.connectivityButton))
      .addContainerGap(-1, 32767))
      
      .addGroup(GroupLayout.Alignment.TRAILING, layout
      .createSequentialGroup().addContainerGap(155, 32767)
      .addComponent(this.okButton)
      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
      .addComponent(this.cancelButton).addContainerGap()));
    

    // 0 is SwingConstants.HORIZONTAL, so OK and Cancel get the same width.
    layout.linkSize(0, new Component[] {this.cancelButton, this.okButton });
    
    // The flexible gap before the OK/Cancel row takes up any extra height, so the buttons stay at
    // the bottom.
    layout.setVerticalGroup(layout
      .createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
      layout
      .createSequentialGroup()
      .addContainerGap()
      .addGroup(
      layout
      .createParallelGroup(
      GroupLayout.Alignment.BASELINE)
      .addComponent(this.pinLabel)
      .addComponent(this.deviceComboBox, -2, -1, -2))
      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
      .addGroup(
      layout
      .createParallelGroup(
      GroupLayout.Alignment.BASELINE)
      .addComponent(this.passwordLabel)
      .addComponent(this.passwordField, -2, -1, -2))
      .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
      .addComponent(this.deployButton)
      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
      .addComponent(this.connectivityButton)
      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1,
      32767)
      .addGroup(
      layout
      .createParallelGroup(
      GroupLayout.Alignment.BASELINE)
      .addComponent(this.cancelButton)
      .addComponent(this.okButton))
      .addContainerGap()));
    

    pack();
  }
  
  /**
   * Returns the text of the selected entry, the bare hex PIN. A selection must exist; when the
   * list is empty, the disabled OK button keeps a confirmed dialog from lacking one.
   */
  public final String getSelectedPin()
  {
    return this.deviceComboBox.getSelectedItem().toString();
  }
}
