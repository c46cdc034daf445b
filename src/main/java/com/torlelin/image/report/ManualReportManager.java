/*
 * Records manual device interactions as numbered report steps in a Swing step table, then turns
 * those steps into multi-device report models. The constructor registers the shared instance with
 * the device action manager, so every device action reaches doBeforeAction before it runs. While
 * recording is on, clicks, swipes, key events and button presses become step descriptions.
 * Repeated commands and typed characters are merged into the last table entry where possible.
 * addEntry inserts a row and hands out a step id, and addScreenshot attaches one annotated image
 * per device serial to the step with that id. setView must run before any step is recorded,
 * because step handling reads the dialog and its table model. Saving and opening start worker
 * objects behind a modal progress dialog, and buildReports reads every entry into one
 * MultiDeviceReport and writes its images.
 */
package com.torlelin.image.report;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Arrow;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceType;
import com.torlelin.device.NullDevice;
import com.torlelin.device.VideoBuilder;
import com.torlelin.device.WebDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.action.ActionType;
import com.torlelin.image.deviceactions.action.ButtonHolder;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.AtomicAction;
import com.torlelin.image.deviceactions.action.SwipeAction;
import com.torlelin.image.deviceactions.action.PointTarget;
import com.torlelin.image.tree.UiNode;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.recorder.element.ElementInfo;
import com.torlelin.report.model.DeviceResult;
import com.torlelin.report.model.DeviceSummary;
import com.torlelin.report.model.MultiDeviceReport;
import com.torlelin.report.model.MultiDeviceReportResult;
import com.torlelin.report.model.MultiDeviceTestExecSummary;

import imagestudio.ImageStudioApp;
import imagestudio.MainPanel;
import imagestudio.ProgressDialog;
import imagestudio.app.controller.ApplicationController;
import com.torlelin.appsetup.AppConfig;
import imagestudio.model.AppSettings;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.log4j.Logger;

// same Manager for all Devices
public class ManualReportManager implements DeviceActionListener {

	//singleton
	private static class SharedStateHolder{
		/**
		 * Built when the holder class is first initialized, which happens on the first getInstance
		 * call; class initialization runs once, so only one manager exists.
		 */
		public final static ManualReportManager defaultState = new ManualReportManager();
	}

	/**
	 * Returns the one shared manager; code in this class that uses SharedStateHolder.defaultState
	 * reaches this same object.
	 */
	public static ManualReportManager getInstance(){
		return SharedStateHolder.defaultState;
	}

	/**
	 * Starting folder for both the save and open file choosers; the constructor creates it if it
	 * is missing.
	 */
	public static final File DEFAULT_REPORT_DIR = new File(System.getProperty("user.home"), "workspace/SeeTest Manual Reports");
	/**
	 * Edit history for the step table; it is cleared when a step is added and after a report file
	 * is chosen for opening, so undo cannot reach edits from before those points.
	 */
	public UndoManager undoManager = new UndoManager();
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Next step id; addEntry returns it and then increments it, so ids rise by one per added step
	 * and are not handed out again when rows are removed.
	 */
	int entryCount;


	/**
	 * Gate for both addEntry and doBeforeAction; while false no action becomes a step and addEntry
	 * returns -1.
	 */
	public boolean recording = false;

	public ReportDialog view = null;
	public ReportTableModel tableModel = null;
	/**
	 * File named in the frame title; null leaves the title without a report name.
	 */
	private File currentReportFile = null;
	String reportPath;
	String defaultReportPath;
	private JFileChooser fileChooser = new ReportFileChooser();
	public final Map<String, NullDevice> deviceSessions = new HashMap<>();
	public static Logger _log = Logger.getLogger(ManualReportManager.class); 

	/**
	 * Caches the step table's model along with the dialog; the cast fails if the table holds a
	 * different model type.
	 */
	public void setView(ReportDialog view){
		this.view = view;
		tableModel = (ReportTableModel)this.view.content.stepTable.getModel();
	}

	/**
	 * Chooses the report path from the "default.report.path" setting when it is present and its
	 * folders can be created, otherwise from the home-folder fallback. It then registers for
	 * device actions, so actions are seen from the moment the singleton exists.
	 */
	ManualReportManager(){
		DEFAULT_REPORT_DIR.mkdirs();
		if (AppSettings.getInstance().getProperty("default.report.path")!= null){
			try{
				defaultReportPath = AppSettings.getInstance().getProperty("default.report.path");
				new File(defaultReportPath).mkdirs();
			}catch (Exception e){
				defaultReportPath =null;
			}
		}

		if (defaultReportPath == null){
			// Reached when the setting is absent or creating its folder threw; the home path and
			// folder name are joined with a backslash.
			defaultReportPath = System.getProperty("user.home") + "\\" + "seetestmanual-reports";
		}
		reportPath = defaultReportPath;
		entryCount = 0;
		DeviceActionManager.INSTANCE.addDeviceActionListener(this);
	}

	/**
	 * Returns the new step's id, or -1 when not recording. The step is inserted into entries at
	 * index getRowCount()-1, one before the last row the table reports. For example, with a
	 * reported row count of 3, it goes to index 2, and the insertion is announced for row 1 after
	 * the count grows to 4.
	 */
	public int addEntry(String description){
		if(!recording){
			return -1;
		}

		ReportStep entry = new ReportStep(entryCount);

		String entryDescription = description;
		entry.updateDescription(entryDescription, false);
		entry.lastModified = System.currentTimeMillis();

		ReportTableModel tableModel = this.tableModel;
		// After this, an undo cannot reach edits made before this step was added.
		SharedStateHolder.defaultState.undoManager.discardAllEdits();
		JScrollPane scrollPane = SharedStateHolder.defaultState.view.content.tableScrollPane;
		// Counts as scrolled to the bottom when the visible part plus one row reaches the maximum.
		// For example, value 400 plus height 300 plus row 40 is 740, which is at least a maximum
		// of 720, so the view follows the new row.
		Boolean scrollBottom = scrollPane.getVerticalScrollBar().getValue() 
				+scrollPane.getHeight()+SharedStateHolder.defaultState.view.content.stepTable.getRowHeight() >= scrollPane.getVerticalScrollBar().getMaximum(); 

		tableModel.updateDevices(entry,true);
		tableModel.entries.add(tableModel.getRowCount()-1,entry);
		// Once the count has grown by one, getRowCount()-2 is the index the table reports for the
		// new step.
		tableModel.fireTableRowsInserted(tableModel.getRowCount() - 2, tableModel.getRowCount() - 2);
		if (scrollBottom){	    	
			scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
		}
		// Post-increment returns the id given to this step and moves the counter on for the next
		// one.
		return entryCount++;
	}

	/**
	 * Finds the step by scanning entries for a matching id, so an id of -1 or one with no row
	 * changes nothing; a null device also changes nothing. The image is stored under the device
	 * serial and replaces any earlier image from that device for the same step.
	 */
	public void addScreenshot(int entryId, AbstractDevice device, AnalyzedImage analyzedImage){		  
		StepData stepData = new StepData(entryId, "",device,analyzedImage);
		ReportTableModel tableModel = this.tableModel;
		ReportStep entry = null;
		for (ReportStep e : tableModel.entries){
			if (e.id == stepData.id){
				entry = e;
				break;
			}
		}
		if (entry != null && stepData.device != null){
			entry.devices.put(stepData.device.getDeviceInfo().getSerialNumber(), stepData.screenshot);
			tableModel.updateDevices(entry,true);
			tableModel.fireTableDataChanged();
		}
	}

	/**
	 * Enables or disables the save, clear and generate buttons together.
	 */
	public void setActionsEnabled(boolean enabled){
		ReportToolbar toolbar = this.view.content.stepToolbar;
		toolbar.saveButton.setEnabled(enabled);
		toolbar.clearButton.setEnabled(enabled);
		toolbar.generateButton.setEnabled(enabled);
	}

	/**
	 * Builds the title from the app name, the mode text and the file name cut at its last dot; for
	 * example, "login.zip" shows " - login", and a null file shows no report name.
	 */
	public void setReportFile(File file){
		currentReportFile = file;
		ApplicationController.getInstance().getFrame().setTitle(ImageStudioApp.pname + 
				AppConfig.getModeText()+
				(currentReportFile != null ?  " - " + currentReportFile.getName().substring(0, currentReportFile.getName().lastIndexOf('.')) : ""));
	}

	/**
	 * Prompts for a target file; the method returns on cancel or when overwrite is declined. A
	 * name without ".zip" gets it appended, so "run" becomes "run.zip" in the same folder.
	 */
	public void saveReportAs(){
		fileChooser.setCurrentDirectory(DEFAULT_REPORT_DIR);
		fileChooser.setDialogTitle("Save Report");
		boolean retry = true;
		while(retry){
			int returnVal = fileChooser.showDialog(ApplicationController.getInstance().getFrame(), "Save");
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = fileChooser.getSelectedFile();
			if(!file.getName().toLowerCase().endsWith(".zip")){
				file = new File(file.getParentFile(), file.getName() + ".zip");
			}
			if (file.exists()) {
				if (!ImageStudioHelpers.checkFlag("Selected report file already exists, overwrite?", "Report exist")) {
					return;
				}
			}
			retry = false;
			// Saves locally with an empty server URL and project, marking the file as the current
			// report.
			saveReport(file,"","",true);
		}
	}

	/**
	 * When saveOnDisk is set, the title is updated before any work starts. The progress dialog is
	 * shown later on the event thread through ShowFrameTask, while ReportSaver is started with
	 * execute. Exceptions raised while setting this up are printed, not passed on.
	 */
	public void saveReport(File file, String ipReportServerUrl,String reportProject,boolean saveOnDisk){
		if(saveOnDisk){
			setReportFile(file);
		}

		try{

			final ProgressDialog statusDialog = new ProgressDialog(SwingUtilities.windowForComponent(MainPanel.getInstance()),true);
			statusDialog.setTitle("Save Report");
			statusDialog.setIndeterminate(true);

			Runnable showFrame = new ShowFrameTask(this, statusDialog);
			SwingUtilities.invokeLater(showFrame);
			ReportInfo reportInfo = new ReportInfo(this, ipReportServerUrl, reportProject, file);
			ReportSaver rs = new ReportSaver(this, reportInfo, statusDialog);
			rs.execute();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Re-prompts when the chosen file does not exist and stops on cancel. A failure while opening
	 * is rethrown as a RuntimeException, and the undo history is cleared only after openReportFile
	 * returns normally.
	 */
	public void openReportDialog(){
		fileChooser.setCurrentDirectory(DEFAULT_REPORT_DIR);
		fileChooser.setDialogTitle("Open Report");
		boolean keepTrying = true;
		while (keepTrying) {
			int response = fileChooser.showDialog(ApplicationController.getInstance().getFrame(), "Open");
			if (response == JFileChooser.APPROVE_OPTION) {
				File f = fileChooser.getSelectedFile();
				if (!f.exists()) {
					ImageStudioHelpers.logDebug("Unable to open report file.", "Report not found");
					continue;
				}
				keepTrying = false;
				try {
					openReportFile(f);
				} catch (Exception e) {
					throw new RuntimeException("Can't open report file", e);
				}
				undoManager.discardAllEdits();
			}
			else{
				keepTrying = false;
			}

		}
	}

	/**
	 * Uses the same pattern as saveReport: the dialog is queued on the event thread through
	 * ShowDialogTask, and ReportOpener is started with execute for the given file.
	 */
	final void openReportFile(File file) {

		final ProgressDialog statusDialog = new ProgressDialog(SwingUtilities.windowForComponent(MainPanel.getInstance()),true);
		statusDialog.setTitle("Open Report");
		statusDialog.setIndeterminate(true);

		Runnable showDialog = new ShowDialogTask(this, statusDialog);
		SwingUtilities.invokeLater(showDialog);
		ReportOpener opener = new ReportOpener(this, file, statusDialog);
		opener.execute();
	}
	/**
	 * Takes the first file of the open button's file source and strips ".zip"; for example,
	 * "login.zip" gives "login". Any exception, such as no file or a name without ".zip", yields
	 * "Untitled".
	 */
	String getTestName(){
		try{
			File file = (File)this.view.content.stepToolbar.openButton.getFileSource().getFiles().get(0);
			return file.getName().substring(0, file.getName().lastIndexOf(".zip"));
		}catch (Exception e) {
			_log.debug("No file name found. Returnning Untitled");
			return "Untitled";
		}
	}
	/**
	 * Looks up by table row index, not by step id.
	 */
	final ReportStep getEntry(int entryNdx){

		return tableModel.getRow(entryNdx);
	}

	/**
	 * When true, addCommand folds a repeated command into the last entry instead of adding a step.
	 */
	private boolean mergeTyping = true;

	/**
	 * Returns the new step id, or -1 when the description is null or the command was merged.
	 * Merging compares against the last element of entries. "Send command: HOME" followed by HOME
	 * becomes "Send command: HOME X2", and a third HOME becomes "X3".
	 */
	public int addCommand(AbstractDevice dev , String description, BufferedImage img){
		if (description == null) {
			return -1;
		}
		int newIndex = -1;
		ReportStep j = null;
		if (tableModel.entries.size()>0){
			j = tableModel.entries.get(tableModel.entries.size()-1);
		}
		if (mergeTyping && j != null && j.getDescription() != null && j.getDescription().equals("Send command: " + description)){
			j.updateDescription(j.getDescription() + " X2", true);
		}else if(mergeTyping && j != null && j.getDescription() != null && j.getDescription().startsWith("Send command: " + description + " X")){
			// Splitting on "X" gives, for example, ["Send command: HOME ", "2"]. A description
			// that itself contains "X" splits into more parts, the check below fails, and the
			// entry is left unchanged with nothing added.
			String[] list = j.getDescription().split("X");
			int sendCount = 1;
			boolean hasNumber = true;
			try{
				sendCount = Integer.parseInt(list[1]);
			}catch (Exception e) {
				hasNumber = false;
			}
			if (list.length == 2 && list[0].equals("Send command: " + description +" ") && hasNumber){
				j.updateDescription("Send command: " + description + " X" + (++sendCount), true);
			}
		}else{
			newIndex = addEntry("Send command: " + description);
			addScreenshot(newIndex, dev, new AnalyzedImage(img,null));
		}
		return newIndex;
	}

	/**
	 * Turns each action into a step and stores the step id on the action through
	 * setManualReporterID. ButtonDown, ButtonUp, MouseDown and MouseDrag add nothing.
	 */
	@Override
	public void doBeforeAction(DeviceAction action) {
		// Only actions made while recording, with forReporter set, become steps.
		if (!recording || !action.forReporter){
			return;
		}

		switch (action.getType()) {
		case ButtonClick:
			ButtonHolder bp = (ButtonHolder) action;
			// The button's enum name becomes the command text, such as "Send command: HOME".
			int id = addCommand((AbstractDevice) action.getDevice(), bp.getButton().name(), action.getPreActionScreenShot());
			action.setManualReporterID(id);
			break;
		case LongMouseClick:
		case MouseMultiClick:		   	
		case MouseClick:
			handleClick(action);
			break;
		case ButtonDown:
			break;			
		case ButtonUp:
			break;
		// For KEY_TYPED events, printable characters (32 to 126) and backspace (8) extend the last
		// entry when it is a sent-text step that already holds this device's image. Otherwise
		// backspace becomes a "BackSpace" command, and a printable character starts a new "Send
		// text: c" step. KEY_PRESSED events are mapped per device type.
		case KeyType:
			AbstractDevice device = (AbstractDevice) action.getDevice();
			KeyEvent ke = (KeyEvent)((AtomicAction)action).getEvent();
			BufferedImage cameraImage = ((AtomicAction)action).getPreActionScreenShot();
			_log.debug("KeyEvent reported: " + ke.getKeyCode() + " " + KeyEvent.getKeyText(ke.getKeyCode()) + " " + ke.getID() + "\n");
			String description = null;
			int newIndex = -1;
			if (ke.getID() == KeyEvent.KEY_TYPED){
				ReportStep j = null;
				if (tableModel.entries.size()>0){
					j = tableModel.entries.get(tableModel.entries.size()-1);
				}
				if (j != null && j.sentText && j.devices.containsKey(device.getDeviceInfo().getSerialNumber())&&
						((ke.getKeyChar() > 31 && ke.getKeyChar() <127) || ke.getKeyChar() ==8)){

					// extend the running "Send text: " step instead of adding a new one
					if (ke.getKeyChar() == 8) {
						// "Send text: " is 11 characters, so backspace never cuts into the prefix.
						// For example, "Send text: a" becomes "Send text: ", and the check below
						// then removes that step.
						if (j.description.length() > 11)
							j.description = j.description.substring(0, j.description.length() - 1);
					}
					else {
						j.description += ke.getKeyChar();
					}    
					j.lastModified = System.currentTimeMillis();
					// A text step emptied by backspace is removed from the table.
					if (j.getDescription().equals("Send text: ")) {
						ReportTableModel tableModel = (ReportTableModel) view.content.stepTable.getModel();
						int ndx = tableModel.entries.indexOf(j);
						tableModel.removeRows(ndx, ndx);
					}
				} else {
				    // Other characters, such as control codes other than 8, add nothing, and
				    // newIndex stays -1.
				    if(ke.getKeyChar() == 8)
				    {  
				        description = "BackSpace";
				        newIndex = addCommand(device,description,cameraImage);
				    }
				    else if (ke.getKeyChar() > 31 && ke.getKeyChar() <127) {

					description = "Send text: " + ke.getKeyChar();
					newIndex = addEntry(description);
					addScreenshot(newIndex, device, new AnalyzedImage(cameraImage,null));
				    }

				}
				// Refreshes the whole table whether or not an entry changed.
				tableModel.fireTableDataChanged();
			} else if (ke.getID() == KeyEvent.KEY_PRESSED && device.getDeviceType().equals(DeviceType.ANDROID)){
				description = null;
				if (ke.getKeyCode() == KeyEvent.VK_HOME){
					description = "Home";
				}else if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP){
					description = "Menu";
				}else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE){
					description = "Back";
				}else if (ke.getKeyCode() == KeyEvent.VK_F3){
					description = "Call";
				}else if (ke.getKeyCode() == KeyEvent.VK_F4){
					description = "End Call";
				}else if (ke.getKeyCode() == KeyEvent.VK_F5){
					description = "Search";
				}else if (ke.getKeyCode() == KeyEvent.VK_F7){
					description = "Power";
				}

				else if (ke.getKeyCode() == KeyEvent.VK_RIGHT){
					description = "Right key";
				}else if (ke.getKeyCode() == KeyEvent.VK_UP){
					description = "Up key";
				}else if (ke.getKeyCode() == KeyEvent.VK_DOWN){
					description = "Down key";
				}else if (ke.getKeyCode() == KeyEvent.VK_LEFT){
					description = "Left key";
				}else if (ke.getKeyCode() == KeyEvent.VK_ENTER){
					description = "Enter";
				}
				newIndex = addCommand(device, description, cameraImage);
			}else if (ke.getID() == KeyEvent.KEY_PRESSED  && (device.getDeviceType().equals(DeviceType.IOS) || 
			       device.getDeviceType().equals(DeviceType.IOS_APP))){
			    description = null;
				if (ke.getKeyCode() == KeyEvent.VK_RIGHT){
					description = "Right key";
				}else if (ke.getKeyCode() == KeyEvent.VK_UP){
					description = "Up key";
				}else if (ke.getKeyCode() == KeyEvent.VK_DOWN){
					description = "Down key";
				}else if (ke.getKeyCode() == KeyEvent.VK_LEFT){
					description = "Left key";
				}else if (ke.getKeyCode() == KeyEvent.VK_ENTER){
					description = "Enter";
				}

				newIndex = addCommand(device, description, cameraImage);
			}else if (ke.getID() == KeyEvent.KEY_PRESSED && device.getDeviceType().equals(DeviceType.WP8)){
				description = null;
				if (ke.getKeyCode() == KeyEvent.VK_ESCAPE){
					description = "Back";
				}
				newIndex = addCommand(device, description, cameraImage);
			}
			// Set for every KeyType action, so unmapped, merged or ignored keys leave -1 on the
			// action.
			action.setManualReporterID(newIndex);
			break;
		// Reuses ke, description and newIndex declared in the KeyType case, since a switch shares
		// one scope. Unmapped key codes leave the action's reporter id untouched.
		case ActionKey:
			ke = (KeyEvent)((AtomicAction)action).getEvent();
			description = null;
			switch (ke.getKeyCode()){
			case KeyEvent.VK_ESCAPE:
				description = "Back";
				break;
			case KeyEvent.VK_HOME:
				description = "Home";
				break;
			case KeyEvent.VK_PAGE_UP:
				description = "Menu";
				break;
			case KeyEvent.VK_F7	:
				description = "Power";
				break;
			case KeyEvent.VK_F3	:
				description = "Start call";
				break;
			case KeyEvent.VK_F4	:
				description = "End call";
				break;
			case KeyEvent.VK_F5	:
				description = "Search";
				break;
			case KeyEvent.VK_ENTER	:
				description = "Enter";
				break;
			}
			if (description != null){
				newIndex = addCommand((AbstractDevice) action.getDevice(), description, ((AtomicAction)action).getPreActionScreenShot());
				action.setManualReporterID(newIndex);
			}
			break;
		case MouseDown:
			break;
		case MouseDrag:
			break;

		// A swipe shorter than 30 pixels is recorded as a click. A direction is named only when
		// one axis is more than five times the other. For example, (100,500) to (400,520) has dx
		// 300, which is more than 20 × 5, giving "Swipe right: 300". (100,100) to (300,250)
		// matches neither, giving "Swipe from (100,100) to (300,250)".
		case MouseSwipe:
			Point start = ((SwipeAction)action).getSwipeStartCoordinates();
			Point end = ((SwipeAction)action).getSwipeEndCoordinates();
			double distance = Math.sqrt(Math.pow(start.x - end.x, 2) + Math.pow(start.y - end.y, 2));
			if (distance < 30){
				handleClick(action);
				break;
			}
			description = "Swipe ";
			if (Math.abs(start.x - end.x) > Math.abs(start.y - end.y) * 5){
				if (start.x > end.x){
					description += "left: " + Math.abs(start.x - end.x);
				}else{
					description += "right: " + Math.abs(start.x - end.x);
				}
			}else if (Math.abs(start.y - end.y) > Math.abs(start.x - end.x)*5){
				// A start y larger than the end y is named "up", since screen y grows downward.
				if (start.y > end.y){
					description += "up: " + Math.abs(start.y - end.y);
				}else{
					description += "down: " + Math.abs(start.y - end.y);
				}
			}else{
				description += "from (" +  start.x + "," + start.y + ") to (" + end.x + "," + end.y + ")";
			}
			newIndex = SharedStateHolder.defaultState.addEntry(description);
			action.setManualReporterID(newIndex);
			// The screenshot, annotated with the swipe, is attached only when a step was created.
			if (newIndex != -1){  

				AnalyzedImage ai = new AnalyzedImage();
				ai.setImage(action.getPreActionScreenShot());
				ai.setSwipe(start, end);
				SharedStateHolder.defaultState.addScreenshot(newIndex, (AbstractDevice) action.getDevice(), ai);
			}
			// The arrow is queued on the device's video builder whether or not a step was added.
			if (action.getDevice() != null && action.getDevice().getDeviceInfo()!=null){
				VideoBuilder vb = ((AbstractDevice) action.getDevice()).getVideoBuilder();
				vb.pendingArrow = new Arrow(vb, start, end);
			}

			break;
		}
	}
	
	/**
	 * The prefix comes from the action type. The label is the first non-empty value among the
	 * deserialized web dump element's text, id or name, then the locator's text or id, then the UI
	 * node's identification, then the raw coordinates. For example, a double click with no element
	 * data at (120,340) gives "Double click (120,340)".
	 */
	private void handleClick(DeviceAction action) {
		Point p = ((PointTarget)action).getPoint();
		ElementInfo locator = ((PointTarget)action).getLocator();
		UiNode target =  ((PointTarget)action).getTarget();
		String locatorText = ((PointTarget)action).getLocatorText();
		WebDumpElement source = null;
		if (locatorText != null){
			source = WebDumpElement.deserialize(locatorText);
		}
		WebDumpNode elem = ((PointTarget)action).getWebElement();
		BufferedImage cameraImage = action.getPreActionScreenShot();
		String txt = action.getType().equals(ActionType.MouseMultiClick)?"Double click ":(action.getType().equals(ActionType.LongMouseClick)?"Long click ":"Click ");
		String description = null;
		if (source != null) {
			description = "";
			if (source.text != null && !source.text.isEmpty()) {
				description = source.text;
			} else if (source.id != null && !source.id.isEmpty()) {
				description = source.id;
			} else if (source.name != null && !source.name.isEmpty()) {
				description = source.name;
			}
		}
		if ((description == null || description.isEmpty()) && locator != null && locator.getTextOrId() != null) {
			description = locator.getTextOrId();
		}
		if ((description == null || description.isEmpty()) && target != null && target.getIdentification() != null) {
			description = target.getIdentification();
		}
		if (description == null || description.isEmpty()) {
			description = "("+p.x+","+p.y+")";
		}		
		description = txt + description;
		int newIndex = addEntry(description);
		action.setManualReporterID(newIndex);
		if (newIndex != -1){
			AnalyzedImage ai = new AnalyzedImage();
			ai.imageChanged = true;
			ai.setImage(cameraImage);
			ai.markPoint = ((PointTarget)action).getPoint();
			if (ImageStudioApp.isRowCropMode()){
				// full-width strip around the tapped point, shaped like a table cell
				int height = (int) ((double) cameraImage.getWidth() / (view.content.stepTable.defaultColumnWidth/view.content.stepTable.getRowHeight()));
				// The strip's height is the image width divided by the column-to-row ratio of a
				// table cell. For example, width 1080 with column 200 and row 100 gives height
				// 540, so y is the tapped y minus 270.
				int y  = ai.markPoint.y - height/2;
				ai.setElementRectangle(new Rectangle(0, y, cameraImage.getWidth(), height));
			}else if (elem != null){
				// Without row crop mode, the highlight uses the first bounds available: web
				// element, then locator, then UI node, then the action's own bounds.
				ai.setElementRectangle(elem.getBounds());
			} else if (locator != null){
				ai.setElementRectangle(locator.bounds);
			}else if (target != null){
				ai.setElementRectangle(target.getBounds());
			}else{
				ai.setElementRectangle(((PointTarget)action).getBounds());
			}
			

			SharedStateHolder.defaultState.addScreenshot(newIndex, (AbstractDevice) action.getDevice(), ai);
			if (action.getDevice() != null && action.getDevice().getDeviceInfo()!=null){
				VideoBuilder vb = ((AbstractDevice) action.getDevice()).getVideoBuilder();
				// A clone, so later changes to the action's point do not move the video builder's
				// tap point.
				vb.tapPoint = (Point)p.clone();
			}
		}
	}
	/**
	 * Nothing is recorded after an action completes.
	 */
	@Override
	public void doAfterAction(DeviceAction action) {
	}
	/**
	 * Builds one report from every entry. Its duration runs from the first entry's startTime to
	 * the last entry's lastModified; for example, 3725000 ms formats as "01:02:05". An empty
	 * entries list throws on get(0). Each device image is written as resources/images/img.<step
	 * id>.<serial>.PNG under reportDir.
	 */
	List<MultiDeviceReport> buildReports(File reportDir) {
		List<MultiDeviceReport> $ = new ArrayList<MultiDeviceReport>();

			ReportTableModel tableModel = this.tableModel;           
			ArrayList<ReportStep> entries = tableModel.entries;

			long millis = entries.get(entries.size() - 1).lastModified - entries.get(0).startTime;
			String duration = DurationFormatUtils.formatDuration(millis, "HH:mm:ss",true);

			MultiDeviceReport mdr = new MultiDeviceReport();
			mdr.setTitle(getTestName());
			mdr.setStatus("OK");
			mdr.setDuration(duration);


			MultiDeviceTestExecSummary mdes = mdr.getMultiDeviceTestExecSummary();
			mdes.setStatus("OK");

			mdes.setTimezone(TimeZone.getDefault().getDisplayName());
			mdes.setRunStarted(new Date(entries.get(0).startTime).toString());
			mdes.setRunCompleted(new Date(entries.get(entries.size() - 1).lastModified).toString());
			mdes.setTotalDuration(duration);

			mdes.setTestedApplication("Untitled");
			mdes.setProjectPath(getProjectPath().toString());

			String user = System.getProperty("user.name");
			mdes.setUser(user);
			try{
				mdes.setMachineName(InetAddress.getLocalHost().getHostName());

			}catch (UnknownHostException e) {
				mdes.setMachineName("N/A");
			}
			mdes.setTestName(getTestName());
			// The device list is locked while device summaries are copied, so code that locks the
			// same list cannot change it mid-loop.
			synchronized(tableModel.devices){
				for (AbstractDevice device : tableModel.devices){
					DeviceGenericInfo deviceInfo = DeviceInfoCache.getInstance().getDeviceInfo(device);
					DeviceSummary deviceSummary = new DeviceSummary();
					deviceSummary.setName(device.getDeviceInfo().getName());
					deviceSummary.setOperatingSystem(deviceInfo.getOs());
					deviceSummary.setModel(deviceInfo.getModel());
					deviceSummary.setManufacturer(deviceInfo.getManufacture());
					deviceSummary.setVersion(deviceInfo.getVersion());
					deviceSummary.setScreenSize(deviceInfo.getScreenSize());
					deviceSummary.setSerialNumber(deviceInfo.getSerialNumber());
					mdes.getDeviceSummaries().add(deviceSummary);
				}
			}
			File img =     new File(  new File(reportDir, "resources") , "images");
			img.mkdirs();
			for(ReportStep reportStep : entries){
				MultiDeviceReportResult devicesResult = new MultiDeviceReportResult();
				devicesResult.setTitle(reportStep.getDescription());			

				devicesResult.setStatus("OK");
				devicesResult.setRunStarted(new Date(reportStep.startTime).toString());

				for (Map.Entry<String, AnalyzedImage> dentry : reportStep.devices.entrySet()){
					// Devices with a null serial or a null image are left out of the step's
					// results.
					if (dentry.getKey() == null || dentry.getValue() == null){
						continue;
					}
					AbstractDevice device = DeviceRegistry.getInstance().findDevice(dentry.getKey());
					AnalyzedImage analyzedImage = dentry.getValue();
					DeviceGenericInfo deviceInfo = DeviceInfoCache.getInstance().getDeviceInfo(device);		

					DeviceResult deviceResult = new DeviceResult();
					// Falls back to the stored serial when the cached info has no name.
					deviceResult.setDeviceName(deviceInfo.getName()!=null? deviceInfo.getName():dentry.getKey());
					// One device image that is not a success marks the whole step FAILED, while
					// the report and summary stay "OK".
					if(analyzedImage.isSuccess()){
						deviceResult.setStatus("OK");
					}else{
						deviceResult.setStatus("FAILED");
						devicesResult.setStatus("FAILED"); 
					}
					if (analyzedImage.rollMode!= null){
						deviceResult.setMultiplierRoll(analyzedImage.rollMode.name());
					}
					deviceResult.setTotalDuration("");
					File image = new File(img, "img."+reportStep.id+"."+deviceInfo.getSerialNumber()+".PNG");
					analyzedImage.saveImage(image,true);
					// Stores the path relative to reportDir when the image lies inside it. For
					// example, /r and /r/resources/images/img.3.S.PNG give
					// "resources/images/img.3.S.PNG", where the +1 drops the separator.
					if(image.getAbsolutePath().startsWith(reportDir.getAbsolutePath())){
						deviceResult.setScreenshotPath(image.getAbsolutePath().substring(reportDir.getAbsolutePath().length()+1));
					}else{
						deviceResult.setScreenshotPath(image.getAbsolutePath());
					}

					// The leader device's result is placed first in the step's list.
					if(deviceResult.getMultiplierRoll().equalsIgnoreCase("leader")){
						devicesResult.getDeviceResults().add(0, deviceResult);
					}else{
						devicesResult.getDeviceResults().add(deviceResult);
					}


				}
				mdr.getMultiDeviceReportResults().add(devicesResult);
			}			
			$.add(mdr);

		return $;
	}

	/**
	 * Returns the first file of the open button's file source, or the string "Untitled" on any
	 * exception; the caller uses only toString.
	 */
	private Object getProjectPath() {
		try{
			return this.view.content.stepToolbar.openButton.getFileSource().getFiles().get(0);
		}catch (Exception e) {
			return "Untitled";
		}
	}
}
