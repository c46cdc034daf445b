/*
 * Represents one mobile device as a testable object. Its identity comes from its name and
 * serial_number description properties, and it passes scripted operations to a Controller. execute
 * first selects this device on the controller by name or serial and turns any failure into an
 * error map. It then records the controller's device handler as the last focused device and hands
 * the call to the superclass execute. Property reads and the screen rectangle go straight to the
 * device object the DeviceRegistry returns for the same name or serial. Most action methods return
 * the controller's result map unchanged, and a few add a retKey entry.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.image.tree.UiNode;

import imagestudio.actions.ActionRunner2;
import imagestudio.scriptbuilder.CommandCatalog;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
public class MDevice extends AbstractTestableObject {

    /**
     * Metadata for the six property names this device exposes; the keys match those getProperties
     * computes or copies from the description properties, and only name and serial_number carry
     * true as the third argument.
     */
    private static Map<String, PropertyMeta> propertiesMeta;
    
    static {
        propertiesMeta = new HashMap<String, PropertyMeta>();
        
        propertiesMeta.put("name", new PropertyMeta("name", VariantType.String, true));
        propertiesMeta.put("serial_number", new PropertyMeta("serial_number", VariantType.String, true));
        propertiesMeta.put("screen_size", new PropertyMeta("screen_size", VariantType.String, false));
        propertiesMeta.put("screen_orientation", new PropertyMeta("screen_orientation", VariantType.String, false));
        propertiesMeta.put("current_activity", new PropertyMeta("current_activity", VariantType.String, false));
        propertiesMeta.put("current_application", new PropertyMeta("current_application", VariantType.String, false));
    }
    
    /**
     * A null argument adds no property; the id is the name when non-empty, else the serial, and
     * null when neither is usable, so (null, "R58M") gives the id "R58M".
     */
    public static MDevice forNameAndSerial(String name, String serial) {
        Set<Property> descProps = new HashSet<Property>();
        if (name != null) {
            descProps.add(new Property("name", name, MDevice.class));
        }
        if (serial != null) {
            descProps.add(new Property("serial_number", serial, MDevice.class));
        }
        return new MDevice(getDeviceNameORSerial(descProps), descProps);
    }
    
    /**
     * The body is empty, but calling it still forces class initialization, which runs the static
     * block above.
     */
    public static void init() {}
    
    public MDevice(String deviceId, Set<Property> descProps) {
        super(deviceId, descProps, null);
    }

    @Override
    protected ObjectID generateObjectID() {
        // The device-name part takes only the name property (null when there is none) and the
        // id-name part takes only the serial, so name "Pixel" with serial "ABC" gives device name
        // "Pixel" and id name "ABC".
        return ObjectID.getObjectIDBuilder()
                .setIdType(ObjectID.IdType.MDEVICE)
                .setDeviceName(getDeviceNameORSerial(getDescriptionProperties(), true))
                .setIdName(getDeviceNameORSerial(getDescriptionProperties(), false))
                .build();
    }
    
    @Override
    public ITestable getParent() {
        // Devices hang under the instance MDriver.getInstance returns.
        return MDriver.getInstance();
    }
    
    public AbstractDevice getDeviceObject() {
        // Looks the device up by name, falling back to serial; each call asks the registry again
        // instead of keeping the result.
        return DeviceRegistry.getInstance().createDevice(getDeviceNameORSerial());
    }

    @Override
    public List<Object> getProperties(String[] properties) {
        // Collects live values into a map, then answers in the order of the requested names; any
        // failure while reading the root node, screen bounds, orientation or activity prints the
        // stack trace and returns null rather than a partial list.
        Map<String, Object> props = new HashMap<String, Object>();
        List<Object> ret = new LinkedList<Object>();
        
        AbstractDevice dev = getDeviceObject();
        
        UiNode rootNode;
        try {
            rootNode = dev.getRootNode(0L, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        try {
            // Stored as width;height with fractions cut off by the int casts, so bounds of 1080.0
            // by 2340.0 give "1080;2340".
            props.put("screen_size", 
                    ((int)(dev.getScreenBounds().getWidth()) + ";" +
                    (int)(dev.getScreenBounds().getHeight())));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        try {
            props.put("screen_orientation", dev.isLandscape() ? "Landscape" : "Portrait");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        try {
            // Keeps only the text after the last dot, so "com.example.app.MainActivity" becomes
            // "MainActivity"; a missing root node or activity leaves the empty string.
            String act = "";
            if (rootNode != null && rootNode.getActivity() != null) {
                act = rootNode.getActivity();
                if (act.contains(".")) {
                    String[] segments = act.split(Pattern.quote("."));
                    act = segments[segments.length - 1];
                }
            }
            props.put("current_activity", act);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        try {
            // Takes the same activity string as current_activity but unshortened, so the example
            // above gives "com.example.app.MainActivity".
            String app = "";
            if (rootNode != null && rootNode.getActivity() != null) {
                app = rootNode.getActivity();
            }
            props.put("current_application", app);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        // Description properties only fill names not already computed, so a live value wins over a
        // stored one with the same name.
        for (Property descriptionProp : getDescriptionProperties()) {
            if (!props.containsKey(descriptionProp.getName())) {
                props.put(descriptionProp.getName(), descriptionProp.getValue());
            }
        }
        
        // One entry per requested name, in request order, with an empty string for names not in
        // the map, so the list length equals properties.length.
        for (String prop : properties) {
            if (props.containsKey(prop)) {
                ret.add(props.get(prop));
            } else {
                ret.add("");
            }
        }
        return ret;
    }

    public String getDeviceNameORSerial() {
        // Reads this instance's description property map, preferring a non-empty name over the
        // serial.
        return getDeviceNameORSerial(descriptionPropMap.values(), null);
    }

    public static String getDeviceNameORSerial(Collection<Property> descProps) {
        return getDeviceNameORSerial(descProps, null);
    }

    // A null preferredName returns the name if present, else the serial number
    public static String getDeviceNameORSerial(Collection<Property> descProps,
            Boolean preferredName) {
        
        // With true, only a non-empty name can come back, so the result is null without one; with
        // false, names are skipped and the last non-empty serial in iteration order wins; with
        // null, name "" and serial "ABC" give "ABC".
        String serial = null;
        
        for (Property p : descProps) {
            // A value that is not a String or is empty counts as absent, and the first usable name
            // returns at once when names are allowed.
            if (p.getName().equals("name") && p.getValue() instanceof String && !((String)p.getValue()).isEmpty()) {
                if (preferredName == null || preferredName) {
                    return (String)p.getValue();
                }
            }
            else if (p.getName().equals("serial_number") && p.getValue() instanceof String && !((String)p.getValue()).isEmpty()) {
                if (preferredName == null || !preferredName) {
                    serial = (String)p.getValue();
                }
            }
        }
        return serial;
    }
    
    @Override
    public Map<String, Object> execute(String method, Object[] args, Controller controller) {
        
        try {
            // The device must be selected on the controller before any call; a failure can come
            // back as an exception object or as an error message in the map, and both are rethrown
            // so the catch below turns them into one error map naming the method and the device.
            Map<String, Object> setDeviceRes = controller.setApplicationTitle(getDeviceNameORSerial());
            if (setDeviceRes.containsKey("exception") && setDeviceRes.get("exception") instanceof Throwable) {
                throw (Throwable) setDeviceRes.get("exception");
            }
            
            if (setDeviceRes.containsKey("errorMessage") && setDeviceRes.get("errorMessage") instanceof String) {
                throw new RuntimeException((String)setDeviceRes.get("errorMessage"));
            }
            
            // A Focus call with no arguments is complete once the device is selected, so it
            // returns the selection result without reaching super.execute.
            if (method.equalsIgnoreCase("Focus") &&
                    args.length == 0) {
                return setDeviceRes;
            }
            
        } catch (Throwable e) {
            return QtpAddinController.buildErrorMessageMap(String.format("Failed to call method %s on device %s. Device could not be set.\n%s", method, getDeviceNameORSerial(), e.getMessage()));
        }
        
        // Records the handler only after selection succeeded; a handler of another type leaves the
        // previous lastFocused value in place.
        if (controller.getUiHandler() instanceof AbstractDevice) {
            QtpAddinController.lastFocused = (AbstractDevice)controller.getUiHandler();
        }
        
        try {
        
            // Any Throwable from the dispatched call becomes an error map instead of propagating.
            return super.execute(method, args, controller);
            
        } catch (Throwable e) {
            return QtpAddinController.buildErrorMessageMap(String.format("Failed to Execute %s: %s", method, e.getMessage()));
        }
    }
    
    @Override
    @SneakyThrows
    public ITestable.tagRECT getRectangle() {
        // @SneakyThrows lets the checked InterruptedException from Thread.sleep escape without a
        // throws clause.
        AbstractDevice dev = DeviceRegistry.getInstance().createDevice(getDeviceNameORSerial());
        
        if (dev.getDeviceWindow() == null || !dev.getDeviceWindow().isVisible()) {
            // A missing or hidden window makes the device go to ActionRunner2 in a one-element
            // list, after which the window is polled.
            List<AbstractDevice> devices = new LinkedList<AbstractDevice>();
            devices.add(dev);
            ActionRunner2.run(devices);
            
            // wait up to about 10 seconds for the device window to show
            for(int i = 0; i < 100; i++) {
                if (dev.getDeviceWindow() != null && dev.getDeviceWindow().isVisible()) {
                    break;
                }
                
                Thread.sleep(100);
            }
            
            // Still no visible window after 100 polls of 100 ms raises an InternalException with
            // OPERATION_FAILURE.
            if (dev.getDeviceWindow() == null || !dev.getDeviceWindow().isVisible()) {
                throw new com.torlelin.image.agent.InternalException(null, "Device could not be opened.", com.torlelin.image.agent.InternalException.OPERATION_FAILURE);
            }
        }
        
        Point loc = dev.getDeviceWindow().getLocationOnScreen();
        Dimension size = dev.getDeviceWindow().getSize();
        
        // Passes y, y plus height, x and x plus width in that order, so a window at (50, 20) sized
        // 400 by 800 gives 20, 820, 50, 450.
        return new ITestable.tagRECT((int)loc.y, (int)(loc.y + size.getHeight()), (int)loc.x, (int)(loc.x + size.getWidth()));
    }
    
    @FunctionMeta(description = "Natively find an element with the given description property in a visible list, and scroll it into view.\n" +
            "Desc and ListDesc should be given in the following format: prop_name=prop_value.\n" +
            "NOTE: not all the properties are supported for every platform.", returnType = VariantType.Void)
    public Map<String, Object> ScrollListByDescriptor(Controller ctrl,
             @ArgMeta(isMandatory=true, name="Desc") String desc,
             @ArgMeta(isMandatory=false, name="ListDesc", defaultValue="") String listDesc,
             @ArgMeta(isMandatory=false, name="Index", defaultValue="0") Integer index) {
        
        // An empty ListDesc, the declared default, becomes null so the controller receives no list
        // descriptor.
        return ctrl.elementListSelect("".equals(listDesc) ? null : listDesc, desc, index, false);
    }
    
    @FunctionMeta(description = "Open the device screen dialog window", returnType = VariantType.Void)
    public Map<String, Object> open(Controller ctrl) {
        return ctrl.openDevice();
    }
    
    @FunctionMeta(description = "Send text to the device", returnType = VariantType.Void)
    public Map<String, Object> sendText(
            Controller ctrl,
            @ArgMeta(isMandatory=true, name="Text") String text) {

        return ctrl.sendText(text);
    }
    
    @FunctionMeta(description = "Acme NV integration - Select a profile name from the predefined network profiles\n" +
            "(See Acme NV documentation)")
    public Map<String, Object> setNVProfile(Controller ctrl, @ArgMeta(name="Profile") String profile) {
        // The profile name goes straight to the controller's network-conditions call with no
        // retKey added.
        return ctrl.setNetworkConditions(profile);
    }

    @FunctionMeta(description = "Simulate pressing the device's 'Home' button", returnType = VariantType.Void)
    public Map<String, Object> home(Controller ctrl) {
        // Hardware keys travel as text: each button method sends the command string of its
        // HardwareKey constant through sendText.
        return ctrl.sendText(HardwareKey.Home.command);
    }

    @FunctionMeta(description = "Simulate pressing the device's 'Back' button", returnType = VariantType.Void)
    public Map<String, Object> back(Controller ctrl) {
        return ctrl.sendText(HardwareKey.Back.command);
    }

    @FunctionMeta(description = "Simulate pressing the device's 'Power' button", returnType = VariantType.Void)
    public Map<String, Object> power(Controller ctrl) {
        return ctrl.sendText(HardwareKey.Power.command);
    }

    @FunctionMeta(description = "Simulate unlocking the device", returnType = VariantType.Void)
    public Map<String, Object> unlock(Controller ctrl) {
        return ctrl.sendText(HardwareKey.Unlock.command);
    }

    @FunctionMeta(description = "Simulate pressing the device's 'Menu' button", returnType = VariantType.Void)
    public Map<String, Object> menu(Controller ctrl) {
        return ctrl.sendText(HardwareKey.Menu.command);
    }

    @FunctionMeta(description = "Close the device screen dialog window", returnType = VariantType.Void)
    public Map<String, Object> close(Controller ctrl) {
        return ctrl.closeDevice();
    }
    
    @FunctionMeta(description = "Reboot the device", returnType = VariantType.Boolean)
    public Map<String, Object> reboot(Controller ctrl, @ArgMeta(isMandatory=true, name="Timeout") Integer timeout) {
        Map<String, Object> res = ctrl.reboot(timeout);
        // Adds retKey, the return key the command catalog lists for the reboot step, to the
        // controller's map before returning it.
        res.put("retKey", CommandCatalog.getInstance().findStep("reboot").returnKey);
        return res;
    }
    
    @FunctionMeta(description = "Click the device's screen in given coordinates", returnType = VariantType.Void)
    public Map<String, Object> click(Controller ctrl, @ArgMeta(isMandatory=true, name="X") Integer x,
            @ArgMeta(isMandatory=true, name="Y") Integer y,
            @ArgMeta(isMandatory=false, name="ClickCount", defaultValue="1") Integer clickCount,
            @ArgMeta(isMandatory=false, name="ClickDuration", defaultValue="100") Integer clickDuration) {
        
        // Click duration is a controller-wide default, so it is swapped in for this click and
        // restored in finally even when the click throws; with a previous 100 and ClickDuration
        // 500, the click runs at 500 and the default returns to 100.
        int prevClickDuration = ctrl.getDefaultClickDownTime();
        try {
            ctrl.setDefaultClickDownTime(clickDuration);
            return ctrl.clickCoordinate(x, y, clickCount);
        } finally {
            ctrl.setDefaultClickDownTime(prevClickDuration);
        }
    }
    
    @FunctionMeta(description = "Capture the device screen, and return a temporary path to the captured file", returnType = VariantType.String)
    public Map<String, Object> capture(Controller ctrl) {
        
        Map<String, Object> res = ctrl.capture();
        // Same pattern as reboot, using the return key of the catalog's capture step.
        res.put("retKey", CommandCatalog.getInstance().findStep("capture").returnKey);
        return res;
    }
    
    @FunctionMeta(returnType = VariantType.String, description = "Get the name of the current running application.")
    public Map<String, Object> GetRunningApplicationName(Controller ctrl) {
        AbstractDevice dev = getDeviceObject();
        
        // Reads the name from the device object instead of going through the controller, and wraps
        // it under the key appName.
        String appName = dev.getCurrentApplicationName();
        return QtpAddinController.buildSimpleResponseMap("appName", appName);
    }
    
    @FunctionMeta(description = "Set the device's orientation to Landscape (=True) / Portrait (=False) mode", returnType = VariantType.Void)
    public Map<String, Object> changeOrientation(Controller ctrl, @ArgMeta(isMandatory=true, name="Landscape") Boolean isLandscape) {
        // Orientation is sent as a brace-wrapped text command, "{landscape}" for true and
        // "{portrait}" for false.
        String command = "{" + (isLandscape ? "landscape" : "portrait") + "}"; 
        return ctrl.sendText(command);
    }
    
    @FunctionMeta(description = "Swipe the screen in a specified direction (Right / Left / Up / Down)", returnType = VariantType.Void)
    public Map<String, Object> swipe(Controller ctrl,
            @ArgMeta(isMandatory=true, name="Direction") String direction,
            @ArgMeta(isMandatory=true, name="PixelOffset") Integer pixelOffset,
            @ArgMeta(isMandatory=false, name="OperationTime", defaultValue="1000") Integer operationTime) {
        
        return ctrl.swipe(direction, pixelOffset, operationTime);
    }
    
    @FunctionMeta(description = "Drag the screen by specific coordinates, with optional delayed touch on the start location", returnType = VariantType.Void)
    public Map<String, Object> drag(Controller ctrl,
            @ArgMeta(isMandatory=false, name="StartDelay", defaultValue="0") Integer startDelay,
            @ArgMeta(isMandatory=true, name="X1") Integer x1,
            @ArgMeta(isMandatory=true, name="Y1", defaultValue="0") Integer y1,
            @ArgMeta(isMandatory=true, name="X2", defaultValue="0") Integer x2,
            @ArgMeta(isMandatory=true, name="Y2", defaultValue="0") Integer y2,
            @ArgMeta(isMandatory=false, name="OperationTime", defaultValue="100") Integer operationTime) {
        
        // The same save-and-restore as in click: the delay is set only when it differs, but
        // restored in finally every time.
        int prevDragStartDelay = ctrl.getDragStartDelay();
        
        try {
            
            if (startDelay != prevDragStartDelay) {
                ctrl.setDragStartDelay(startDelay);
            }
            return ctrl.dragCoordinates(x1, y1, x2, y2, operationTime);
        } finally {
            ctrl.setDragStartDelay(prevDragStartDelay);
        }
    }
    
    @FunctionMeta(description = "Perform 'In Pinch' or 'Out Pinch' operation the device's screen", returnType = VariantType.Void)
    public Map<String, Object> pinch(Controller ctrl, @ArgMeta(isMandatory=false, name="In", defaultValue="true") Boolean isFingersToCenter,
            @ArgMeta(isMandatory=true, name="X") Integer startX,
            @ArgMeta(isMandatory=true, name="Y") Integer startY,
            @ArgMeta(isMandatory=true, name="Radius") Integer radius) {
        
        return ctrl.pinch(isFingersToCenter, startX, startY, radius);
    }
    
    @FunctionMeta(description = "Close the device's soft keyboard", returnType = VariantType.Void)
    public Map<String, Object> closeKeyboard(Controller ctrl) {
        return ctrl.closeKeyboard();
    }
    
    @FunctionMeta(description = "Save the device's log to local disk. Returns the log file path.", returnType = VariantType.String)
    public Map<String, Object> saveLog(Controller ctrl) {
        Map<String, Object> res = ctrl.getDeviceLog();
        // The map gets the catalog's return key for the getDeviceLog step, as in capture.
        res.put("retKey", CommandCatalog.getInstance().findStep("getDeviceLog").returnKey);
        return res;
    }

    @FunctionMeta(description = "Clear the device's log.", returnType = VariantType.Void)
    public Map<String, Object> clearLog(Controller ctrl) {
        return ctrl.clearDeviceLog();
    }
    
    @FunctionMeta(description = "Set focus on this device.", returnType = VariantType.Void)
    public Map<String, Object> focus(Controller ctrl) {
        // Selects the device with setDevice, whereas the Focus path in execute uses
        // setApplicationTitle.
        return ctrl.setDevice(getDeviceNameORSerial());
    }

}
