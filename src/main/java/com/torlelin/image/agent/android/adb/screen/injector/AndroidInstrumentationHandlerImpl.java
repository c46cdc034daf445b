/*
 * Adapts an InstrumentationApi connection to the InstrumentationHandler interface. The constructor
 * picks the connection: a remote one through the device's cloud agent, or a local shell-based one.
 * Element lookups return anonymous WebElement wrappers. Their state getters read an ObjInfo
 * snapshot taken at lookup time, while actions and attribute reads go back over the connection,
 * addressed by the original locator strings and index. The instrumentation field is shared by
 * every method and every wrapper. closeInstrumentation clears it, so other calls belong between
 * construction and close.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.ShellService;
import com.torlelin.device.android.DeviceSdk;
import com.torlelin.device.android.InstrumentationApi;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.instrumentation.ObjInfo;
import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.device.android.instrumentation.ShellInstrumentationConnection;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class AndroidInstrumentationHandlerImpl implements InstrumentationHandler {

    private static Logger _log = Logger.getLogger(AndroidInstrumentationHandlerImpl.class);
    /**
     * Non-null after a constructor returns, since each branch either assigns it or throws; only
     * closeInstrumentation sets it back to null.
     */
    InstrumentationApi instrumentation = null;

    public AndroidInstrumentationHandlerImpl(ShellService shellService, PortForwarder forward, String packageName, String mainClass, DeviceInfoImpl deviceInfo, int instrumentationPort,
                                             String builtinPath, Boolean debug, AndroidDevice device) {
        try {
            // A remote device needs its cloud agent to be registered and to pass
            // isVersionAtLeast10; a missing agent and an older agent both end in the same
            // OPERATION_FAILURE exception.
            if (deviceInfo.isRemote()) {
                CloudAgentClient cloudAgent = RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost());
                if (cloudAgent != null && cloudAgent.isVersionAtLeast10())
                    instrumentation = new RemoteInstrumentation(deviceInfo, packageName, mainClass, instrumentationPort, builtinPath, debug);
                else
                    throw new InternalException(null, "Cloud agent version is older than expected. Please upgrade cloud to latest release.", "OPERATION_FAILURE");
            } else {
                // The local path resolves the SDK from the serial and the device's reported SDK
                // version before opening the shell-based connection.
                DeviceSdk sdk = DeviceSdk.forSerial(deviceInfo.getSerialNumber(), DeviceSdk.getSdkVersion(device));
                instrumentation = new ShellInstrumentationConnection(shellService, forward, packageName, mainClass, instrumentationPort, builtinPath, debug, sdk);
            }
        } catch (IOException e) {
            // An IOException from either branch becomes an InternalException with a generic
            // message; the original exception appears only in the warning log.
            final String msg = "Failed to init application connectivity";
            _log.warn(msg, e);
            throw new InternalException(null, msg, "OPERATION_FAILURE");
        }
    }
    
    @Deprecated
    private SocketFactory getSocketFactory(DeviceInfoImpl device) {
    	if (device.isRemote()) {
			CloudAgentClient cloudAgent = RemoteAgentManager.getInstance().findAgent(device.getAgentHost());
			if (cloudAgent.isVersionAbove7_9())
				return AgentManagementClientFactory.getRemoteAgentSocketFactory(cloudAgent.getRemoteHost(), cloudAgent.getRemotePort(), 
						cloudAgent.getExtraInfo(), device.isSecured());
		}
		// Local devices, and remote ones whose agent fails the version check, get the JVM default
		// factory.
		return SocketFactory.getDefault();
    }

    @Override
    public boolean isInstrumentationMode() {
        return instrumentation != null;
    }

    @Override
    public void closeInstrumentation() {
        // Close failures are logged, not propagated, and the field is cleared either way, so a
        // second call does nothing.
        if (instrumentation != null) {
            try {
                instrumentation.close();
            } catch (Exception e) {
                _log.warn("Failed to close instrumentation", e);
            }
            instrumentation = null;
        }
    }

    @Override
    public List<Object> identifyElements(final String byMethod, final String value) {
        Result result = instrumentation.callFunction(byMethod, value);
        if (result != null) logResult(result.getMessage());
        ArrayList<Object> res = new ArrayList<Object>();
        if (result != null && result.getObjects() != null) {
            for (int i = 0; i < result.getObjects().length; i++) {
                // The loop variable changes on each pass, so a final copy is needed for the
                // anonymous class to capture it.
                final int index = i;
                final ObjInfo info = result.getObjects()[i];
                res.add(new WebElement() {
                    @Override
                    public void submit() {
                    }

                    @Override
                    public void sendKeys(CharSequence... keysToSend) {
                        // Only the first CharSequence is sent; a null or empty argument list sends
                        // nothing.
                        if (keysToSend != null && keysToSend.length > 0) {
                            instrumentation.executeWithReflection(byMethod, value, index, keysToSend[0].toString());
                        }
                    }

                    @Override
                    public boolean isSelected() {
                        // Getters like this read the snapshot taken when the list was built and do
                        // not reflect later changes on the device.
                        return info.isSelected();
                    }

                    @Override
                    public boolean isEnabled() {
                        return info.isEnabled();
                    }

                    @Override
                    public boolean isDisplayed() {
                        return info.isDispayed();
                    }

                    @Override
                    public String getText() {
                        return info.getText();
                    }

                    @Override
                    public String getTagName() {
                        // Always null; these elements expose no tag name.
                        return null;
                    }

                    @Override
                    public Dimension getSize() {
                        return new Dimension(info.getW(), info.getH());
                    }

                    @Override
                    public Point getLocation() {
                        return new Point(info.getX(), info.getY());
                    }

                    @Override
                    public org.openqa.selenium.Rectangle getRect() {
                        // Built from the snapshot position and size, not fetched again.
                        return new org.openqa.selenium.Rectangle(getLocation(), getSize());
                    }

                    @Override
                    public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
                        throw new UnsupportedOperationException("getScreenshotAs");
                    }

                    @Override
                    public String getCssValue(String propertyName) {
                        // Ignores propertyName and returns the snapshot's id.
                        return info.getId();
                    }

                    @Override
                    public String getAttribute(String name) {
                        // Unlike the snapshot getters, attributes are read from the device on each
                        // call.
                        String ret = instrumentation.invoke(byMethod, value, index, name);
                        logResult(ret);
                        return ret;
                    }

                    @Override
                    public List<WebElement> findElements(By by) {
                        throw new InternalException(null, "Method not supported", "INTERNAL_ERROR");
                    }

                    @Override
                    public WebElement findElement(By by) {
                        throw new InternalException(null, "Method not supported", "INTERNAL_ERROR");
                    }

                    @Override
                    public void click() {
                        // The click is sent through executeAsync, using the same locator and this
                        // wrapper's index.
                        instrumentation.executeAsync(byMethod, value, index);
                    }

                    @Override
                    public void clear() {
                        // Goes through sendKeys, so an empty string is sent through
                        // executeWithReflection.
                        sendKeys("");
                    }
                });
            }
        }
        return res;
    }

    /**
     * Debug-level only; a null message is logged as the text null.
     */
    final void logResult(String msg) {
        _log.debug("instrumentation result: " + msg);
    }

    @Override
    public Object identifyElement(final String byMethod, final String value, final int index) {
        Result result = instrumentation.executeQuery(byMethod, value, index);
        if (result == null || result.getObjects() == null
                || result.getObjects().length == 0)
            throw new InternalException(null, "Cannot identify element", "ELEMENT_IDENTIFICATION");
        if (result != null) logResult(result.getMessage());
        // Only the first returned object feeds the snapshot; the wrapper's actions still pass the
        // caller's index.
        final ObjInfo info = result.getObjects()[0];
        // Same wrapper behaviour as in identifyElements, bound to the caller's index instead of a
        // loop position.
        return new WebElement() {

            @Override
            public void submit() {
            }

            @Override
            public void sendKeys(CharSequence... keysToSend) {
                if (keysToSend != null && keysToSend.length > 0) {
                    instrumentation.executeWithReflection(byMethod, value, index, keysToSend[0].toString());
                }
            }

            @Override
            public boolean isSelected() {
                return info.isSelected();
            }

            @Override
            public boolean isEnabled() {
                return info.isEnabled();
            }

            @Override
            public boolean isDisplayed() {
                return info.isDispayed();
            }

            @Override
            public String getText() {
                return info.getText();
            }

            @Override
            public String getTagName() {
                return null;
            }

            @Override
            public Dimension getSize() {
                return new Dimension(info.getW(), info.getH());
            }

            @Override
            public Point getLocation() {
                return new Point(info.getX(), info.getY());
            }

            @Override
            public org.openqa.selenium.Rectangle getRect() {
                return new org.openqa.selenium.Rectangle(getLocation(), getSize());
            }

            @Override
            public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
                throw new UnsupportedOperationException("getScreenshotAs");
            }

            @Override
            public String getCssValue(String propertyName) {
                return info.getId();
            }

            @Override
            public String getAttribute(String name) {
                String ret = instrumentation.invoke(byMethod, value, index, name);
                logResult(ret);
                return ret;
            }

            @Override
            public List<WebElement> findElements(By by) {
                throw new InternalException(null, "Method not supported", "INTERNAL_ERROR");
            }

            @Override
            public WebElement findElement(By by) {
                throw new InternalException(null, "Method not supported", "INTERNAL_ERROR");
            }

            @Override
            public void click() {
                instrumentation.executeAsync(byMethod, value, index);
            }

            @Override
            public void clear() {
                sendKeys("");
            }
        };
    }

    @Override
    public void setOrientation(boolean isPortrait) {
        instrumentation.setOrientation(isPortrait);
    }

    @Override
    public String callReflection(String command, int timeout, String xpath) {
        // The raw reply is logged before being returned unchanged.
        String tmp = instrumentation.callReflection(command, timeout, xpath);
        logResult(tmp);
        return tmp;
    }

    @Override
    public Result makeElementVisable(String byMethod, String value, int index) {
        // Sends the locator and index through execute; the message is logged only when a result
        // comes back.
        Result result = instrumentation.execute(byMethod, value,
                index);
        if (result != null) logResult(result.getMessage());
        return result;
    }

    @Override
    public String dump(boolean all) {
        String ret = instrumentation.dump(all);
        logResult(ret);
        return ret;
    }

    @Override
    public OperationResult sendTest(String prefix, int tabNum, int elementIndex, int x, int y,
                                    String obj) {
        // Uses the shared findElement call with the operation name SEND_TEXT, passing obj as the
        // payload.
        OperationResult ret = instrumentation.findElement(prefix, tabNum, elementIndex, x, y, "SEND_TEXT", obj);
        if (ret != null) logResult(ret.getResult());
        return ret;
    }

    @Override
    public double getInstrumentationVersion() {
        double ret = instrumentation.getInstrumentationVersion();
        // The version number is turned into a string only for logging.
        logResult("" + ret);
        return ret;
    }

    @Override
    public OperationResult getProperty(String prefix, int tabNum,
                                       int elementIndex, int x, int y, String text) {
        // The same findElement call as sendTest, with GET_PROPERTY as the operation and text as
        // the payload.
        OperationResult ret = instrumentation.findElement(prefix, tabNum, elementIndex, x, y, "GET_PROPERTY", text);
        if (ret != null) logResult(ret.getResult());
        return ret;
    }

    @Override
    public void init() {
        // Always passes true to the connection's init.
        instrumentation.init(true);
    }

    @Override
    public void setSecurityMode(String hexCode) {
        instrumentation.setSecurityMode(hexCode);
    }
}
