package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.mirror.ConnectionListener;
import com.torlelin.device.mirror.DeviceEventBus;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.android.adb.screen.ui.AndroidScreenMenu;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.imagestudio.model.Platform;

import imagestudio.actions.IconLoader;
import imagestudio.model.DeviceState;
import imagestudio.panels.buttons.DeviceKeyButton;
import imagestudio.panels.buttons.DisablingButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The window of a mirrored device screen (Android, iPhone, BlackBerry): the screen panel jp, which
 * shows the frames that the device's screen stream hands on, and a tool bar of device keys. The
 * keys that do not fit the tool bar go to moreButtons, which addButtons puts behind a "more"
 * button. A subclass creates its own keys in initialize (after calling it here), lays the tool bar
 * out in buildToolbarLayout and wires its listeners in initEventHandling; buildLayout places the
 * tool bar above the screen.
 */
public abstract class BaseDeviceFrame extends DeviceWindow {

	private static final long serialVersionUID = 1L;

	public static final Dimension DEFAULT_BUTTON_SIZE = new Dimension(28, 28);

	protected final Platform platform;

	/** The screen image panel. */
	public AndroidScreenMenu jp;
	public JToolBar jtbHardkeys = new JToolBar();
	/** The buttons shown in the menu of the "more" button that addButtons adds. */
	public final List<AbstractButton> moreButtons = new ArrayList<AbstractButton>();

	public JButton jbKbHome;
	public JToggleButton jbKbHierarcy = new JToggleButton();
	public DisablingButton jbKbOrientation = new DisablingButton();
	public JButton jbKbKeyboard;
	public JButton jbKbLog = new JButton();
	public JButton jbKbLogView = new JButton();
	public JButton jbkbMonitor = new JButton();
	public JButton jbkbRecentApps;
	public JButton networkCondition = new JButton();
	public JToggleButton jbkbForceTouch = new JToggleButton();
	public JButton jbkbUnlock;
	public JToggleButton jtbAlwaysOnTop = new JToggleButton();
	/** Selected: the screen is shown at full size in a scrolled window (see scroll). */
	public JToggleButton jtbScale = new JToggleButton();
	public boolean scroll = false;
	/** The rate at which the screen was shown before scroll mode. */
	private double scaledRate = 1.0;

	/** The object spy's properties dialog while the spy is on, else null. */
	public PropertiesDialog dialog;
	/** Runs the long jobs of the window (hierarchy dumps) off the event thread. */
	public final ExecutorService executorsService = Executors.newSingleThreadExecutor();
	public KeyEventDispatcher keyDispatcher;
	/** The newest frame of the device's screen. */
	public volatile DeviceScreen currentScreenData;

	public BaseDeviceFrame(AbstractDevice device, Platform platform) {
		super(device, toDeviceState(platform));
		this.platform = platform;
		jp = new AndroidScreenMenu(this, device, deviceState);
		screenPanel = jp;
		jbKbHome = new DeviceKeyButton(device, DeviceKey.Home);
		jbKbKeyboard = new DeviceKeyButton(device, DeviceKey.CloseKeyboard);
		jbkbRecentApps = new DeviceKeyButton(device, DeviceKey.RecentApps);
	}

	private static DeviceState toDeviceState(Platform platform) {
		if (platform == null) {
			return DeviceState.DEFAULT;
		}
		switch (platform) {
		case ANDROID:
			return DeviceState.ANDROID;
		case IPHONE:
			return DeviceState.APP_IPHONE;
		case BB:
			return DeviceState.BLACKBERRY;
		default:
			return DeviceState.DEFAULT;
		}
	}

	public Platform getPlatform() {
		return platform;
	}

	/**
	 * Sets up the common buttons; a subclass calls it first from its own initialize.
	 */
	@Override
	public void initialize() {
		setupButton(jbKbHome, "/imagestudio/resources/ico_home", "Home");
		setupButton(jbKbHierarcy, "/imagestudio/resources/spy", "Object Spy");
		setupButton(jbKbOrientation, "/imagestudio/resources/ico_mobile_rotate", "Change orientation");
		setupButton(jbKbKeyboard, "/imagestudio/resources/ico_close_keyboard", "Close keyboard");
		setupButton(jbKbLog, "/imagestudio/resources/ico_log", "Save device log");
		setupButton(jbKbLogView, null, "Device log view");
		setupButton(jbkbMonitor, null, "Monitor");
		setupButton(jbkbRecentApps, "/imagestudio/resources/ico_log", "Recent apps");
		setupButton(networkCondition, null, "Network conditions");
		setupButton(jbkbForceTouch, null, "Force touch");
		jbkbForceTouch.setEnabled(false);
		setupButton(jtbAlwaysOnTop, null, "Always on top");
		setupButton(jtbScale, null, "Full size (scroll)");
	}

	/** A button without an icon shows its tool tip as its text. */
	private static void setupButton(AbstractButton button, String icon, String toolTip) {
		button.setFocusable(false);
		button.setToolTipText(toolTip);
		if (icon == null) {
			button.setText(toolTip);
			return;
		}
		button.setText(null);
		button.setIcon(IconLoader.getIcon(icon));
		button.setPreferredSize(DEFAULT_BUTTON_SIZE);
	}

	/** The listener of the keyboard button's mouse, or null for none. */
	protected abstract MouseAdapter newKeyboardListener();

	/** The listener of the object spy (hierarchy) button. */
	protected abstract ActionListener newHierarchyListener();

	/**
	 * Wires the common buttons: orientation, always on top, full size, the device log, and the
	 * keyboard listener that the subclass gives.
	 */
	protected void initEventHandling() {
		setupListeners();
		jbKbOrientation.addActionListener(
				e -> new Thread(() -> device.writeWith(DeviceKey.ChangeOrientation), "Orientation").start());
		jtbAlwaysOnTop.addActionListener(e -> setAlwaysOnTop(jtbAlwaysOnTop.isSelected()));
		jtbScale.addActionListener(e -> setScroll(jtbScale.isSelected()));
		jbKbLog.addActionListener(new DeviceLogActionListener(device));
		MouseAdapter keyboardListener = newKeyboardListener();
		if (keyboardListener != null) {
			jbKbKeyboard.addMouseListener(keyboardListener);
		}
	}

	/**
	 * Scroll mode shows the screen at full size in the scrolled window; leaving it scales the
	 * screen back to the rate it had.
	 */
	private void setScroll(boolean scroll) {
		if (scroll == this.scroll) {
			return;
		}
		this.scroll = scroll;
		if (scroll) {
			scaledRate = jp.fitZoom;
		}
		double rate = scroll ? 1.0 : scaledRate;
		jp.setTargetRate(rate);
		if (jp.imageSize != null) {
			jp.setPreferredSize(new Dimension((int) (jp.imageSize.width * rate), (int) (jp.imageSize.height * rate)));
		}
		pack();
	}

	/** The tool bar above the screen; a subclass fills it. */
	protected JComponent buildToolbarLayout() {
		return jtbHardkeys;
	}

	/** Places the tool bar above the screen panel and sizes the window. */
	protected void buildLayout() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(buildToolbarLayout(), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(jp), BorderLayout.CENTER);
		pack();
	}

	/** Adds to the tool bar a "more" button whose menu holds moreButtons. */
	protected void addButtons() {
		if (moreButtons.isEmpty()) {
			return;
		}
		final JPopupMenu menu = new JPopupMenu();
		for (AbstractButton button : moreButtons) {
			menu.add(button);
		}
		final JButton more = new JButton();
		setupButton(more, "/imagestudio/resources/tools", "More");
		more.addActionListener(e -> menu.show(more, 0, more.getHeight()));
		jtbHardkeys.add(more);
	}

	/** Registers the window for the frames and connection changes of its device. */
	protected void registerScreenListener() {
		if (this instanceof ConnectionListener && getDevice() != null) {
			DeviceEventBus.INSTANCE.addListener(getDevice(), this, (ConnectionListener) this);
		}
	}

	/** Leaves object spy mode: closes the properties dialog and shows the live screen again. */
	public void closeHierarchyView() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
		jp.setScreenView(null);
		jp.setHierarcyMode(false);
		jp.initScene();
		jbKbHierarcy.setSelected(false);
	}

	/** The window lost (true) or got the focus. */
	public void handleFocusChange(boolean outOfFocus) {
		jp.setOutOfFocus(outOfFocus);
		jp.repaint();
	}

	/** Stops the window's listeners and jobs with it. */
	@Override
	public void dispose() {
		DeviceEventBus.INSTANCE.removeListener(null, this);
		if (keyDispatcher != null) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
		}
		executorsService.shutdownNow();
		super.dispose();
	}
}
