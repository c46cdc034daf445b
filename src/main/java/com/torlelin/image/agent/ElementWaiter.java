/*
 * Waits for a UI element on the device by retrying one identification strategy, chosen by
 * identifyMethod, until an element is found or the timeout in milliseconds runs out.
 * waitForElement first calls prepareWait, which may double the timeout, sets screenFlag and
 * hybridWebFlag, attaches a screenshot to the CommandStatus and corrects the element name. It then
 * loops: identify, and either reportFound and stop, or sleep and retry. The fields are mutable
 * state shared by every attempt, because several identify methods overwrite searchArea and
 * elementName. Failures other than stop and XPath-listener exceptions are recorded on the
 * CommandStatus by handleException.
 */
package com.torlelin.image.agent;

import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.ImageIdentifier;
import com.torlelin.image.DeviceController;
import com.torlelin.image.agent.ElementType2;
import com.torlelin.image.SearchRegion;
import com.torlelin.image.SearchState;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.ImageObject;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.controller.StopException;
import com.torlelin.image.agent.controller.XPathListenerException;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.agent.wp.HybridElementLocator;
import com.torlelin.image.ocr.OcrFragment;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.xpath.CorrectorFactory;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.imagecache.ImageAnnotator;
import com.torlelin.utils.LogLevel;
import com.torlelin.utils.Waiter;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * Holds the parameters of one wait. A second waitForElement call on the same instance would double
 * an emulator's timeout again and correct an already corrected name.
 */
class ElementWaiter {
	
	final Controller controller;
	
	private String zoneName;
	private String elementName;
	private int index;
	/**
	 * Milliseconds, since it is compared with differences of System.currentTimeMillis().
	 */
	private int timeout;
	private Rectangle searchArea;
	private ElementType2 identifyMethod;
	private boolean ignoreCase;
	private String trainingData;
	private boolean kvpEnabled;
	private boolean absoluteCoords;
	private Rectangle excludeArea;
	private boolean includeHidden;
	private CommandStatus result;
	private CodeLoc dumpSource;
	
	/**
	 * Passed to controller.getScreen. It is true for WEB and NATIVE, and for COMPLEX or ELEMENT
	 * images that are neither web- nor native-enabled.
	 */
	private boolean screenFlag;
	/**
	 * Set only for ELEMENT, when the first image is web-enabled but not images-enabled. It is read
	 * only on WP8 devices in identifyElement.
	 */
	private boolean hybridWebFlag;

	ElementWaiter(Controller controller, String zoneName, String elementName, int index, int timeout,
			Rectangle searchArea, ElementType2 identifyMethod, boolean ignoreCase, String trainingData,
			boolean kvpEnabled, boolean absoluteCoords, Rectangle excludeArea, boolean includeHidden,
			CommandStatus result, CodeLoc dumpSource) {
		
		this.controller = controller;
		
		// Defaults that updateVisibilityFlags may overwrite during prepareWait.
		screenFlag = false;
		hybridWebFlag = false;
		
		this.zoneName = zoneName;
		this.elementName = elementName;
		this.index = index;
		this.timeout = timeout;
		this.searchArea = searchArea;
		this.identifyMethod = identifyMethod;
		this.ignoreCase = ignoreCase;
		this.trainingData = trainingData;
		this.kvpEnabled = kvpEnabled;
		this.absoluteCoords = absoluteCoords;
		this.excludeArea = excludeArea;
		this.includeHidden = includeHidden;
		this.result = result;
		this.dumpSource = dumpSource;
	}
	
	/**
	 * Returns the found element, or null once the timeout passes. The timeout is checked after
	 * each attempt, so at least one attempt runs even with a timeout of 0.
	 */
	public IdentifiedElement waitForElement() {
		
		controller.loginfo("waitForElementInt: z=" + zoneName + ", e=" + elementName + ", i=" + index + ", t=" + timeout + ", " + identifyMethod);
		
		DeviceController deviceController = controller.getUiHandler();
		prepareWait(deviceController);
		
		IdentifiedElement foundElement = null;
		
		long timeStart = System.currentTimeMillis();
		try {
			while (true) {
				
				// Runs before every attempt. A StopException raised here passes unchanged through
				// the first catch below.
				controller.checkStop();
				long attemptStart = System.currentTimeMillis();
				
				foundElement = identify(deviceController, timeStart);
				if (foundElement != null) {
					reportFound(deviceController, foundElement, timeStart);
					break;
				}
				
				// Elapsed time is counted from timeStart, taken after prepareWait. The test is
				// strict: with a timeout of 5000, an attempt ending at exactly 5000 ms still gets
				// another sleep and attempt.
				if (System.currentTimeMillis() - timeStart > timeout) {
					break;
				}
				
				sleepBetweenAttempts(attemptStart);
			}
			
		} catch (StopException | XPathListenerException e) {
			// Rethrown so these two exceptions are not turned into error messages by
			// handleException.
			throw e;
		} catch (Exception e) {
			// Any other failure ends the wait; the error is written onto result instead of being
			// thrown.
			handleException(e);
		}
		
		Controller.log.debug("(" + (System.currentTimeMillis() - timeStart) + ") end wait");
		return foundElement;
	}

	/**
	 * Order matters: the flags must be set before getScreen(screenFlag) takes the screenshot. They
	 * are computed from the name before correctElementName changes it.
	 */
	private void prepareWait(DeviceController deviceController) {
		
		Controller.controllerUI.reportEvent("Test_Executor", "Waiting for element: " + elementName, LogLevel.Debug);
		
		if (deviceController.isEmulator()) {
			// For example, a 10000 ms timeout becomes 20000 ms on an emulator.
			timeout *= 2;
		}
		
		updateVisibilityFlags();
		result.assignScreenshot(controller.getScreen(screenFlag));
		
		correctElementName(deviceController);
	}

	private IdentifiedElement identify(DeviceController deviceController, long timeStart) {
		
		IdentifiedElement foundElement;
		switch (identifyMethod) {
		case COMPLEX: foundElement = identifyComplex(deviceController, timeStart); break;
		case OCR: foundElement = identifyOcr(deviceController); break;
		case WEB: foundElement = identifyWeb(deviceController); break;
		// COMPOSE always uses the unflagged screen, getScreen(false), whatever screenFlag holds.
		case COMPOSE: foundElement = toElement(controller.getZoneController().findNext(zoneName, elementName, index, ignoreCase, searchArea, null, controller.getScreen(false).getImage()), controller.getScreen(false)); break;
		case ELEMENT: foundElement = identifyElement(deviceController); break;
		case NATIVE: foundElement = identifyNative(deviceController); break;
		default: throw new InternalException(null, "Unknown identification method " + identifyMethod, "USER_INPUT_ERROR");
		}
		
		return foundElement;
	}
	
	private IdentifiedElement identifyComplex(DeviceController deviceController, long timeStart) {
		
		IdentifiedElement res = null;
		
		Controller.log.debug("(" + (System.currentTimeMillis() - timeStart) + ") start identify");
		ImageIdentifier identifier = new ImageIdentifier();
		Screen screen = controller.getScreen(screenFlag);
		SearchState identification = identifier.identify(controller.getZoneController(), deviceController, zoneName, elementName, screen == null ? null : screen.getImage(), searchArea, index,
				false, timeout, true, controller.getWindow().equals(searchArea), controller.executionConfiguration.getLanguage(),
				absoluteCoords, excludeArea, controller.project,
				controller.executionConfiguration.getOcrConfig(), controller);
		if ((deviceController.getDeviceType() == DeviceType.WP8) && (identification.imageFound)) {
			res = toElement(identification.imageResult, screen);
		}
		Controller.log.debug("(" + (System.currentTimeMillis() - timeStart) + ") end identify");
		// Throwable is caught here, including the not-found InternalException thrown below. A miss
		// therefore only logs a warning and returns null, so the loop retries.
		try {
			identification.screen = screen;
			// The search area's origin is stored on the SearchState before getResult is read.
			identification.xOffset = searchArea.x;
			identification.yOffset = searchArea.y;
			res = toElement(identification.getResult(), screen);
			if (res == null) {
				throw new InternalException(null, "Element " + elementName + " was not found", "ELEMENT_IDENTIFICATION");
			}
		} catch (Throwable t) {
			controller.logwarn("waitForElementInt", t);
		}

		return res;
	}
	
	private IdentifiedElement identifyWeb(DeviceController deviceController) {
		
		IdentifiedElement res = null;
		
		try {
			// The adjusted area is kept in the field, so every later attempt starts from it.
			searchArea = controller.fixWindowByLegacyMode(searchArea);
			
			String objectType = "text";
			// The modified name is written back to the field, so each attempt applies the change
			// to the already modified name.
			elementName = controller.modifyElementNameIfNeeded(elementName);
			String objectValue = elementName;
			// The name splits at its first '='. For example, "id=login" gives type "id" and value
			// "login", and "a=b=c" gives "a" and "b=c". A name with no '=' keeps type "text" and
			// the whole name as value.
			int indexOfDelim = elementName.indexOf('=');
			if (indexOfDelim >= 0) {
				objectType = elementName.substring(0, indexOfDelim);
				objectValue = elementName.substring(indexOfDelim + 1);
			}
			
			// The on-device path receives the full name, while the XPath path receives only the
			// value.
			if (controller.isOnDeviceIdentification(objectType, objectValue)) {
				res = controller.getObjPositionByKVP(zoneName, elementName, index, searchArea,
						kvpEnabled, absoluteCoords, deviceController, objectType, objectValue, dumpSource);
			} else {
				res = controller.getIdleObjPositionByXpath(objectValue, zoneName, index, searchArea, absoluteCoords,
						excludeArea, includeHidden, dumpSource);
			}
			
		} catch (NoWebInspectorDetected | XPathListenerException e) {
			// NoWebInspectorDetected then ends the whole wait through handleException, which
			// stores its message and the exception.
			throw e;
		} catch (Throwable t) {
			// Other failures only log a warning and yield null, so the loop tries again.
			controller.logwarn("waitForElementInt ", t);
		}
		
		return res;
	}

	private IdentifiedElement identifyNative(DeviceController deviceController) {
		
		IdentifiedElement res = null;
		
		long timeStart = System.currentTimeMillis();
		searchArea = controller.fixWindowByLegacyMode(searchArea);
		
		String realElementName = elementName;
		// Prefixes are matched case-insensitively, so "XPath=//a" queries "//a".
		if ((realElementName != null) && (realElementName.toLowerCase().startsWith("xpath="))) {
			realElementName = realElementName.substring("xpath=".length());
			res = controller.getIdleObjPositionByXpath(realElementName, zoneName, index, searchArea,
					absoluteCoords, excludeArea, includeHidden, dumpSource);
			
		} else if ((realElementName != null) && (realElementName.toLowerCase().startsWith("nixpath="))) {
			realElementName = realElementName.substring("nixpath=".length());

			ViewNode rootElement = controller.checkMobileListeners(searchArea, zoneName, dumpSource, realElementName);
			// A full dump that includes Safari web views is taken when the listeners return no
			// root or a root that is not an automator.
			if ((rootElement == null) || (!rootElement.isAutomator())) {
				DumpOptions options = DumpOptions.builder()
						.fullDump(true)
						.property("safari.webview.include", "true")
						.build();
				rootElement = controller.getDump(includeHidden, options);
			}
			
			res = ElementLocator.getInstance().findElementByIndex(index, searchArea, absoluteCoords, excludeArea,
					realElementName, rootElement);
			
		} else {
			// Each native lookup waits up to 1 s inside findWebElement. With a timeout of 0 it
			// does not wait at all, matching the single attempt the loop makes then.
			long waitTime = 1000L;
			if (timeout == 0) {
				waitTime = 0L;
			}
			try {
				deviceController.findWebElement(null, realElementName, index, waitTime, searchArea, absoluteCoords, excludeArea);
				res = deviceController.getLastResult();
			} catch (ElementNotFoundException e) {
				// Only this branch handles ElementNotFoundException: it records the message and
				// leaves res null, so the loop retries.
				result.setErrorMessage("Native Element " + realElementName + " was not found");
			}
		}
		
		// Called even when res is null.
		controller.assertElementDimension(res);

		Controller.log.debug("Native analyze time: " + (System.currentTimeMillis() - timeStart));
		if (res == null) {
			controller.loginfo("Native Element " + realElementName + " was not found");
		}
		
		return res;
	}
	
	private IdentifiedElement identifyOcr(DeviceController deviceController) {
		IdentifiedElement foundElement = null;
		// Passing trainingData != null switches on training only when training data was given.
		OcrFragment[] ocrFragments = OcrHelper.getInstance().findText(controller.modifyElementNameIfNeeded(elementName),
				controller.getScreenInFullQuality().getImage(), searchArea, controller.executionConfiguration.getOcrConfig(),
				controller.getOcrZoom(), controller.isOcrProcessAll(), trainingData != null,
				controller.getOcrTrainingPath(), trainingData, controller.getSensitivity(),
				controller.executionConfiguration.getLanguage(), absoluteCoords, excludeArea,
				controller.executionConfiguration.getOcrOptions());

		// index selects the n-th OCR fragment. With two fragments, index 1 picks the second and
		// index 2 gives null for this attempt.
		if (index < ocrFragments.length) {
			
			// With absolute coordinates no offset is applied. Otherwise the search area's origin
			// is passed, for example (100, 200) for an area starting there.
			int x = absoluteCoords ? 0 : searchArea.x;
			int y = absoluteCoords ? 0 : searchArea.y;
			
			foundElement = ocrFragments[index].toElement(controller.getScreenInFullQuality(), x, y);

			if ((deviceController.getDeviceType() == DeviceType.WP8) && (foundElement != null)) {
				// The cast relies on a WP8 device controller being a WindowsPhoneDevice. The
				// hybrid web element near the text's center is attached when one is found.
				WindowsPhoneDevice wpDeviceController = (WindowsPhoneDevice) deviceController;
				UiNode dump = wpDeviceController.getFrame2(false);
				HybridWebElement hElm = new HybridElementLocator(wpDeviceController, foundElement.getCenter(), null, false).findHybridElement(wpDeviceController.toElementList(dump));
				if (hElm != null) {
					foundElement.setHybridElement(hElm);
				}
			}
		}
		return foundElement;
	}
	
	private IdentifiedElement identifyElement(DeviceController deviceController) {
		IdentifiedElement res = toElement(controller.getZoneController().find(elementName, zoneName, index, searchArea, controller.getScreen(screenFlag).getImage()), controller.getScreen(screenFlag));
		// The hybrid lookup runs only for WP8 images that are web-enabled and not images-enabled.
		if ((deviceController.getDeviceType() == DeviceType.WP8) && (hybridWebFlag) && (res != null)) {
			WindowsPhoneDevice wpDeviceController = (WindowsPhoneDevice) deviceController;
			UiNode dump = wpDeviceController.getFrame2(false);
			HybridWebElement hElm = new HybridElementLocator(wpDeviceController, res.getCenter(), null, false).findHybridElement(wpDeviceController.toElementList(dump));
			if (hElm != null) {
				res.setHybridElement(hElm);
			}
		}
		return res;
	}

	private void handleException(Exception e) {
		// A disconnected device ends the wait with an exception instead of an error message.
		if (!controller.verifyDeviceConnected(controller.getAppTitle())) {
			throw new InternalException(e, "The device is offline", "DEVICE_INTERACTION");
		}
		
		Controller.log.error("Failed to wait for element", e);
		// The checks run in this order. A cause of XPathExpressionException gives "Invalid XPath
		// expression", while IllegalStateException("busy") gives "IllegalStateException: busy".
		// The exception itself is stored only for NoWebInspectorDetected and for failures with no
		// message.
		if ((e.getCause() != null) && ((e.getCause() instanceof XPathExpressionException))) {
			result.setErrorMessage("Invalid XPath expression");
		} else if (e instanceof NoWebInspectorDetected) {
			result.setErrorMessage(e.getMessage());
			result.setException(e);
		} else if (e.getMessage() != null) {
			result.setErrorMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
		} else {
			result.setErrorMessage("Unexpected error in waiting for element: " + e.getClass().getSimpleName());
			result.setException(e);
		}
	}

	private void sleepBetweenAttempts(long attemptStart) {
		long sleepTime;
		// elapsed covers the whole last attempt, including identify. For example, 40 ms sleeps
		// 100, 350 sleeps 350, and 2500 sleeps 1000.
		long elapsed = System.currentTimeMillis() - attemptStart;
		
		// sleep as long as the last attempt took, kept between 100 ms and 1 s
		if (elapsed < 100L) {
			sleepTime = 100L;
			
		} else if (elapsed > 1000L) {
			sleepTime = 1000L;
			
		} else {
			sleepTime = elapsed;
		}
		
		Waiter.sleep(sleepTime);
	}
	
	private void reportFound(DeviceController deviceController, IdentifiedElement foundElement, long timeStart) {
		Controller.log.debug("Element identified: " + foundElement.toString());
		Controller.controllerUI.reportEvent("Test_Executor", "Element found, (" + foundElement.getClickPoint().x
				+ "," + foundElement.getClickPoint().y + "). Total search time is "
				+ ((int) ((System.currentTimeMillis() - timeStart) / 1000L)) + " sec.", LogLevel.Debug);
		// The rectangle is shown on the device and sent to the agent only when a top-left corner
		// is known.
		if (foundElement.getTopLeft() != null) {
			Rectangle area = new Rectangle(foundElement.getTopLeft().x, foundElement.getTopLeft().y, foundElement.getWidth(), foundElement.getHeight());
			deviceController.displayTmpRectangle(area);
			ImageAnnotator.sendRectangleToAgent(Color.RED, area);
		}
	}

	private void correctElementName(DeviceController deviceController) {
		LanguageProperties languageProperties = new LanguageProperties();
		languageProperties.properties = controller.languageProperties;
		// The last argument, !includeHidden, is true when hidden elements are excluded from the
		// search.
		elementName = CorrectorFactory.create(deviceController.getDeviceType(), languageProperties).correct(zoneName, elementName, !includeHidden);
	}

	/** The element at a region that a search found on the screen; null when nothing was found. */
	private static IdentifiedElement toElement(SearchRegion region, Screen screen) {
		if (region == null || region.location == null) {
			return null;
		}
		return new IdentifiedElement(screen, new Rectangle(region.location.x, region.location.y, region.width, region.height));
	}

	/**
	 * Only these cases change the flags, so OCR and COMPOSE keep both false. ELEMENT looks only at
	 * the first image returned for the zone and name.
	 */
	private void updateVisibilityFlags() {
		ImageObject object;
		List<ImageObject> listObjects;
		switch (identifyMethod) {
		case COMPLEX: 
			object = controller.getZoneController().getEnabledImage(zoneName, elementName);
			if (object != null) {
				screenFlag = !object.isWebEnabled() && !object.isNativeEnabled();
			}
			break;
		case WEB: screenFlag = true; break;
		case ELEMENT: 
			listObjects = controller.getZoneController().getImages(zoneName, elementName);
			if (listObjects.size() > 0) {
				screenFlag = !((ImageObject) listObjects.get(0)).isWebEnabled() && !((ImageObject) listObjects.get(0)).isNativeEnabled();
				hybridWebFlag = ((ImageObject) listObjects.get(0)).isWebEnabled() && !((ImageObject) listObjects.get(0)).isImagesEnabled();
			}
			break;
		case NATIVE: screenFlag = true; break;
		default: // do nothing
		}
	}

}
