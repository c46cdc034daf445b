package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.commands.app.BackgroundAppCommand;
import com.torlelin.image.agent.appium.backend.commands.app.CloseAppCommand;
import com.torlelin.image.agent.appium.backend.commands.app.InstallAppCommand;
import com.torlelin.image.agent.appium.backend.commands.app.IsAppInstalledCommand;
import com.torlelin.image.agent.appium.backend.commands.app.LaunchAppCommand;
import com.torlelin.image.agent.appium.backend.commands.app.NoOpCommand;
import com.torlelin.image.agent.appium.backend.commands.app.RestartAppCommand;
import com.torlelin.image.agent.appium.backend.commands.browser.ExecuteScript;
import com.torlelin.image.agent.appium.backend.commands.browser.GetAllCookies;
import com.torlelin.image.agent.appium.backend.commands.browser.GetCookie;
import com.torlelin.image.agent.appium.backend.commands.browser.GetTitle;
import com.torlelin.image.agent.appium.backend.commands.browser.GetUrl;
import com.torlelin.image.agent.appium.backend.commands.browser.GetVisualDump;
import com.torlelin.image.agent.appium.backend.commands.browser.GetWindowHandles;
import com.torlelin.image.agent.appium.backend.commands.browser.GetWindowSize;
import com.torlelin.image.agent.appium.backend.commands.browser.GoBack;
import com.torlelin.image.agent.appium.backend.commands.browser.GoForward;
import com.torlelin.image.agent.appium.backend.commands.browser.LaunchBrowser;
import com.torlelin.image.agent.appium.backend.commands.browser.Refresh;
import com.torlelin.image.agent.appium.backend.commands.browser.SwitchWindow;
import com.torlelin.image.agent.appium.backend.commands.device.CloseKeyboard;
import com.torlelin.image.agent.appium.backend.commands.device.GetActivity;
import com.torlelin.image.agent.appium.backend.commands.device.GetDeviceTime;
import com.torlelin.image.agent.appium.backend.commands.device.GetLocation;
import com.torlelin.image.agent.appium.backend.commands.device.GetNetworkConnection;
import com.torlelin.image.agent.appium.backend.commands.device.GetOrientation;
import com.torlelin.image.agent.appium.backend.commands.device.IsKeyboardOpen;
import com.torlelin.image.agent.appium.backend.commands.device.LocationServicesCommand;
import com.torlelin.image.agent.appium.backend.commands.device.LockStateCommand;
import com.torlelin.image.agent.appium.backend.commands.device.NetworkConnectionCommand;
import com.torlelin.image.agent.appium.backend.commands.device.OrientationCommand;
import com.torlelin.image.agent.appium.backend.commands.device.PowerCycleUnlockCommand;
import com.torlelin.image.agent.appium.backend.commands.device.PressKeyCodeCommand;
import com.torlelin.image.agent.appium.backend.commands.device.PushFileCommand;
import com.torlelin.image.agent.appium.backend.commands.device.SetLocationCommand;
import com.torlelin.image.agent.appium.backend.commands.device.ShakeCommand;
import com.torlelin.image.agent.appium.backend.commands.device.StartActivityCommand;
import com.torlelin.image.agent.appium.backend.commands.device.UninstallCommand;
import com.torlelin.image.agent.appium.backend.commands.device.UnlockCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ClearTextCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ClickCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementSendText;
import com.torlelin.image.agent.appium.backend.commands.element.GetAttributeCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetCssPropertyCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetLocationCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetRectCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetSizeCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetTagName;
import com.torlelin.image.agent.appium.backend.commands.element.GetTextCommand;
import com.torlelin.image.agent.appium.backend.commands.element.IsCheckedCommand;
import com.torlelin.image.agent.appium.backend.commands.element.IsDisplayedCommand;
import com.torlelin.image.agent.appium.backend.commands.element.IsEnabledCommand;
import com.torlelin.image.agent.appium.backend.commands.element.SetElementText;
import com.torlelin.image.agent.appium.backend.commands.find.FindChildElement;
import com.torlelin.image.agent.appium.backend.commands.find.FindChildElements;
import com.torlelin.image.agent.appium.backend.commands.find.FindElement;
import com.torlelin.image.agent.appium.backend.commands.find.FindElements;
import com.torlelin.image.agent.appium.backend.commands.network.SetNetworkConditionsCommand;
import com.torlelin.image.agent.appium.backend.commands.session.CreateSessionCommand;
import com.torlelin.image.agent.appium.backend.commands.session.GetSessionDataCommand;
import com.torlelin.image.agent.appium.backend.commands.session.ImplicitWaitCommand;
import com.torlelin.image.agent.appium.backend.commands.session.QuitCommand;
import com.torlelin.image.agent.appium.backend.commands.session.ScreenshotCommand;
import com.torlelin.image.agent.appium.backend.commands.session.SetTimeoutCommand;
import com.torlelin.image.agent.appium.backend.commands.touch.MultiTouchActionsCommand;
import com.torlelin.image.agent.appium.backend.commands.touch.TouchActionsCommand;
import com.google.common.collect.ImmutableMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The commands the Appium (JSON wire protocol) endpoint serves: for each, the driver command name
 * clients send, the HTTP method and URL ({name} marks a URL parameter), the class that runs it,
 * and the parameters (name and type) of the same command on a browser driver, which a web
 * session may hand the command to; a parameter whose name is given with a trailing '?' may be
 * left out. REPORT only reports a command a browser driver ran. Context
 * switches are applied by the endpoint before the command runs.
 */
public enum CommandName {
	NEW_SESSSION("newSession", HttpMethod.POST, "/session", CreateSessionCommand.class),
	GET_SESSION("getCapabilities", HttpMethod.GET, "/session/{sessionId}", GetSessionDataCommand.class),
	QUIT("quit", HttpMethod.DELETE, "/session/{sessionId}", QuitCommand.class),
	SET_TIMEOUT("setTimeout", HttpMethod.POST, "/session/{sessionId}/timeouts", SetTimeoutCommand.class, "type", String.class, "ms", Integer.class),
	IMPLICITLY_WAIT("implicitlyWait", HttpMethod.POST, "/session/{sessionId}/timeouts/implicit_wait", ImplicitWaitCommand.class, "ms", Integer.class),
	SCREENSHOT("screenshot", HttpMethod.GET, "/session/{sessionId}/screenshot", ScreenshotCommand.class),
	REPORT("report", null, null, NoOpCommand.class),
	SWITCH_TO_CONTEXT("switchToContext", HttpMethod.POST, "/session/{sessionId}/context", NoOpCommand.class, "name", String.class),

	FIND_ELEMENT("findElement", HttpMethod.POST, "/session/{sessionId}/element", FindElement.class, "using", String.class, "value", String.class),
	FIND_ELEMENTS("findElements", HttpMethod.POST, "/session/{sessionId}/elements", FindElements.class, "using", String.class, "value", String.class),
	FIND_CHILD_ELEMENT("findChildElement", HttpMethod.POST, "/session/{sessionId}/element/{id}/element", FindChildElement.class, "id", String.class, "using", String.class, "value", String.class),
	FIND_CHILD_ELEMENTS("findChildElements", HttpMethod.POST, "/session/{sessionId}/element/{id}/elements", FindChildElements.class, "id", String.class, "using", String.class, "value", String.class),

	ELEMENT_CLICK("clickElement", HttpMethod.POST, "/session/{sessionId}/element/{id}/click", ClickCommand.class, "id", String.class),
	ELEMENT_CLEAR("clearElement", HttpMethod.POST, "/session/{sessionId}/element/{id}/clear", ClearTextCommand.class, "id", String.class),
	ELEMENT_SEND_KEYS("sendKeysToElement", HttpMethod.POST, "/session/{sessionId}/element/{id}/value", ElementSendText.class, "id", String.class, "value", CharSequence[].class),
	ELEMENT_SET_VALUE("setValue", HttpMethod.POST, "/session/{sessionId}/appium/element/{id}/value", SetElementText.class, "id", String.class, "value", String.class),
	ELEMENT_GET_TEXT("getElementText", HttpMethod.GET, "/session/{sessionId}/element/{id}/text", GetTextCommand.class, "id", String.class),
	ELEMENT_GET_TAG_NAME("getElementTagName", HttpMethod.GET, "/session/{sessionId}/element/{id}/name", GetTagName.class, "id", String.class),
	ELEMENT_GET_ATTRIBUTE("getElementAttribute", HttpMethod.GET, "/session/{sessionId}/element/{id}/attribute/{name}", GetAttributeCommand.class, "id", String.class, "name", String.class),
	ELEMENT_GET_CSS_PROPERTY("getElementValueOfCssProperty", HttpMethod.GET, "/session/{sessionId}/element/{id}/css/{propertyName}", GetCssPropertyCommand.class, "id", String.class, "propertyName", String.class),
	ELEMENT_GET_LOCATION("getElementLocation", HttpMethod.GET, "/session/{sessionId}/element/{id}/location", GetLocationCommand.class, "id", String.class),
	ELEMENT_GET_SIZE("getElementSize", HttpMethod.GET, "/session/{sessionId}/element/{id}/size", GetSizeCommand.class, "id", String.class),
	ELEMENT_GET_RECT("getElementRect", HttpMethod.GET, "/session/{sessionId}/element/{id}/rect", GetRectCommand.class, "id", String.class),
	ELEMENT_IS_DISPLAYED("isElementDisplayed", HttpMethod.GET, "/session/{sessionId}/element/{id}/displayed", IsCheckedCommand.class, "id", String.class),
	ELEMENT_IS_ENABLED("isElementEnabled", HttpMethod.GET, "/session/{sessionId}/element/{id}/enabled", IsEnabledCommand.class, "id", String.class),
	ELEMENT_IS_SELECTED("isElementSelected", HttpMethod.GET, "/session/{sessionId}/element/{id}/selected", IsDisplayedCommand.class, "id", String.class),

	EXECUTE_SCRIPT("executeScript", HttpMethod.POST, "/session/{sessionId}/execute", ExecuteScript.class, "script", String.class, "args?", Object[].class),
	GET("get", HttpMethod.POST, "/session/{sessionId}/url", LaunchBrowser.class, "url", String.class),
	GET_CURRENT_URL("getCurrentUrl", HttpMethod.GET, "/session/{sessionId}/url", GetUrl.class),
	GET_TITLE("getTitle", HttpMethod.GET, "/session/{sessionId}/title", GetTitle.class),
	GET_PAGE_SOURCE("getPageSource", HttpMethod.GET, "/session/{sessionId}/source", GetVisualDump.class),
	GO_BACK("goBack", HttpMethod.POST, "/session/{sessionId}/back", GoBack.class),
	GO_FORWARD("goForward", HttpMethod.POST, "/session/{sessionId}/forward", GoForward.class),
	REFRESH("refresh", HttpMethod.POST, "/session/{sessionId}/refresh", Refresh.class),
	GET_WINDOW_HANDLES("getWindowHandles", HttpMethod.GET, "/session/{sessionId}/window_handles", GetWindowHandles.class),
	SWITCH_TO_WINDOW("switchToWindow", HttpMethod.POST, "/session/{sessionId}/window", SwitchWindow.class, "name", String.class),
	GET_WINDOW_SIZE("getWindowSize", HttpMethod.GET, "/session/{sessionId}/window/{windowHandle}/size", GetWindowSize.class, "windowHandle", String.class),
	GET_ALL_COOKIES("getCookies", HttpMethod.GET, "/session/{sessionId}/cookie", GetAllCookies.class),
	GET_COOKIE("getCookie", HttpMethod.GET, "/session/{sessionId}/cookie/{name}", GetCookie.class, "name", String.class),

	GET_SCREEN_ORIENTATION("getScreenOrientation", HttpMethod.GET, "/session/{sessionId}/orientation", GetOrientation.class),
	SET_SCREEN_ORIENTATION("setScreenOrientation", HttpMethod.POST, "/session/{sessionId}/orientation", OrientationCommand.class, "orientation", String.class),
	GET_LOCATION("getLocation", HttpMethod.GET, "/session/{sessionId}/location", GetLocation.class),
	SET_LOCATION("setLocation", HttpMethod.POST, "/session/{sessionId}/location", SetLocationCommand.class, "location", Map.class),
	GET_NETWORK_CONNECTION("getNetworkConnection", HttpMethod.GET, "/session/{sessionId}/network_connection", GetNetworkConnection.class),
	SET_NETWORK_CONNECTION("setNetworkConnection", HttpMethod.POST, "/session/{sessionId}/network_connection", NetworkConnectionCommand.class, "name", String.class, "parameters", Map.class),
	SET_NETWORK_CONDITIONS("setNetworkConditions", HttpMethod.POST, "/session/{sessionId}/appium/device/network_conditions", SetNetworkConditionsCommand.class, "profileName", String.class, "ms", Integer.class),
	TOUCH_ACTIONS("performTouchAction", HttpMethod.POST, "/session/{sessionId}/touch/perform", TouchActionsCommand.class, "actions", Object[].class),
	MULTI_TOUCH_ACTIONS("performMultiTouchAction", HttpMethod.POST, "/session/{sessionId}/touch/multi/perform", MultiTouchActionsCommand.class, "actions", Object[].class),

	LAUNCH_APP("launchApp", HttpMethod.POST, "/session/{sessionId}/appium/app/launch", LaunchAppCommand.class),
	CLOSE_APP("closeApp", HttpMethod.POST, "/session/{sessionId}/appium/app/close", CloseAppCommand.class),
	RESET_APP("resetApp", HttpMethod.POST, "/session/{sessionId}/appium/app/reset", RestartAppCommand.class),
	BACKGROUND_APP("runAppInBackground", HttpMethod.POST, "/session/{sessionId}/appium/app/background", BackgroundAppCommand.class, "seconds?", Integer.class),
	INSTALL_APP("installApp", HttpMethod.POST, "/session/{sessionId}/appium/device/install_app", InstallAppCommand.class, "appPath", String.class),
	REMOVE_APP("removeApp", HttpMethod.POST, "/session/{sessionId}/appium/device/remove_app", UninstallCommand.class, "bundleId", String.class),
	IS_APP_INSTALLED("isAppInstalled", HttpMethod.POST, "/session/{sessionId}/appium/device/app_installed", IsAppInstalledCommand.class, "bundleId", String.class),
	CURRENT_ACTIVITY("currentActivity", HttpMethod.GET, "/session/{sessionId}/appium/device/current_activity", GetActivity.class),
	START_ACTIVITY("startActivity", HttpMethod.POST, "/session/{sessionId}/appium/device/start_activity", StartActivityCommand.class, "appPackage", String.class, "appActivity", String.class),
	HIDE_KEYBOARD("hideKeyboard", HttpMethod.POST, "/session/{sessionId}/appium/device/hide_keyboard", CloseKeyboard.class),
	IS_KEYBOARD_SHOWN("isKeyboardShown", HttpMethod.GET, "/session/{sessionId}/appium/device/is_keyboard_shown", IsKeyboardOpen.class),
	PRESS_KEY_CODE("pressKeyCode", HttpMethod.POST, "/session/{sessionId}/appium/device/press_keycode", PressKeyCodeCommand.class, "keycode", Integer.class),
	SHAKE("shakeDevice", HttpMethod.POST, "/session/{sessionId}/appium/device/shake", ShakeCommand.class),
	LOCK("lockDevice", HttpMethod.POST, "/session/{sessionId}/appium/device/lock", PowerCycleUnlockCommand.class, "seconds?", Integer.class),
	UNLOCK("unlockDevice", HttpMethod.POST, "/session/{sessionId}/appium/device/unlock", UnlockCommand.class),
	IS_LOCKED("isLocked", HttpMethod.POST, "/session/{sessionId}/appium/device/is_locked", LockStateCommand.class),
	GET_DEVICE_TIME("getDeviceTime", HttpMethod.GET, "/session/{sessionId}/appium/device/system_time", GetDeviceTime.class),
	PUSH_FILE("pushFile", HttpMethod.POST, "/session/{sessionId}/appium/device/push_file", PushFileCommand.class, "path", String.class, "data", String.class),
	TOGGLE_LOCATION_SERVICES("toggleLocationServices", HttpMethod.POST, "/session/{sessionId}/appium/device/toggle_location_services", LocationServicesCommand.class);

	/** The URL and HTTP method of a command. */
	public static final class UrlInfo {
		private final HttpMethod method;
		private final String url;

		UrlInfo(HttpMethod method, String url) {
			this.method = method;
			this.url = url;
		}

		public String getHttpMethod() {
			return method.name();
		}

		public String getUrl() {
			return url;
		}
	}

	public final String driverCommandName;
	public final UrlInfo urlInfo;
	public final Class<? extends BaseCommand> commandClass;
	/** The browser driver that a web session may hand the command to. */
	public final Class<?> chromeDriverClass = RemoteWebDriver.class;
	/** The command's parameters, by name, with their types on the browser driver. */
	public final Map<String, Class<?>> params;
	private final Set<String> optionalParams = new HashSet<String>();

	CommandName(String driverCommandName, HttpMethod method, String url, Class<? extends BaseCommand> commandClass, Object... params) {
		this.driverCommandName = driverCommandName;
		this.urlInfo = method == null ? null : new UrlInfo(method, url);
		this.commandClass = commandClass;
		ImmutableMap.Builder<String, Class<?>> builder = ImmutableMap.builder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			String name = (String) params[i];
			if (name.endsWith("?")) {
				name = name.substring(0, name.length() - 1);
				optionalParams.add(name);
			}
			builder.put(name, (Class<?>) params[i + 1]);
		}
		this.params = builder.build();
	}

	public boolean isParamOptional(String name) {
		return optionalParams.contains(name);
	}
}
