/*
 * Types text into a UI element found by zone and element name, choosing between an iOS
 * keyboard-typing path, a native path with retries and a web path. The constructor normalizes the
 * names and fixes the recognition type. sendText then resolves complex elements, which can switch
 * the command to web recognition, and tries the iOS keyboard path, which returns null when it does
 * not apply. Otherwise it dispatches on recognition. Every path reports through the controller's
 * shared status object from getSt(), setting element, found and status before the response map is
 * built, and any throwable becomes an exception response.
 */
package com.torlelin.image.agent;

import com.torlelin.device.IosDeviceController;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ExtendedDevice;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.DeviceController;
import com.torlelin.image.agent.ElementType2;
import com.torlelin.image.ImageObject;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.agent.appiphone.IosAppDevice;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Waiter;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;

/**
 * Handles the sendText command - typing text into a UI element.
 * Supports both NATIVE/COMPLEX and WEB element recognition paths.
 */
class SendTextCommand {

	private String text;
	private String elementName;
	private String zoneName;
	private int index;
	private ElementType2 recognition;
	/**
	 * Set by resolveComplexElement when a complex element has a native value for the device type,
	 * and read by sendTextViaKeyboard, so resolution must run first.
	 */
	boolean useNative;

	/**
	 * True when assertions are disabled for the Controller class. It guards the AssertionError
	 * check in sendTextViaKeyboard.
	 */
	private static final boolean assertionsOff = ! Controller.class.desiredAssertionStatus();

	final Controller controller;

	SendTextCommand(Controller controller, String zone, String element, int index, String encryptedText) {
		this.controller = controller;
		useNative = false;
		this.zoneName = controller.checkEmptyZoneName(zone);
		elementName = controller.modifyElementNameIfNeeded(element);
		this.index = index;
		text = encryptedText;
		// Recognition decides the dispatch in sendText, and resolveComplexElement may still switch
		// it to WEB.
		recognition = controller.checkZoneAndElement(this.zoneName, elementName);
	}

	public Map<String, ?> sendText() {
		try {
			DeviceController device = controller.getUiHandler();
			boolean isIos = DeviceUtils.isIosType(device.getDeviceType());
			controller.reportingLogic.setErrorLine(controller.getSt(), "Send text " + text + " to element " + zoneName + ":" + elementName + "[" + index + "]");
			controller.winActiveWait(controller.getSt());
			controller.getSt().assignScreenshot(controller.getScreen(true));

			// This must run before the iOS check, because it can change recognition, zoneName,
			// elementName and useNative, which sendTextViaKeyboard and the dispatch below read.
			String realElement = resolveComplexElement(elementName, device);

			// A null result means the keyboard path did not apply or chose not to type, so the
			// generic dispatch below takes over.
			if (isIos) {
				Map<String, ?> iosResult = sendTextViaKeyboard(zoneName, elementName, index, Controller.encryptConvert(text), realElement);
				if (iosResult != null) {
					return iosResult;
				}
			}

			if ((recognition == ElementType2.NATIVE) || (recognition == ElementType2.COMPLEX)) {
				return sendNativeWithRetries(realElement, device, isIos);
			} else if (recognition == ElementType2.WEB) {
				return sendTextWeb((AbstractDevice) device);
			} else {
				throw new InternalException(null, "The ElementSendText command is supported only for Native\\Web recognition methods.", "USER_INPUT_ERROR");
			}
		} catch (Throwable e) {
			return controller.buildExceptionResponse(e, "Failed to send text to '" + elementName + "'", 5);
		}
	}

	/**
	 * Makes up to five attempts, searching for the element again on each one. A missing element
	 * fails at once without retrying, while a failed send retries. On Android the last failed send
	 * reports its own message. Other devices that use up every attempt reach the generic failure
	 * response.
	 */
	Map<String, ?> sendNativeWithRetries(String realElement, DeviceController device, boolean isIos) {
		boolean isAndroid = (device.getDeviceType() == DeviceType.ANDROID);
		int retries = 5;
		IdentifiedElement fieldEditor;
		for (int i = 0 ; i < retries ; i++) {
			// find the element
			controller.getSt().setElement(controller.waitForElementInt("NATIVE", realElement, //
					index, controller.opsTimeout.intValue(), controller.getWindow(), ElementType2.NATIVE, 0, controller.getTextColor(), (String) null, CodeLoc.CL0023));
			ViewNode searchElement = controller.getSt().getSearchElement();

			if (controller.getSt().getElement2() != null) {
				// A copy is kept because focusFieldEditor replaces the status element with the
				// UIFieldEditor it finds. Restoring the copy below makes the response refer to the
				// element that was searched for.
				fieldEditor = controller.getSt().getElement2().copy();
				if (!isIos) {
					if (!sendTextToElement(device, searchElement)) {
						if ((isAndroid) && (i == retries - 1)) {
							controller.getSt().setStatus(false);
							controller.getSt().setErrorMessage("Failed to send text to '" + elementName + "'. ");
							return controller.buildResponse(5);
						}
						continue;
					}
				} else {
					if (!typeNativeText(realElement, device, searchElement, fieldEditor)) {
						continue;
					}
				}
				controller.getSt().setElement(fieldEditor);
				controller.getSt().setStatus(true);
				controller.getSt().setFound(true);
				return controller.buildResponse(1 | ReportingLogic.FLAG_STEP_TWO | 4);
			} else {
				controller.getSt().setStatus(false);
				controller.getSt().setFound(false);
				controller.buildElementNotIdentifiedErrorMessage(elementName, zoneName);
				return controller.buildResponse(5);
			}
		}
		return controller.buildResponse(5);
	}

	/**
	 * Returns false only when the node-level SEND_TEXT action reports an error, which asks the
	 * caller to retry. A focusFieldEditor failure surfaces as an exception instead.
	 */
	boolean typeNativeText(String realElement, DeviceController device, ViewNode searchElement, IdentifiedElement fieldEditor) {
		boolean keyboardOpen = false;
		boolean ableToUseAutomator = controller.getSt().isAutomator();
		// Locators starting with "class=" skip focusing, so keyboardOpen stays false and the
		// no-node branch below clicks the element before setting text.
		if ((!ableToUseAutomator) && (!realElement.startsWith("class="))) {
			keyboardOpen = focusFieldEditor(device, fieldEditor);
		}
		if (ableToUseAutomator) {
			device.clickElement(null, -1, controller.getSt().getElement2().getCenter().x, controller.getSt().getElement2().getCenter().y, 1, false, controller.executionConfiguration.getDefaultClickDownTime());
			if (!((ExtendedDevice) device).isScaleSupported(9.0)) {
				Waiter.sleep(100);
			}
			device.sendText(Controller.encryptConvert(text), null, -1, false, 0, 0);
		} else {
			if (searchElement != null) {
				// send text through the found node
				if (device.performAction(searchElement, ElementOperation.SEND_TEXT, Controller.encryptConvert(text)).isError()) {
					// Pauses 500 ms before the caller's next attempt.
					Waiter.sleep(500);
					return false;
				}
			} else {
				if (!keyboardOpen) {
					device.clickElement(null, -1, controller.getSt().getElement2().getCenter().x, controller.getSt().getElement2().getCenter().y, 1, false, controller.executionConfiguration
							.getDefaultClickDownTime());
					Waiter.sleep(250);
				}
				// When either the execution configuration or the project property enables it, the
				// field is first set to a lone space and backspaced. It is then set to the text
				// plus a trailing space, which is backspaced after 250 ms. Otherwise the value is
				// set directly.
				if ((controller.executionConfiguration.isSendTextActionFire())
						|| (ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.IOS_ELEMENTSENDTEXT_ACTION_FIRE))) {
					device.setSearchResult(" ", controller.getSt().getElement2());
					device.sendText("{bksp}", null, -1, false, 0, 0);
					device.setSearchResult(Controller.encryptConvert(text) + " ", controller.getSt().getElement2());
					Waiter.sleep(250);
					device.sendText("{bksp}", null, -1, false, 0, 0);
				} else {
					device.setSearchResult(Controller.encryptConvert(text), controller.getSt().getElement2());
				}
			}
		}
		return true;
	}
	
	/**
	 * This is the non-iOS typing step. It uses the node's SEND_TEXT action when a node was found
	 * and otherwise sets the value on the identified element; false means retry.
	 */
	boolean sendTextToElement(DeviceController device, ViewNode searchElement) {
		if (searchElement != null) {
			// send text through the found node
			if (device.performAction(searchElement, ElementOperation.SEND_TEXT, Controller.encryptConvert(text)).isError()) {
				Waiter.sleep(500);
				return false;
			}
		} else {
			device.setSearchResult(Controller.encryptConvert(text), controller.getSt().getElement2());
		}
		return true;
	}

	/**
	 * Clicks the found element and waits for a UIFieldEditor at index 0. After a miss the status
	 * element is null, so the second click uses the saved copy's center before searching again,
	 * and a second miss throws. Otherwise it always returns true.
	 */
	boolean focusFieldEditor(DeviceController device, IdentifiedElement fieldEditor) {
		device.click(controller.getAppTitle(), controller.currentWindowId, controller.getSt().getElement2().getCenter().x, //
				controller.getSt().getElement2().getCenter().y, 1, false, controller.executionConfiguration.getDefaultClickDownTime());
		controller.getSt().setElement(controller.waitForElementInt("NATIVE", "class=UIFieldEditor", //
				0, controller.opsTimeout.intValue(), controller.getWindow(), ElementType2.NATIVE, 0, controller.getTextColor(), (String) null, CodeLoc.CL0024));
		if (controller.getSt().getElement2() == null) {
			Controller.log.warn("Failed to find UIFieldEditor will go for second try");
			device.click(controller.getAppTitle(), controller.currentWindowId, fieldEditor.getCenter().x, //
					fieldEditor.getCenter().y, 1, false, controller.executionConfiguration.getDefaultClickDownTime());
			controller.getSt().setElement(controller.waitForElementInt("NATIVE", "class=UIFieldEditor", //
					0, controller.opsTimeout.intValue(), controller.getWindow(), ElementType2.NATIVE, 0, controller.getTextColor(), (String) null, CodeLoc.CL0025));
			if (controller.getSt().getElement2() == null) {
				throw new InternalException(null, "UIFieldEditor could not be identified", "ELEMENT_IDENTIFICATION");
			}
		}
		// Clears the exception and message that a failed first search may have left on the status,
		// so a recovered attempt does not report them.
		controller.getSt().setException(null);
		controller.getSt().setErrorMessage(null);
		Waiter.sleep(750);
		return true;
	}

	/**
	 * The prefix is stripped from the elementName field itself, so it stays stripped for the rest
	 * of the command. The value 2 is passed to the search.
	 */
	Map<String, ?> sendTextWeb(AbstractDevice device) {
		int flags = 0;
		if ((elementName != null) && (elementName.toLowerCase().startsWith("nclick:"))) {
			flags = 2;
			elementName = elementName.substring("nclick:".length());
			Controller.log.debug("Will use nclick");
		}
		int retries = 5; 
		// Only a SEND_TEXT error from the web node leads to another pass. Every other outcome,
		// including a missing element, returns at the end of that pass.
		for (int i = 0 ; i < retries ; i++) {
			controller.getSt().setElement(controller.waitForElementInt("WEB", elementName, index, controller.opsTimeout.intValue(), //
					controller.getWindow(), ElementType2.WEB, flags, controller.getTextColor(), (String) null, CodeLoc.CL0082));
			ViewNode searchElement = controller.getSt().getSearchElement();
			if (controller.getSt().getElement2() != null) {
				if (searchElement != null) {
					if (((WebElementNode) searchElement).performOperation(device, ElementOperation.SEND_TEXT, Controller.encryptConvert(text)).isError()) {
						Waiter.sleep(500);
						continue;
					}
					controller.getSt().setFound(true);
					controller.getSt().setStatus(true);
				} else {
					// Without a node, the keys go straight to the underlying element, and found is
					// reported as false while status is true.
					controller.getSt().getElement2().getElement().sendKeys(Controller.encryptConvert(text));
					controller.getSt().setFound(false);
					controller.getSt().setStatus(true);
				}
			} else {
				controller.getSt().setStatus(false);
				controller.getSt().setFound(false);
				controller.buildElementNotIdentifiedErrorMessage(elementName, zoneName);
			}
			return controller.buildResponse(1 | ReportingLogic.FLAG_STEP_TWO | 4);
		}
		return controller.buildResponse(5);
	}

	/**
	 * Only COMPLEX recognition changes anything; otherwise the given name comes back unchanged.
	 * The native value for the device type is preferred. With only a web value, the command
	 * switches to WEB recognition in zone "WEB" with elementName "method=value", so sendText
	 * dispatches to sendTextWeb. A native value that already contains "=" is used as is; otherwise
	 * it is prefixed with its method, for example method "xpath" and value "//a" give "xpath=//a".
	 */
	String resolveComplexElement(String realElement, DeviceController device) {
		if (recognition == ElementType2.COMPLEX) {
			final ImageObject io = controller.getZoneController().getEnabledImage(zoneName, elementName);
			DeviceType deviceType = device.getDeviceType();
			if ((io.hasNativeValue(deviceType)) || (io.hasWebValue())) {
				useNative = io.hasNativeValue(deviceType);
				if ((!useNative) && (io.hasWebValue())) {
					recognition = ElementType2.WEB;
					zoneName = "WEB";
					realElement = io.getWebMethod() + "=" + io.getWebValue();
					elementName = realElement;
				} else {
					if (io.getNativeValueFor(deviceType).contains("=")) {
						realElement = io.getNativeValueFor(deviceType);
					} else {
						realElement = io.getNativeMethodFor(deviceType) + "=" + io.getNativeValueFor(deviceType);
					}
				}
			} else {
				throw new InternalException(null, "No native/web values for element: " + elementName, "USER_INPUT_ERROR");
			}
		}
		return realElement;
	}

	/**
	 * Applies only to native elements, or complex ones resolved to native, whose name starts with
	 * "xpath=" or "//" in any case, on device version 9.0 or later; otherwise it returns null. It
	 * focuses the field, clears any existing value by its length, then types the text, noting each
	 * time whether the field overlaps the keyboard.
	 */
	private Map<String, ?> sendTextViaKeyboard(String zoneName, String elementName, int index, String encryptConvert, String realElement) {
		if (
				(((recognition == ElementType2.NATIVE) || (useNative)) && 
				(elementName != null) && 
				((elementName.toLowerCase().startsWith("xpath=")) || (elementName.toLowerCase().startsWith("//"))) &&
				(controller.deviceInfo.getVersionNumber() >= 9.0))) {
			AbstractDevice device = (AbstractDevice) controller.getUiHandler();
			String value;
			boolean overMove;
			int typeDiff = 0;
			boolean shouldType = true;
			boolean useDelete = false;
			IdentifiedElement fieldEditor = controller.waitForElementInt("NATIVE", realElement, index, controller.opsTimeout, //
					controller.getWindow(), ElementType2.NATIVE, 0, controller.getTextColor(), (String) null, CodeLoc.CL0026);
			controller.getSt().setElement(fieldEditor);
			// When the keyboard is closed, the field is tapped to open it. The cache is dropped so
			// the second search sees the layout after the tap.
			if (!((AbstractDevice) controller.getUiHandler()).isKeyboardOpen()) {
				controller.getUiHandler().clickElement(null, -1, fieldEditor.getCenter().x, fieldEditor.getCenter().y, 1, false, controller.getDefaultClickDownTime());
				// drop the cached dump so the element is searched again
				controller.mAppiumCache.invalidate();
				fieldEditor = controller.waitForElementInt("NATIVE", realElement, index, //
						controller.opsTimeout, controller.getWindow(), ElementType2.NATIVE, 0, controller.getTextColor(), (String) null, CodeLoc.CL0026);
			}
			// overMove marks a field whose rectangle intersects the keyboard's. It is passed to
			// the toggle tap and to each typing call, and once set it is never cleared.
			overMove = false;
			IdentifiedElement keyboard = ((IosDeviceController) device).findKeyboard(controller.lastDumpKeyboard);
			if ((fieldEditor != null) && (keyboard != null)) {
				Rectangle r = fieldEditor.asRectangle();
				if (r.intersects(keyboard.asRectangle())) {
					overMove = true;
				}
			}
			// Because && binds tighter than ||, this block runs when the device is not in
			// automator mode, or when the text is empty in any mode.
			if ((!controller.getSt().isAutomator()) || (encryptConvert != null) && (encryptConvert.isEmpty())) {
				if (fieldEditor == null) {
					controller.getSt().setStatus(false);
					controller.getSt().setFound(false);
					controller.buildElementNotIdentifiedErrorMessage(elementName, zoneName);
					return controller.buildResponse(5);
				}
				// On version 10.0 or later, empty text is handled by a single toggle tap on the
				// field and reported as success without typing.
				if ((encryptConvert != null) && ((encryptConvert.isEmpty())) && (10.0 <= device.getDeviceInfo().getVersionNumber())) {
					controller.getSt().addSight(fieldEditor.getCenter().x, fieldEditor.getCenter().y, device);
					((IosAppDevice) device).tapWithToggle(controller.getSt().getSightPoint(), overMove, controller.executionConfiguration
							.getDefaultClickDownTime());
					controller.getSt().setStatus(true);
					controller.getSt().setFound(true);
					return controller.buildResponse(1 | ReportingLogic.FLAG_STEP_TWO | 4);

				}
				// The existing value is read from "value", falling back to "text". Its length, for
				// example 3 for "abc", becomes typeDiff and is passed with an empty string in mode
				// 2. The same typeDiff is passed again in the final typing call.
				if (controller.getSt().getSearchElement() != null) {
					controller.getSt().addSight(fieldEditor.getCenter().x, fieldEditor.getCenter().y, device);
					value = controller.getSt().getSearchElement().getPropertyValue("value");
					if (value == null) {
						value = controller.getSt().getSearchElement().getPropertyValue("text");
					}
					useDelete = value != null;
					if (useDelete) {
						typeDiff = (value != null ? value.length() : 0);
						((IosAppDevice) device).typeRepeated(typeDiff, "", controller.executionConfiguration.getDefaultClickDownTime(), controller.getSt().getSightPoint(), //
								2, overMove);
					}
				}
				// If nothing was read from the node itself and a keyboard dump exists, the node's
				// first child is tried, using the center of its bounds as the sight point. For
				// example, bounds at (10, 20) of size 100x40 give (60, 40).
				if ((!useDelete) && (controller.lastDumpKeyboard != null)) {
					ViewNode element = controller.getSt().getSearchElement();
					element = (element != null) ? element.getFirstChild() : null;
					if (null != element) {
						value = element.getPropertyValue("value");
						if (value == null) {
							value = controller.getSt().getSearchElement().getPropertyValue("text");
						}
						Rectangle bounds = element.getBounds();
						Point sight = new Point(bounds.x + (bounds.width / 2), //
								bounds.y + (bounds.height / 2));
						
						controller.getSt().addSight(sight.x, sight.y, device);
						if (value != null) {
							typeDiff = value.length();
							((IosAppDevice) device).typeRepeated(typeDiff, "", controller.executionConfiguration.getDefaultClickDownTime(), //
									controller.getSt().getSightPoint(), 2, overMove);
						} else {
							// With no value here, typing is skipped and the method returns null,
							// so sendText falls back to the regular native path.
							shouldType = false;
						}
					}
				}
			}
			if (shouldType) {
				// The field is searched again and the keyboard overlap checked again after the
				// earlier taps.
				fieldEditor = controller.waitForElementInt("NATIVE", realElement, index, controller.opsTimeout, //
						controller.getWindow(), ElementType2.NATIVE, 0, controller.getTextColor(), (String) null, CodeLoc.CL0027);
				keyboard = ((IosDeviceController) device).findKeyboard(controller.lastDumpKeyboard);
				if ((fieldEditor != null) && (keyboard != null)) {
					Rectangle r = fieldEditor.asRectangle();
					if (r.intersects(keyboard.asRectangle())) {
						overMove = true;
					}
				}
				controller.getSt().setElement(fieldEditor);
				// This null check runs only when assertions are enabled for the Controller class.
				if (!assertionsOff && (fieldEditor == null)) {
					throw new AssertionError();
				}
				// The typing call after the sight is set uses mode 1 with the text and the
				// typeDiff from the clearing step. typeDiff stays 0 when nothing was cleared.
				controller.getSt().addSight(fieldEditor.getCenter().x, fieldEditor.getCenter().y, device);
				((IosAppDevice) device).typeRepeated(typeDiff, encryptConvert, controller.executionConfiguration.getDefaultClickDownTime(), //
						controller.getSt().getSightPoint(), 1, overMove);
				controller.getSt().setStatus(true);
				controller.getSt().setFound(true);
				return controller.buildResponse(1 | ReportingLogic.FLAG_STEP_TWO | 4);
			}
		}
		return null;
	}
}
