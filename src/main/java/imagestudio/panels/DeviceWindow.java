package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.ScreenOverlay;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.recorder.EventRecorder;
import com.torlelin.recorder.RecordedEvent;
import com.torlelin.recorder.RecordingController;
import com.torlelin.recorder.RecordingListener;
import com.torlelin.recorder.ScreenRecorder;
import com.torlelin.recorder.WebEventRecorder;

import imagestudio.actions.IconLoader;
import imagestudio.model.DeviceState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The window that shows a device screen: the screen image panel, a tool bar with the buttons that
 * every device window has (refresh, object spy, screenshot, keyboard, menu, extra tools) and a status
 * bar. A subclass creates its device keys in initialize (after calling it here), attaches its
 * listeners in setupListeners and fills the tool bar in createToolbar; buildPanels lays them out.
 */
public class DeviceWindow extends JFrame implements com.torlelin.device.DeviceWindow {

	private static final long serialVersionUID = 1L;

	public AbstractDevice device;
	protected final DeviceState deviceState;

	public ScreenImagePanel screenPanel;
	/** The object spy's properties dialog while the spy is on, else null. */
	public PropertiesDialog propertiesDialog;

	public JToolBar toolBar = new JToolBar();
	/** Holds the screen panel, the status panel and the footer, one under the other. */
	public JPanel contentPane = new JPanel();
	protected JPanel statusPanel = new JPanel(new BorderLayout());
	public JPanel footerPanel = new JPanel(new BorderLayout());
	public StatusBar statusBar = new StatusBar();

	public JButton refreshButton = new JButton();
	public JToggleButton spyToggle = new JToggleButton();
	public JButton screenshotButton = new JButton();
	public JButton keyboardButton = new JButton();
	public JButton menuButton = new JButton();
	public JButton extraButton = new JButton();
	protected Dimension buttonSize = new Dimension(28, 28);

	public DeviceKeyHandler keyHandler = new DeviceKeyHandler();

	/** The recorder of the user's actions on this window while a recording runs, else null. */
	protected EventRecorder recorder;
	/** The listeners and the screen recorder that the next start hands to the recorder. */
	private final List<RecordingListener> recordingListeners = new ArrayList<RecordingListener>();
	private ScreenRecorder recordingContext;
	/** The device's input injector; null shows the screen as disconnected. */
	protected Object injector;

	public DeviceWindow(AbstractDevice device, DeviceState deviceState) {
		this.device = device;
		this.deviceState = deviceState;
	}

	public AbstractDevice getDevice() {
		return device;
	}

	public DeviceState getDeviceState() {
		return deviceState;
	}

	public EventRecorder getRecorder() {
		return recorder;
	}

	public void setRecorder(EventRecorder recorder) {
		this.recorder = recorder;
	}

	public ScreenImagePanel getScreenPanel() {
		return screenPanel;
	}

	public DeviceKeyHandler getKeyHandler() {
		return keyHandler;
	}

	/**
	 * Binds the window, its screen panel and its key handler to the device whose screen it shows,
	 * and sizes the window to the screen panel.
	 */
	public void initScreen(AbstractDevice device) {
		this.device = device;
		keyHandler.register(device);
		pack();
	}

	/**
	 * Creates the screen panel and sets up the common buttons; a subclass calls it first from its
	 * own initialize.
	 */
	public void initialize() {
		screenPanel = new ScreenImagePanel(this, device, deviceState);
		setupButton(refreshButton, "/imagestudio/resources/refresh", "Refresh");
		setupButton(spyToggle, "/imagestudio/resources/spy", "Object Spy");
		setupButton(screenshotButton, "/imagestudio/resources/screenshot", "Screenshot");
		setupButton(keyboardButton, "/imagestudio/resources/keyboard", "Close keyboard");
		setupButton(menuButton, "/imagestudio/resources/ico_menu", "Menu");
		setupButton(extraButton, "/imagestudio/resources/tools", "Tools");
		statusPanel.add(statusBar, BorderLayout.CENTER);
	}

	private void setupButton(javax.swing.AbstractButton button, String icon, String toolTip) {
		button.setFocusable(false);
		button.setIcon(IconLoader.getIcon(icon));
		button.setToolTipText(toolTip);
		button.setPreferredSize(buttonSize);
	}

	/**
	 * Attaches the listeners of the common buttons: refresh repaints the screen image.
	 */
	protected void setupListeners() {
		refreshButton.addActionListener(e -> {
			if (screenPanel != null) {
				screenPanel.repaint();
			}
		});
	}

	/**
	 * Fills the tool bar; a subclass adds its own buttons and returns it.
	 */
	protected JComponent createToolbar() {
		toolBar.setFloatable(false);
		toolBar.add(refreshButton);
		toolBar.add(spyToggle);
		contentPane.add(screenPanel);
		contentPane.add(statusPanel);
		contentPane.add(footerPanel);
		refreshToolbar();
		return toolBar;
	}

	/**
	 * Lays the tool bar out above the screen panel, the status panel and the footer.
	 */
	protected void buildPanels() {
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		JComponent bar = createToolbar();
		// a tool bar that laid out no panels (the Android window's) leaves the common ones to this
		if (contentPane.getComponentCount() == 0) {
			contentPane.add(screenPanel);
			contentPane.add(statusPanel);
			contentPane.add(footerPanel);
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(bar, BorderLayout.NORTH);
		getContentPane().add(contentPane, BorderLayout.CENTER);
	}

	protected void refreshToolbar() {
		toolBar.revalidate();
		toolBar.repaint();
	}

	/**
	 * Leaves object spy mode: closes the properties dialog and gives the screen image back to
	 * the live view.
	 */
	public void stopObjectSpy() {
		if (propertiesDialog != null) {
			propertiesDialog.dispose();
			propertiesDialog = null;
		}
		if (screenPanel != null) {
			screenPanel.extractionHandler = null;
			screenPanel.setExtractionMode(false);
			screenPanel.repaint();
		}
		spyToggle.setSelected(false);
		statusBar.removeStatus("In Object Spy");
	}

	/**
	 * The arguments of a window's stand-alone demo: each "-Dname=value" is set as a system
	 * property before the window is built.
	 */
	public static void parseArguments(String[] args) {
		if (args == null) {
			return;
		}
		for (String arg : args) {
			if (arg != null && arg.startsWith("-D") && arg.indexOf('=') > 2) {
				int eq = arg.indexOf('=');
				System.setProperty(arg.substring(2, eq), arg.substring(eq + 1));
			}
		}
	}

	// The device side of the window (com.torlelin.device.DeviceWindow).

	@Override
	public ScreenOverlay getPanel() {
		return screenPanel;
	}

	@Override
	public JComponent getDeviceScreen() {
		return screenPanel;
	}

	@Override
	public void setStatusMessage(String status) {
		statusBar.setText(status);
	}

	@Override
	public void displayTmpRectangle(Rectangle rect) {
		if (screenPanel != null) {
			screenPanel.presentTemptRec(rect);
			screenPanel.repaint();
		}
	}

	@Override
	public double displayTmpArrow(Point start, Point end, boolean cmd, boolean wasTrail) {
		if (screenPanel == null) {
			return 1;
		}
		double zoom = screenPanel.presentTempArrow(start, end, cmd, wasTrail);
		screenPanel.repaint();
		return zoom;
	}

	/**
	 * Marks the point with the panel's sight ring (radius size) for time milliseconds.
	 */
	@Override
	public void displayTmpSight(Point point, int size, int time) {
		if (screenPanel == null) {
			return;
		}
		screenPanel.rippleState.referent = size;
		screenPanel.rippleState.timeout = time;
		screenPanel.rippleState.timer = org.apache.commons.lang3.time.StopWatch.createStarted();
		screenPanel.setHighlightRect(new Rectangle(point.x, point.y, 0, 0));
		screenPanel.repaint();
	}

	/** This window has no multiplier switch of its own. */
	@Override
	public Object getMultiplierSwitch() {
		return null;
	}

	@Override
	public Object getDialog() {
		return propertiesDialog;
	}

	/** The recorder that listens to the screen while a recording runs, else null. */
	@Override
	public Object getScreenListener() {
		return recorder;
	}

	/** Closing the window disposes the device's display. */
	@Override
	public void setClosingListener(final Device device) {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				device.closeDeviceReflection();
			}
		});
	}

	@Override
	public void setInjector(Object injector, Object mouse) {
		this.injector = injector;
		if (injector == null && screenPanel != null) {
			screenPanel.setConnected(false);
		}
	}

	/** Analog (coordinate) recording records plain mouse events instead of device actions. */
	@Override
	public void setAnalogRecording(boolean state) {
		if (recorder != null) {
			recorder.dragMode = !state;
		}
	}

	// The window records the user's actions on its screen (com.torlelin.recorder.Recorder).

	@Override
	public void addListeners(RecordingListener... listeners) {
		Collections.addAll(recordingListeners, listeners);
	}

	@Override
	public void setContext(ScreenRecorder context) {
		this.recordingContext = context;
	}

	/**
	 * Starts recording the mouse on the screen panel: deviceActions records the executed device
	 * actions (drag mode), elements marks the recorded clicks as element targets. A web page
	 * recording gets the web recorder.
	 */
	@Override
	public void start(boolean deviceActions, boolean elements) {
		detachRecorder();
		RecordingListener[] listeners = recordingListeners.toArray(new RecordingListener[0]);
		recorder = RecordingController.getInstance().isBrowserMode()
				? new WebEventRecorder(listeners, recordingContext, getTitle(), false, false, deviceState, device,
						deviceActions, elements, screenPanel)
				: new EventRecorder(listeners, recordingContext, getTitle(), false, false, deviceState, device,
						deviceActions, elements, screenPanel);
		screenPanel.addMouseListener(recorder);
		screenPanel.addMouseMotionListener(recorder);
		screenPanel.addMouseWheelListener(recorder);
	}

	@Override
	public void onEvent(RecordedEvent event) {
		if (recorder != null) {
			recorder.dispatch(event);
		}
	}

	/** Stops recording; the listeners and the screen recorder are dropped with it. */
	@Override
	public void kill() {
		detachRecorder();
		recordingListeners.clear();
		recordingContext = null;
	}

	private void detachRecorder() {
		if (recorder != null && screenPanel != null) {
			screenPanel.removeMouseListener(recorder);
			screenPanel.removeMouseMotionListener(recorder);
			screenPanel.removeMouseWheelListener(recorder);
		}
		recorder = null;
	}
}
