/*
 * Runs JavaScript inside a device web view to act on one page element, and implements Selenium's
 * WebElement on top of that channel. An instance keeps a locator method, a locator value, an index
 * and the web view element. Its actions call initScript, which builds a header, a locator script,
 * platform glue, an operation script and a footer, then send the text through
 * device.getElementText and read the reply with JSResult. Location and size are worked out lazily
 * from a position reply and cached. Static helpers build whole-page web dumps, reading the first
 * chunk directly and filling stubbed chunks from a shared background pool before returning.
 */
package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.appiphone.WebDumpWorker;
import com.torlelin.image.agent.appiphone.uinative.NativeWebElement;
import com.torlelin.image.tree.UiNode;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.Callback;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.ResultBuffer;
import imagestudio.model.AppSettings;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * The locator triple picks the target element: method selects the locator script in initScript,
 * while value and index reach that script as the JavaScript variables value and index.
 */
public class HybridWebElement implements WebElement {

    static Logger log = LoggerFactory.getLogger(HybridWebElement.class);
    private AbstractDevice device;
    private String method;
    private String value;
    private int index;
    /**
     * The native web view that every script is sent to; its location and size anchor the screen
     * coordinates computed in initLocation.
     */
    private WebElement webViewElement = null;
    /**
     * Set only by initLocation; once true, getLocation and getSize return the cached point and
     * size without another script round trip.
     */
    private boolean locationInit = false;
    /**
     * Holds raw coordinates from the coordinate constructor, which click forwards as coordX and
     * coordY, or screen pixels once initLocation has run.
     */
    private Point point;
    private Dimension size;
    /**
     * Starts true, is reset by each position lookup and then set from the reply's first field or
     * by a corrective scrollBy; isDisplayed and scrollToVisible report it.
     */
    private boolean scroll = true;
    /**
     * When true, getElementPositionProps skips both the scroll-back correction and the visibility
     * check.
     */
    private boolean ignoreElementLocation = false;
    /**
     * Pixels scrolled back by getElementPositionProps; initLocation subtracts it from scrollTop
     * when adjusting iOS positions.
     */
    int scrollVal;
    private static final String OS_ANDROID = "android";
    private static final String OS_IOS = "ios";
    private static final String OS_WINDOWS_PHONE = "wp8";
    private static final String OS_BB = "bb";
    /**
     * Property name that marks a dump chunk still to be fetched; completeMissingWebEntries
     * searches for it in quoted form followed by a colon.
     */
    private static final String stubProperty = "__s4un__";
    private static final String somethingLeftProperty = "some_t_H_i_N_g_L_e_f_t__";
    /**
     * Settings key whose comma-separated value initScripts turns into auxWebPropsJs.
     */
    private static final String AUX_WEB_PROPS_NAME = "additional.web.identifiers";
    /**
     * JavaScript array literal injected into dump scripts as experiMoreAttrs; it stays an empty
     * array unless initScripts finds at least one non-blank entry.
     */
    private static String auxWebPropsJs = "[]";
    /**
     * Cached thread pool shared by all instances for fetching missing dump chunks;
     * fetchMissingWebChunk creates it under the class lock on first use.
     */
    private static ExecutorService missingWebChunksFetchers = null;
    public boolean isAutoScroll() {
        return autoScroll;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    /**
     * Sent as the params value of the getPosition script that initLocation runs, as "true" or
     * "false".
     */
    private boolean autoScroll=true;
    /**
     * Picks Chrome-style wrapping in initScript; when false on Android, scripts are wrapped in a
     * javascript: function expression instead.
     */
    private boolean chrome = false;

    /**
     * Element found through a locator; its location is not computed here but on the first
     * getLocation, getSize or getRect call.
     */
    public HybridWebElement(AbstractDevice device, String method,
                            String value, int index, WebElement webViewElement, boolean ignoreElementLocation) {
        this.device = device;
        this.method = method;
        this.value = value;
        this.index = index;
        this.webViewElement = webViewElement;
        this.ignoreElementLocation = ignoreElementLocation;
    }

    /**
     * Coordinate-based element: value is empty and index zero, and the point is set up front so
     * click can send x and y. locationInit stays false, so a later getLocation still runs
     * initLocation and replaces this point.
     */
    public HybridWebElement(AbstractDevice device, String method,
                            WebElement webViewElement, int x, int y, boolean ignoreElementLocation) {
        this.device = device;
        this.method = method;
        this.value = "";
        this.index = 0;
        this.webViewElement = webViewElement;
        this.ignoreElementLocation = ignoreElementLocation;
        point = new Point(x, y);
    }

    @Override
    public void clear() {
    }

    @Override
    public void click() {
        int x = 0;
        int y = 0;

        // Coordinates default to zero when no point is known, which is the case for locator-built
        // elements before any location lookup.
        if (point != null) {
            x = ((point.getX()));
            y = ((point.getY()));
        }
        StringBuffer scriptForClick = initScript(this.device, "*", method, "clickEvent", value, index, null, x, y, chrome);


        // getElementText gets 10000 as its limit; the extracted reply is only logged and is not
        // checked here.
        String strElm = device.getElementText(webViewElement, 0, scriptForClick.toString(), 10000);
        String res = JSResult.extractResult(strElm);
        log.debug(res);

    }

    @Override
    public WebElement findElement(By by) {
        return null;
    }

    @Override
    public List<WebElement> findElements(By by) {
        return null;
    }


    /**
     * Runs getPositions once, then rebuilds point and size through initLocation for each returned
     * rectangle and returns this element at the targetIndex-th rectangle that satisfies
     * isSatisfyRecCondis, counting from zero. It returns null when fewer match. As a side effect,
     * point, size and locationInit keep the last rectangle tried.
     */
    public HybridWebElement getLocations(Rectangle rect, boolean exactMatch, int targetIndex) {
        StringBuffer scriptForClick = initScript(this.device, "*", method, "getPositions", value, index, "true", chrome);


        String strElm = device.getElementText(webViewElement, 0, scriptForClick.toString(), 10000);
        String res = JSResult.extractResult(strElm);

        WebElemetsPoss webEmelents = new WebElemetsPoss(res);

        // Starts at -1 so that the first match becomes index 0; with targetIndex 1, the method
        // returns on the second matching rectangle.
        int matchIndex = -1;
        // Split on semicolons, this prefix gives an empty field 0, screen width at 1 and screen
        // height at 2, so initLocation reads the screen width as the page width and the
        // rectangle's own fields from index 3 onwards.
        String prefixValues = ";" + webEmelents.screenWidth + ";" + webEmelents.screenHeight + ";";

        for (ClientRectPoss componentPos : webEmelents.allElements) {
            initLocation(false, prefixValues + componentPos.toString());

            // Compares the point and size that initLocation has just computed for this rectangle
            // against the requested one.
            if (Controller.isSatisfyRecCondis(rect, new Rectangle(point.getX(), point.getY(), size.width, size.height), exactMatch)) {
                matchIndex++;
                if (targetIndex == matchIndex) {
                    return this;
                }
            }
        }
        return null;
    }

    /**
     * The script whose result is the page's document.readyState ("loading", "interactive" or
     * "complete").
     */
    public static String getReadyState() {
        return "document.readyState";
    }

    public static WebDump createWebDump(AbstractDevice device, String selector, boolean chrome) {
        WebDump wd;
        // iOS controllers get their dump from WebDumpWorker by selector; every other device
        // resolves a web view and runs the dump script.
        if (device instanceof IosDeviceController) {
            wd = WebDumpWorker.fetchDumpBySelector((IosDeviceController) device, selector);
        } else {
            WebElement webView;
            // A selector such as "2" or "-1" is treated as a web view index and anything else as a
            // name; a digit string too long for an int makes parseInt throw NumberFormatException.
            if (selector != null && selector.matches("-?\\d+")) {
                webView = device.findWebView(null, Integer.parseInt(selector), null);
            } else {
                webView = device.findWebView(selector, 0, null);
            }

            wd = handleRunScriptForDump(device, webView, chrome, NoOpProgressMonitor.getInstance());
        }
        return wd;
    }

    public static WebDump createWebDump(AbstractDevice device, WebElement webView, boolean chrome, Callback callback) {
        WebDump wd;
        // A Chrome session on iOS takes the script path rather than WebDumpWorker.
        if (!chrome && device instanceof IosDeviceController) {
            IosDeviceController iosDevice = (IosDeviceController) device;
            wd = WebDumpWorker.buildWebDump(iosDevice, null, webView, callback);
        } else {
            wd = handleRunScriptForDump(device, webView, chrome, callback);
        }
        return wd;
    }

    /**
     * The web dump of the web view that the selector names (a selector of digits, optionally with
     * a minus sign, is the web view's index), loaded by a WebDumpLoader.
     */
    public static com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader createWebDump(Device device, String selector) {
        WebElement webView;
        if (selector != null && selector.matches("-?\\d+")) {
            webView = device.findWebView(null, Integer.parseInt(selector), null);
        } else {
            webView = device.findWebView(selector, 0, null);
        }
        return createWebDump(device, webView, NoOpProgressMonitor.getInstance());
    }

    /** The web dump of the web view, loaded by a WebDumpLoader that reports to progressReporter. */
    public static com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader createWebDump(Device device, WebElement webView,
            com.torlelin.utils.ProgressReporter progressReporter) {
        // The cast throws ClassCastException for a Device that is not an AbstractDevice.
        return new com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader((AbstractDevice) device, webView, null, progressReporter);
    }

    /**
     * Dumps the index-th Android WebView found by class, but takes its screen box from the UI node
     * rather than from the web view. X and width are scaled by the pixel ratio and Y and height by
     * the default scale: bounds x 10 with pixel ratio 2.0 gives 20.
     */
    public static WebDump fromSearchElement(AbstractDevice device, UiNode searchElement, int index, boolean chrome) {
        WebDump wd;
        String dump = fetchWebDump(device, "class=android.webkit.WebView", index, chrome, null);
        int location_x = (int) (searchElement.getBounds().x * device.getPixelRatio());
        int location_y = (int) (searchElement.getBounds().y * device.getDefaultScale());
        int size_w = (int) (searchElement.getBounds().width * device.getPixelRatio());
        int size_h = (int) (searchElement.getBounds().height * device.getDefaultScale());
        // A scale is passed only on Android 2.4 and below, looked up by the same WebView index.
        if (isScaleNeeded(device)) {
            wd = new WebDump(dump, location_x, location_y, size_w, size_h, device.getDeviceType(), null, getScale(index, device));
        } else {
            wd = new WebDump(dump, location_x, location_y, size_w, size_h, device.getDeviceType(), null);
        }
        return wd;
    }

    /**
     * Returns null when the dump text is null or empty, or when the web view or its location is
     * missing; otherwise it wraps the text with the web view's box scaled to screen pixels.
     */
    private static WebDump handleRunScriptForDump(AbstractDevice device, WebElement webViewEl, boolean chrome, Callback callback) {
        String description = fetchWebDump(device, webViewEl, chrome, null, callback);
        WebDump ret = null;
        if (description != null && !description.isEmpty() && webViewEl != null && webViewEl.getLocation() != null) {
            int location_x = (int) (webViewEl.getLocation().x * device.getPixelRatio());
            int location_y = (int) (webViewEl.getLocation().y * device.getDefaultScale());
            int size_w = (int) (webViewEl.getSize().width * device.getPixelRatio());
            int size_h = (int) (webViewEl.getSize().height * device.getDefaultScale());
            if (isScaleNeeded(device)) {
                ret = new WebDump(description, location_x, location_y, size_w, size_h, device.getDeviceType(), webViewEl, getScale(webViewEl));
            } else {
                ret = new WebDump(description, location_x, location_y, size_w, size_h, device.getDeviceType(), webViewEl);
            }
        }

        return ret;
    }

    /**
     * The two fetchWebDump forms differ only in how they name the web view (element plus UI node,
     * or selector plus index); both go through fetchWebDumpLow.
     */
    public static String fetchWebDump(AbstractDevice device, WebElement webViewEl, boolean chrome, UiNode uiNode, Callback callback) {
        return fetchWebDumpLow(device, new ElementAttributeReader(uiNode, webViewEl), chrome, callback);
    }

    public static String fetchWebDump(AbstractDevice device, String selector, int id, boolean chrome, Callback callback) {
        return fetchWebDumpLow(device, new IndexedAttributeReader(selector, id), chrome, callback);
    }
    /**
     * Fetches chunk 0, with its stubs expanded, into a fresh buffer and returns the buffer's text.
     */
    public static String fetchWebDumpLow(AbstractDevice device, NameResolver elementReader,
                                         boolean chrome, Callback callback) {

        ResultBuffer results = new ResultBuffer();
        fetchWebEntryChunk(0, device, elementReader, chrome, results, callback);

        return results.toString();

    }

    /**
     * Only chunk 0 goes through completeMissingWebEntries, so stubs are expanded before the result
     * is extracted; later chunks are extracted as they arrive. A null or empty extraction is
     * stored as an empty string.
     */
    static void fetchWebEntryChunk(int chunkIdx, AbstractDevice device,
                                   NameResolver elementReader, boolean chrome, ResultBuffer output, Callback callback) {
        String textChunk = runJsOnDevice(chunkIdx,device, elementReader, chrome);

        String description = JSResult.extractResult(chunkIdx == 0 ?
                completeMissingWebEntries(textChunk, device, elementReader, chrome, callback) : textChunk);

        output.set((description == null || description.isEmpty()) ? "" : description);
        return;
    }

    private static String runJsOnDevice(int index, AbstractDevice device,
                                        NameResolver elementInfo, boolean chrome) {
        // The timeout is a share of device.getDisplayRotation(), computed in long arithmetic with
        // multiplication before division: a value of 1000 gives 480 for chunk 0 and 850 for later
        // chunks, and 7 gives 3 and 5.
        long timeout = 0;
        if (index == 0) {
            timeout = device.getDisplayRotation() * 12L / 25L;
        } else {
            timeout = device.getDisplayRotation() * 17L / 20L;
        }

        // The dump script carries the timeout as its value and the chunk index as its index.
        final String script =
                HybridWebElement.initScript(device, "*", "dump", "dump", String.valueOf(timeout),
                        index, null, chrome).toString();

        ElementTextSupplier textReader =
                new ElementTextSupplier(elementInfo, device, script);

        String textChunk = textReader.getDescription();
        return textChunk;
    }

    /**
     * Starts one background ChunkParser for the dump. The tracker's pending count is raised before
     * submission, so it already includes the task when the caller moves on.
     */
    static void fetchMissingWebChunk(final AbstractDevice device,
                                     final NameResolver elementInfo,
                                     final boolean chrome,
                                     final ReadyTracker readyTracker) {
        readyTracker.pendingCount.incrementAndGet();
        // Holding the class lock makes threads that arrive together create only one pool.
        synchronized (HybridWebElement.class) {
            if (missingWebChunksFetchers == null) {
                missingWebChunksFetchers = Executors.newCachedThreadPool(new NamedThreadFactory("Missig chunk fetcher"));
            }
        }
        missingWebChunksFetchers.submit(new ChunkParser(device, elementInfo, chrome, readyTracker));
    }

    /**
     * Expands a dump whose text contains stubs. It copies the text between stubs into a buffer,
     * registers each stub with its chunk number, waits for the background fetch, and returns the
     * buffer's text. Any Throwable is logged and yields null. Text without stubs but with a
     * callback is returned unchanged, after reporting progress 0 of 2 at step 1.
     */
    private static String completeMissingWebEntries(final String webEntries,
                                                    final AbstractDevice device,
                                                    final NameResolver elementInfo,
                                                    final boolean chrome,
                                                    final Callback callback) {

        final String stubPropertyFull = "\"__s4un__\":";
        String result = webEntries;
        // A null input skips every branch and comes back as null; with a null callback the scan
        // runs even when no stub is present.
        if (webEntries != null && (webEntries.contains(stubPropertyFull) || callback == null)) {
            final ReadyTracker readyTracker;
            ResultBuffer output;
            int next, stubPosition, cursor, chunkNum, unstubbedMark;
            try {
                // The tracker is enabled and one background fetch is started before the scan, so
                // chunks can arrive while stubs are still being registered.
                readyTracker = new ReadyTracker(callback);
                readyTracker.setEnabled(true);
                fetchMissingWebChunk(device, elementInfo, chrome, readyTracker);

                cursor = 0;
                output = new ResultBuffer();
                // each stub marks a chunk that is fetched in the background and filled in later
                while ((next = webEntries.indexOf(stubPropertyFull, cursor)) >= 0) {
                    stubPosition = next;
                    output.append(webEntries, cursor, next);
                    next += stubPropertyFull.length();
                    chunkNum = 0;
                    // Digits after the stub are read as a decimal chunk number, so a stub ending
                    // in 12 followed by } gives 12. A stub at the very end of the text makes
                    // charAt throw, which the catch below turns into null.
                    while (webEntries.charAt(next) >= '0' && webEntries.charAt(next) <= '9') {
                        chunkNum = 10 * chunkNum + webEntries.charAt(next) - '0';
                        next++;
                    }
                    // The character after the number must be '}', ',' or '.'; the message shows
                    // the text that was found next to the expected form.
                    ImageStudioHelpers.requireTrue(webEntries.charAt(next) == '}' ||
                            webEntries.charAt(next) == ',' ||
                            webEntries.charAt(next) == '.', "Found " + stubPropertyFull + chunkNum +
                            webEntries.charAt(next) + " rather than " + "" + stubPropertyFull + chunkNum + "}", log);
                    // The stub text, from its quote up to but not including the terminator, goes
                    // to the tracker with its chunk number; the terminator stays in the text
                    // because the cursor resumes at it.
                    readyTracker.putChunk(chunkNum, output.wrap(webEntries.substring(stubPosition, next)));
                    cursor = next;
                }
                // Copies whatever follows the last stub, or the whole text when no stub was found.
                output.append(webEntries, cursor, webEntries.length());

                // Registration is over, so the tracker is disabled and the call then blocks for up
                // to 30000, as awaitReady counts it, before the buffer is read.
                readyTracker.setEnabled(false);
                readyTracker.awaitReady(30000);
                result = output.toString();


            } catch (Throwable e) {
                log.error("Error occurred in completeMissingWebEntries" + " after step " + 0, e);
                result = null;
            }
        } else if (callback != null) {
            callback.setProgress(0, 2);
            callback.setStep(1);
        }
        return result;
    }

    @Override
    public String getAttribute(String value) {
        // "dump", in any case, returns the dump text of web view 0 and ignores this element's
        // locator and web view.
        if ("dump".equalsIgnoreCase(value)) {
            WebElement webViewEl = device.findWebView(null, 0, null);
            WebDump wd = handleRunScriptForDump(device, webViewEl, this.chrome, null);
            return ImageStudioHelpers.getTextFromDump(wd, null, false, null);
        }

        String strElm;
        // The parameter value shadows the field: this.value is the locator, while value is the
        // attribute name passed as params.
        StringBuffer scriptForClick = initScript(this.device, "*", method, "getProperty", this.value, index, value, chrome);

        strElm = device.getElementText(webViewElement, 0, scriptForClick.toString(), 10000);
        String res = JSResult.extractResult(strElm);
        log.debug(value + "=" + res);

        return res;
    }

    /**
     * Same getProperty script as getAttribute, but the full JSResult is returned, so callers can
     * check success and read the message.
     */
    public JSResult getProperty(String prop) {
        StringBuffer scriptForClick = initScript(this.device, "*", method, "getProperty", value, index, prop, chrome);
        String strElm = device.getElementText(webViewElement, 0, scriptForClick.toString(), 10000);
        return JSResult.createJSResult(strElm);
    }

    @Override
    public String getCssValue(String propertyName) {
        return null;
    }

    @Override
    public Point getLocation() {
        // The first call runs the position script and caches the result; later calls return the
        // cached point.
        if (!locationInit) initLocation(true, null);
        return point;
    }

    /**
     * Returns the parsed count. It returns 0 when the reply is empty or the script reports
     * failure, logging the message in that case, and throws RuntimeException when a successful
     * reply is not an integer, such as "3.0".
     */
    public int getElementCount() {
        StringBuffer scriptForCountElements = initScript(this.device, "*", method, "countElements", value, index, null, chrome);

        String strElm = device.getElementText(webViewElement, 0, scriptForCountElements.toString(), 10000);
        String res;
        JSResult jsRes = JSResult.createJSResult(strElm);
        res = jsRes.getResult();
        log.debug("Element count javascript output: " + res);
        int retVal = 0;
        if (res != null && res.length() > 0) {
            if (jsRes.isSucceed()) {
                try {
                    retVal = Integer.parseInt(res);
                } catch (NumberFormatException e) {
                    log.error("Cannot count web elements " + e.getMessage());
                    throw new RuntimeException("Couldn't count elements");
                }

            } else {
                if (jsRes.getMessage() != null) {
                    log.debug(jsRes.getMessage());
                } else {
                    log.debug("Count elements failed. Could not retrive error message");
                }
            }
        }
        return retVal;
    }

    public int getElementCountIn(int x, int y, int width, int height, double widthScale, double heightScale) {
        // Scales the region and truncates to int before embedding it as JavaScript variables: x
        // 100 with widthScale 1.5 gives var x=150, and x 3 with scale 0.5 gives 1. initScript
        // appends this text just before the countElementsIn script.
        String scriptEnvVariables =
                "var x=" + Integer.toString((int) ((x) * widthScale))
                        + "; var y=" + Integer.toString((int) ((y) * heightScale))
                        + "; var width=" + Integer.toString((int) ((width) * widthScale))
                        + "; var height=" + Integer.toString((int) ((height) * heightScale))
                        + ";";
        StringBuffer scriptForCountElements = initScript(this.device, "*", method, "countElementsIn", value, index, scriptEnvVariables, chrome);

        String strElm = device.getElementText(webViewElement, 0, scriptForCountElements.toString(), 10000);
        String res;
        JSResult jsRes = JSResult.createJSResult(strElm);
        res = jsRes.getResult();
        log.debug("Element count javascript output: " + res);
        int retVal = 0;
        if (res != null && res.length() > 0) {
            // Result handling matches getElementCount: 0 when empty or failed, and
            // RuntimeException for a successful non-integer reply.
            if (jsRes.isSucceed()) {
                try {
                    retVal = Integer.parseInt(res);
                } catch (NumberFormatException e) {
                    log.error("Cannot count web elements " + e.getMessage());
                    throw new RuntimeException("Couldn't count elements");
                }
            } else {
                if (jsRes.getMessage() != null) {
                    log.debug(jsRes.getMessage());
                } else {
                    log.debug("Count elements failed. Could not retrive error message");
                }
            }
        }
        return retVal;
    }

    /**
     * Reads the position list, with field 0 a scroll flag, 1 the page width, 3 and 4 scrollLeft
     * and scrollTop, and 5 to 8 left, top, width and height in page units. It divides by the
     * page-to-view ratio, adds the web view's location and multiplies by pixel ratio and default
     * scale. Example: page width 980 and view width 490 give a ratio of 2.0, so left 200 becomes
     * 100 view points; at view x 0 with pixel ratio 2 the point x is 200.
     */
    private void initLocation(boolean useScript, String getPositions) {
        // Resetting scroll means only the position reply, or a corrective scroll, can set it
        // again; on the semicolon path it stays false.
        scroll = false;
        String[] relements;
        if (useScript) {
            StringBuffer scriptForLocation = initScript(this.device, "*", method, "getPosition", value, index, autoScroll ? "true" : "false", chrome);
            relements = getElementPositionProps(scriptForLocation);
        } else {
            relements = getValuesAfterScript(getPositions);
        }

        // For an element inside an iframe, fields 5 to 8 are kept as the offset and size inside
        // the frame. The frame's own position list then replaces relements, so scroll values and
        // the base left and top come from the frame.
        String[] iframeLocator = createIFrameLocatorValue(value);
        int iframePaddingLeft = 0;
        int iframePaddingTop = 0;
        int iframeWidth = 0;
        int iframeHeight = 0;
        if (iframeLocator != null) {
            // Compound assignment narrows the parsed double to int.
            iframePaddingLeft += Double.parseDouble(relements[5]);
            iframePaddingTop += Double.parseDouble(relements[6]);
            iframeWidth = (int) Double.parseDouble(relements[7]);
            iframeHeight = (int) Double.parseDouble(relements[8]);
            StringBuffer scriptForFrameLocation =
                    initScript(this.device, "*", iframeLocator[0], "getPosition", iframeLocator[1], 0, null, chrome);
            // Builds the frame lookup from createIFrameLocatorValue's pair, such as "name" and
            // "main", with index 0; it throws if the frame is not found.
            relements = getElementPositionProps(scriptForFrameLocation);


        }
        int originWidth = Integer.parseInt(relements[1]);
        int scrollLeft = Integer.parseInt(relements[3]);
        int scrollTop = Integer.parseInt(relements[4]);
        int pad_left = (int) Double.parseDouble(relements[5]);
        int pad_top = (int) Double.parseDouble(relements[6]);
        int pad_right = (int) Double.parseDouble(relements[7]);
        int pad_bottom = (int) Double.parseDouble(relements[8]);


        // Inside an iframe the size comes from the element's own width and height saved above, not
        // from the frame's.
        if (iframeLocator != null) {
            pad_right = iframeWidth;
            pad_bottom = iframeHeight;

        }
        if(chrome){
            this.webViewElement.getLocation();
        }
        int elementWidth = this.webViewElement.getSize().width;
        // On iOS the view width comes from WebDumpWorker.computeElementWidth instead of getSize;
        // the cast needs the device to be an IosDeviceController.
        if (device.deviceInfo.getDeviceType() == DeviceType.IOS ||
                device.deviceInfo.getDeviceType() == DeviceType.IOS_APP) {
            IosDeviceController iosDevice = (IosDeviceController) device;
            elementWidth = WebDumpWorker.computeElementWidth(iosDevice, this.webViewElement);
        }
        double elementLeftMeasure = (double) originWidth / elementWidth;

        // On Android 2.4 and below the ratio is the reciprocal of the web view scale: a scale of
        // 1.5 gives about 0.667.
        if(isScaleNeeded(device)){
            elementLeftMeasure = 1.0 / getScale(this.webViewElement);
        }
        double elementTopMeasure = elementLeftMeasure;
        // For non-Chrome iOS after a scroll, the NativeWebElement's bounds and sourceElement are
        // cleared before its location is read below; the cast needs the web view to be a
        // NativeWebElement.
        if (!chrome && scroll &&
                (device.deviceInfo.getDeviceType() == DeviceType.IOS || device.deviceInfo.getDeviceType() == DeviceType.IOS_APP)) {
            NativeWebElement nwe = (NativeWebElement) this.webViewElement;
            nwe.bounds = null;
            nwe.sourceElement = null;
        }

        Point p = this.webViewElement.getLocation();
        int webX = p.x;
        int webY = p.y;
        if (!chrome && (device.getDeviceType().equals(DeviceType.IOS) ||
                device.getDeviceType().equals(DeviceType.IOS_APP))) {

            // On non-Chrome iOS, scroll offsets are added back in view points, the vertical one
            // less scrollVal: scrollTop 300, scrollVal 20 and ratio 2 add 140 to webY.
            if (scrollTop > 0) {
                webY = (int) (webY + (scrollTop - scrollVal) / elementTopMeasure);
            }
            if (scrollLeft > 0) {
                webX = (int) (webX + scrollLeft / elementLeftMeasure);
            }
        }
        // Screen position: view position plus the offset converted from page units, times pixel
        // ratio for X and default scale for Y, truncated to int.
        int widthOnScreen = (int) ((webX + (pad_left + iframePaddingLeft) / elementLeftMeasure) * device.getPixelRatio());
        int heightOnScreen = (int) ((webY + (pad_top + iframePaddingTop) / elementTopMeasure) * device.getDefaultScale());

        // The value from field 7, or the iframe width, becomes the Dimension width and the one
        // from field 8, or the iframe height, its height; 400 page units at ratio 2 and pixel
        // ratio 2 give 400.
        int calcHeight = (int) (pad_right / elementLeftMeasure * device.getPixelRatio());
        int calcWidth = (int) (pad_bottom / elementTopMeasure * device.getDefaultScale());

        point = new Point(widthOnScreen, heightOnScreen);
        size = new Dimension(calcHeight, calcWidth);
        locationInit = true;
    }

    /**
     * Runs a position script and returns its comma-separated fields, throwing RuntimeException
     * when the script reports failure. A set scroll flag outside cssAndLocation triggers a pause
     * and a rerun with params "true". A top under 100 after scrolling is corrected by scrolling
     * the window back. A field 9 of "false" means not visible.
     */
    private String[] getElementPositionProps(StringBuffer scriptForLocation) {

        String[] relements;
        String strElm = device.getElementText(webViewElement, 0, scriptForLocation.toString(), 10000);
        JSResult jsRes = JSResult.createJSResult(strElm);
        strElm = jsRes.getResult();
        if (!jsRes.isSucceed()) {
            throw new RuntimeException("element wasn't found");
        }
        relements = strElm.split(",");
        scroll = Boolean.parseBoolean(relements[0]);
        // The first reply says the page scrolled, so after a 500 pause the position is read again
        // with scrolling allowed, replacing the first list.
        if (scroll && ! "cssAndLocation".equals(method)) {
            ImageStudioHelpers.sleep(500);
            scriptForLocation = initScript(this.device, "*", method, "getPosition", value, index, "true", chrome);
            strElm = device.getElementText(webViewElement, 0, scriptForLocation.toString(), 10000);
            jsRes = JSResult.createJSResult(strElm);
            strElm = jsRes.getResult();
            if (!jsRes.isSucceed()) {
                throw new RuntimeException("element wasn't found");
            }
            relements = strElm.split(",");
        }
        boolean addedScroll = false;
        // Needs at least seven fields; field 6 is parsed as a double and truncated, then compared
        // with 100.
        if (!ignoreElementLocation && relements.length > 6) {
            int ratio = (int) Double.parseDouble(relements[6]);
            int scrollTop = Integer.parseInt(relements[4]);
            if (ratio < 100 && (scroll || scrollTop > 0)) {
                // Scrolls up by the shortfall: a top of 40 gives scrollBy(0,-60) and scrollVal 60.
                // The local scroll shadows the field, hence this.scroll.
                int scroll = 100 - ratio;
                String jsCommand = "window.scrollBy(0,-" + scroll + ");";
                device.getElementText(webViewElement, 0, jsCommand, 10000);
                this.scroll = true;
                // An interrupted sleep is ignored and the method goes on with the corrected
                // values.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                addedScroll = true;
                // Field 6 is rewritten to 100 so that initLocation uses the top matching the page
                // after the scroll-back.
                relements[6] = "100";
                scrollVal = scroll;
            }
        }
        // A corrective scroll or ignoreElementLocation suppresses the not-visible error even when
        // field 9 is "false".
        if (!ignoreElementLocation && !addedScroll && relements.length >= 10 && "false".equals(relements[9])) {
            throw new RuntimeException("element was found but is not visible");
        }
        return relements;
    }

    /**
     * Splits the semicolon list built in getLocations; the leading semicolon makes field 0 empty.
     */
    private String[] getValuesAfterScript(String getPositions) {
        return getPositions.split(";");
    }

    @Override
    public Dimension getSize() {
        // Shares the lazy initialisation with getLocation, so whichever is called first runs the
        // position script for both.
        if (!locationInit) initLocation(true, null);
        return size;
    }

    @Override
    public String getTagName() {
        return null;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public org.openqa.selenium.Rectangle getRect() {
        // getLocation runs first, so getSize then reads the cached size.
        return new org.openqa.selenium.Rectangle(getLocation(), getSize());
    }

    @Override
    public <X> X getScreenshotAs(OutputType<X> target) {
        return null;
    }

    /**
     * Reports the scroll flag: true before any position lookup, then as the last lookup left it.
     */
    @Override
    public boolean isDisplayed() {
        return scroll;
    }

    /**
     * Forces getPosition with params "true" regardless of autoScroll and returns whether the reply
     * or a corrective scroll set the flag. Point and size are not updated, and a missing or
     * invisible element raises RuntimeException.
     */
    public boolean scrollToVisible() {
        scroll = false;
        StringBuffer scriptForLocation = initScript(this.device, "*", method, "getPosition", value, index, "true", chrome);
        getElementPositionProps(scriptForLocation);
        return scroll;
    }

    @Override
    public boolean isEnabled() {
        return false;

    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void sendKeys(CharSequence... text) {
        sendKeysReturnResult(text);
    }

    /**
     * Only the first sequence is sent as params; calling it with no arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    public JSResult sendKeysReturnResult(CharSequence... text) {
        StringBuffer scriptForclick = initScript(this.device, "*", method, "sendText", value, index, String.valueOf(text[0]), chrome);
        String strElm = device.getElementText(webViewElement, 0, scriptForclick.toString(), 10000);
        JSResult jsResult = JSResult.createJSResult(strElm);
        log.debug(jsResult.getResult());
        return jsResult;
    }

    public JSResult setProperty(String method, String property, String state) {
        String[] methodParams = method.split("=", 2);
        StringBuffer scriptForSetProperty =
                initScript(this.device, "*", methodParams[0], "setProperty", methodParams[1],
                        index, property, 0, 0, this.device.isChrome(), state);
                String strElm = device.getElementText(webViewElement, 0, scriptForSetProperty.toString(), 10000);
        JSResult jsResult = JSResult.createJSResult(strElm);
        log.debug(jsResult.getResult());
        return jsResult;
    }

    public void appendKeys(CharSequence... text) {
        // Same as sendKeys with the appendText operation; only the first sequence is used and the
        // reply is only logged.
        StringBuffer scriptForclick = initScript(this.device, "*", method, "appendText", value, index, String.valueOf(text[0]), chrome);
        String strElm = device.getElementText(webViewElement, 0, scriptForclick.toString(), 10000);
        String jsResult = JSResult.extractResult(strElm);
        log.debug(jsResult);
    }

    @Override
    public void submit() {
    }

    /**
     * Guards initScripts; it is set only after every resource has loaded.
     */
    protected static boolean scriptInit = false;
    protected static String css;
    protected static String coordinateLocate;
    protected static String activeElement;
    protected static String cssAndLocation;
    protected static String xpath;
    protected static String checkVisibility;
    public static String _dumpScript;
    protected static String getPosition;
    protected static String getPositions;
    protected static String countElements;
    protected static String countElementsIn;
    protected static String textLocate;
    protected static String textLocateForCount;
    protected static String idLocate;
    protected static String clickOperation;
    protected static String clickEventOperation;
    protected static String selectOperation;
    protected static String pre;
    protected static String postIdentAndroid;
    protected static String postIdentIOS;
    protected static String postAndroid;
    protected static String postIOS;
    protected static String sendTextOperation;
    protected static String appendTextOperation;
    protected static String setPropertyOperation;
    protected static String getPropertyOperation;
    protected static String dragOperation;
    protected static String initIframe;
    protected static String dumpInnerHtml;
    protected static String elemenetFromPosition;
    protected static String getdocumentParameters;
    protected static String getdocumentParametersWP;
    private static String setValuePropertyOperation;

    /**
     * Loads every script resource into the static fields. "Compress" resources have each line
     * trimmed and joined without separators, while the .min.js ones are read as is. An IOException
     * becomes a RuntimeException, and scriptInit stays false, so the next call tries again.
     */
    public static void initScripts() {
        try {

            if (!scriptInit) {
                css = initAndCompress("/com/torlelin/device/js/css.js");
                xpath = initAndCompress("/com/torlelin/device/js/xpath.js");
                coordinateLocate = initAndCompress("/com/torlelin/device/js/coordinateLocator.js");
                activeElement = initAndCompress("/com/torlelin/device/js/active.js");
                cssAndLocation = initAndCompress("/com/torlelin/device/js/cssAndLocation.js");
                checkVisibility = initAndNoCompress("/com/torlelin/device/js/isVisible.min.js");
                _dumpScript = initAndNoCompress("/com/torlelin/device/js/dump.min.js");
                getPositions = initAndCompress("/com/torlelin/device/js/getPositions.js");
                getPosition = initAndNoCompress("/com/torlelin/device/js/getPosition.min.js");
                countElements = initAndNoCompress("/com/torlelin/device/js/countElements.min.js");
                countElementsIn = initAndNoCompress("/com/torlelin/device/js/countElementsIn.min.js");
                textLocate = initAndCompress("/com/torlelin/device/js/text.js");
                getdocumentParameters = initAndCompress("/com/torlelin/device/js/documentParameters.js");
                getdocumentParametersWP = initAndCompress("/com/torlelin/device/js/documentParametersWP.js");
                textLocateForCount = initAndCompress("/com/torlelin/device/js/textForCount.js");
                idLocate = initAndCompress("/com/torlelin/device/js/id.js");
                clickOperation = initAndCompress("/com/torlelin/device/js/click.js");
                clickEventOperation = initAndCompress("/com/torlelin/device/js/clickEvent.js");

                pre = initAndCompress("/com/torlelin/device/js/pre.js");

                postIdentAndroid = initAndCompress("/com/torlelin/device/js/postIdentAndroid.js");
                postIdentIOS = initAndCompress("/com/torlelin/device/js/postIdentIOS.js");

                selectOperation = initAndCompress("/com/torlelin/device/js/select.js");
                sendTextOperation = initAndCompress("/com/torlelin/device/js/sendText.js");
                appendTextOperation = initAndCompress("/com/torlelin/device/js/appendText.js");
                setValuePropertyOperation = initAndCompress("/com/torlelin/device/js/setValueProperty.js");
                setPropertyOperation = initAndCompress("/com/torlelin/device/js/setProperty.js");
                getPropertyOperation = initAndCompress("/com/torlelin/device/js/getProperty.js");
                dragOperation = initAndCompress("/com/torlelin/device/js/drag.js");
                postAndroid = initAndCompress("/com/torlelin/device/js/postAndroid.js");
                postIOS = initAndCompress("/com/torlelin/device/js/postIOS.js");
                initIframe = initAndCompress("/com/torlelin/device/js/setupIframe.js");
                dumpInnerHtml = initAndCompress("/com/torlelin/device/js/getInnerHtml.js");
                elemenetFromPosition = initAndCompress("/com/torlelin/device/js/elemenetFromPosition.js");

                String auxWebPropsProp;
                // A setting such as "data-qa, aria-label" becomes ["data-qa","aria-label"]; each
                // entry is trimmed and escaped for ECMAScript, and blank entries are skipped.
                if ((auxWebPropsProp = AppSettings.getInstance().getSetting(AUX_WEB_PROPS_NAME)) != null &&
                        !auxWebPropsProp.trim().isEmpty()) {
                    String[] propArr = auxWebPropsProp.trim().split(",");
                    StringBuffer jsArr = new StringBuffer("[");
                    for (String oneProp : propArr) {
                        if (oneProp != null && !oneProp.trim().isEmpty()) {
                            jsArr.append("\"").append(StringEscapeUtils.escapeEcmaScript(oneProp.trim())).append("\",");
                        }
                    }
                    // A length above 1 means at least one entry was appended, and its trailing
                    // comma is turned into the closing bracket; when no entry survives,
                    // auxWebPropsJs stays "[]".
                    if (jsArr.length() > 1) {
                        jsArr.setCharAt(jsArr.length() - 1, ']');
                        auxWebPropsJs = jsArr.toString();
                        log.info("Got additional web identifies: " + auxWebPropsJs);
                    }
                }

                scriptInit = true;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lines are trimmed and joined with nothing between them, so a line comment in a resource
     * would swallow the code joined after it. The resource is resolved through
     * AndroidDeviceController's class, and a missing resource gives a null stream, which makes the
     * reader constructor throw.
     */
    public static String initAndCompress(String resource) throws IOException {
        InputStreamReader reader = new InputStreamReader(AndroidDeviceController.class.getResourceAsStream(resource), "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuffer postIdentScript = new StringBuffer();
        String curLine;
        while ((curLine = bufferedReader.readLine()) != null) {
            postIdentScript.append(curLine.trim());
        }
        reader.close();
        bufferedReader.close();
        return postIdentScript.toString();
    }

    private static String initAndNoCompress(String resource) throws IOException {
        // Read with the platform default charset, whereas initAndCompress reads UTF-8.
        InputStreamReader reader = new InputStreamReader(AndroidDeviceController.class.getResourceAsStream(resource));
        String script = IOUtils.toString(reader);
        reader.close();
        return script;
    }



    public static StringBuffer initScript(AbstractDevice device, String type, String method, String operation,
                                          String value, int index, String property, boolean chrome) {
        // Defaults both coordinates to zero.
        return initScript(device, type, method, operation, value, index, property, 0, 0, chrome);
    }

    public static StringBuffer initScript(AbstractDevice device, String type, String method, String operation,
                                          String value, int index, String property, int x, int y, boolean chrome) {
        // Defaults state to null; only setProperty passes a state.
        return initScript(device, type, method, operation, value, index, property, x, y, chrome, null);
    }


    /**
     * Builds the script in this order: header (inserted last at position 0), pre, optional iframe
     * setup, locator script, post-ident glue, operation script, post glue and, for non-Chrome
     * Android, "})()". Unknown locator methods, operations or device types raise RuntimeException.
     */
    public static StringBuffer initScript(AbstractDevice device, String type, String method, String operation,
                                          String value, int index, String property, int x, int y, boolean chrome, String state) {
        initScripts();
        DeviceType deviceType = device.getDeviceType();
        // The device's zoom is what the Android header sends as osVersion.
        double osVersion = device.getZoom();

        StringBuffer scriptBuilder = new StringBuffer();
        scriptBuilder.append(pre);
        // property is escaped for the single-quoted params variable; for countElementsIn and
        // elemenetFromPosition this escaped text is also appended to the script as code.
        if (property != null)
            property = StringEscapeUtils.escapeJava(property).replace("'", "\\'");
        if (value != null) {
            value = StringEscapeUtils.escapeJava(value);
            // value is escaped for the double-quoted value variable before setupIframe removes any
            // iframe marker and appends the frame setup script right after pre.
            value = setupIframe(value, scriptBuilder);
        }

        String locatorVal = method;
        boolean isTextMethod = false;
        // Counting operations use the text locator variant made for counting; getPositions uses
        // that variant too.
        boolean forCount = "countElements".equalsIgnoreCase(operation)
                || "countElementsIn".equalsIgnoreCase(operation)
                || "getElementsList".equalsIgnoreCase(operation);
        if ("text".equalsIgnoreCase(locatorVal)) {
            isTextMethod = true;
            if ("getPositions".equalsIgnoreCase(operation)) {
                scriptBuilder.append(textLocateForCount);
            } else {
                scriptBuilder.append(forCount ? textLocateForCount : textLocate);
            }
        } else if ("partial_text".equalsIgnoreCase(locatorVal)) {
            if ("getPositions".equalsIgnoreCase(operation)) {
                scriptBuilder.append(textLocateForCount);
            } else {
                scriptBuilder.append(forCount ? textLocateForCount : textLocate);
            }
        } else if ("id".equalsIgnoreCase(locatorVal)) {
            scriptBuilder.append(idLocate);
        } else if ("css".equalsIgnoreCase(locatorVal)) {
            scriptBuilder.append(css);
        } else if ("xpath".equalsIgnoreCase(locatorVal)) {
            scriptBuilder.append(xpath);
        } else if ("name".equalsIgnoreCase(locatorVal)) {
            // A name locator becomes a CSS selector: value btn turns into *[name='btn'] and is
            // located with the css script.
            value = "*[name='" + value + "']";
            scriptBuilder.append(css);
        } else if ("coordinate".equals(locatorVal)) {
            scriptBuilder.append(coordinateLocate);
        } else if ("active".equals(locatorVal)) {
            scriptBuilder.append(activeElement);
        }else if ( "dump".equalsIgnoreCase(locatorVal)) {
            // The dump locator works on the whole document and exposes the extra configured
            // attribute names as experiMoreAttrs.
            scriptBuilder.append("element = document;");
            scriptBuilder.append("var experiMoreAttrs = " + auxWebPropsJs + ";");

        }else if ("cssAndLocation".equals(locatorVal)) {
            scriptBuilder.append(checkVisibility);
            scriptBuilder.append(cssAndLocation);
        } else {
            throw new RuntimeException("Unknown method: " + locatorVal);
        }

        // The header goes in last because value may have been rewritten above, with the iframe
        // marker removed or a name wrapped, and the header must carry the final form.
        scriptBuilder.insert(0,
                getHeader(getOsFromDeviceType(deviceType), type, value, index, property, isTextMethod, x, y, chrome, osVersion));
        scriptBuilder.append(getPostIdentForDeviceType(deviceType, chrome));

        if ("clickEvent".equalsIgnoreCase(operation)) {
            scriptBuilder.append(clickEventOperation);
        } else if ("select".equalsIgnoreCase(operation)) {
            scriptBuilder.append(selectOperation);
        } else if ("click".equalsIgnoreCase(operation)) {
            scriptBuilder.append(clickOperation);
        } else if ("sendText".equalsIgnoreCase(operation)) {
            scriptBuilder.append(sendTextOperation);
        } else if ("appendText".equalsIgnoreCase(operation)) {
            scriptBuilder.append(appendTextOperation);
        } else if ("setValue".equalsIgnoreCase(operation)) {
	    	// setValue always writes the value property, whatever property was passed.
	    	property = "value";
            scriptBuilder.append(setValuePropertyOperation.replaceAll("\\{PROP\\}", property));
         } else if ("setProperty".equalsIgnoreCase(operation)) {
            // "text" is written as textContent, and state passes through quoteReplacement, so '$'
            // and '\' in it stay literal; a null property or state throws here.
            scriptBuilder.append(setPropertyOperation.replaceAll("\\{PROP\\}", property.equals("text")?"textContent":property).replaceAll("\\{VALUE\\}", Matcher.quoteReplacement(state)));
        }  else if ("getProperty".equalsIgnoreCase(operation)) {
            // Reads textContent for "text" and otherwise the named property; a null property
            // throws.
            scriptBuilder.append(getPropertyOperation.replaceAll("\\{PROP\\}", property.equals("text")?"textContent":property));
        } else if ("mark".equalsIgnoreCase(operation)) {
            scriptBuilder.append(setValuePropertyOperation.replaceAll("\\{PROP\\}", "style.backgroundColor"));
        } else if ("drag".equalsIgnoreCase(operation)) {
            scriptBuilder.append(dragOperation);
        } else if ("getPosition".equalsIgnoreCase(operation)) {
            scriptBuilder.append(getScriptGetPosition(deviceType));
        } else if ("getPositions".equalsIgnoreCase(operation)) {
            scriptBuilder.append(getPositions);
        } else if ("countElements".equalsIgnoreCase(operation)) {
            scriptBuilder.append(countElements);
        } else if ("countElementsIn".equalsIgnoreCase(operation)) {
            scriptBuilder.append(property);
            scriptBuilder.append(countElementsIn);
            
        } else if ("dump".equalsIgnoreCase(operation)) {
            scriptBuilder.append(_dumpScript);
        }else if ("dumpHtml".equalsIgnoreCase(operation)) {
            scriptBuilder.append(dumpInnerHtml);
        } else if ("getElementsList".equalsIgnoreCase(operation)) {
            // Appends the bare word getElementsList rather than a loaded script.
            scriptBuilder.append("getElementsList");
        } else if ("elemenetFromPosition".equalsIgnoreCase(operation)) {
            scriptBuilder.append(property);
            scriptBuilder.append(elemenetFromPosition);
        } else if ("getdocumentParameters".equalsIgnoreCase(operation)) {
            if (deviceType.equals(DeviceType.WP8)) {
                scriptBuilder.append(getdocumentParametersWP);
            } else {
                scriptBuilder.append(getdocumentParameters);
            }

        }
        else {
            throw new RuntimeException("Unknown operation: " + operation);
        }
        scriptBuilder.append(getPostForDeviceType(deviceType, chrome));

        // Closes the function expression that getHeader opens for non-Chrome Android.
        if (deviceType == DeviceType.ANDROID && !chrome) {
            scriptBuilder.append("})()");
        }

        return scriptBuilder;
    }

    /**
     * Returns the text between ";key=" and the next ';' or the end: "a;__iframe_id=f1;" with key
     * __iframe_id gives f1 together with the marker's start and end positions, or null when the
     * key is absent.
     */
    private static TextHolder findExtraValue(String text, String key) {
        String marker = ";" + key + "=";
        int start = text.indexOf(marker);
        if (start >= 0) {
            int end = text.indexOf(';', start + 1);
            if (end < 0) {
                end = text.length();
            }
            String extra = text.substring(start + marker.length(), end);
            return new TextHolder(start, end, extra, (byte) 0);
        }
        return null;
    }

    private static String[] createIFrameLocatorValue2(String value) {
        String[] iframeLocator = null;
        TextHolder extra;
        // The name marker takes precedence over the id marker.
        if ((extra = findExtraValue(value, "__iframe_name")) != null) {
            iframeLocator = new String[]{"name", extra.text};
        } else if ((extra = findExtraValue(value, "__iframe_id")) != null) {
            iframeLocator = new String[]{"id", extra.text};
        }
        return iframeLocator;
    }

    /**
     * Returns a locator pair for the frame, such as "div.x;__iframe_name=main" giving name and
     * main, or null when neither marker is present; the name marker wins, and a null value throws.
     */
    public static String[] createIFrameLocatorValue(String value) {
        String nameMarker = ";__iframe_name=";
        String idMarker = ";__iframe_id=";
        String[] iframeLocator = null;
        int start;
        if ((start = value.indexOf(nameMarker)) >= 0) {
            int end = value.indexOf(';', start + 1);
            if (end < 0) {
                end = value.length();
            }
            iframeLocator = new String[]{"name", value.substring(start + nameMarker.length(), end)};
        } else if ((start = value.indexOf(idMarker)) >= 0) {
            int end = value.indexOf(';', start + 1);
            if (end < 0) {
                end = value.length();
            }
            iframeLocator = new String[]{"id", value.substring(start + idMarker.length(), end)};
        }
        return iframeLocator;
    }

    public static String removeIframe(String value) {
        // Removes a marker pair only when a ';' follows it: "a;__iframe_id=f;" becomes "a", while
        // "a;__iframe_id=f" is left unchanged.
        return value.replaceAll(";__iframe_(name|id)=([^;])*;", "");
    }

    // strips the iframe locator from the value and adds the iframe setup script
    private static String setupIframe(String value, StringBuffer scriptBuilder) {
        // Everything from the marker onwards is dropped, not only the pair: "a;__iframe_name=m;b"
        // leaves "a". The placeholder that is not used is filled with an empty string.
        String nameMarker = ";__iframe_name=";
        String idMarker = ";__iframe_id=";
        int start;
        if ((start = value.indexOf(nameMarker)) >= 0) {
            int end = value.indexOf(';', start + 1);
            if (end < 0) {
                end = value.length();
            }
            String iframeName = value.substring(start + nameMarker.length(), end);
            value = value.substring(0, start);
            scriptBuilder.append(initIframe.replaceAll("\\{IFRAMENAME\\}", iframeName).replaceAll("\\{IFRAMEID\\}", ""));
        } else if ((start = value.indexOf(idMarker)) >= 0) {
            int end = value.indexOf(';', start + 1);
            if (end < 0) {
                end = value.length();
            }
            String iframeId = value.substring(start + idMarker.length(), end);
            value = value.substring(0, start);
            scriptBuilder.append(initIframe.replaceAll("\\{IFRAMENAME\\}", "").replaceAll("\\{IFRAMEID\\}", iframeId));
        }
        return value;
    }


    /**
     * Every supported device type gets the same getPosition script; any other type raises
     * RuntimeException.
     */
    private static String getScriptGetPosition(DeviceType deviceType) {
        String getPositionScript;
        if (deviceType == DeviceType.ANDROID) {
            getPositionScript = getPosition;
        } else if (isIosDevice(deviceType)) {
            getPositionScript = getPosition;
        } else if (deviceType == DeviceType.WP8) {
            getPositionScript = getPosition;
        } else if (deviceType == DeviceType.BB) {
            getPositionScript = getPosition;
        } else {
            throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
        }
        return getPositionScript;
    }

    /**
     * Maps the device type to the os name written into the script header, throwing for unsupported
     * types.
     */
    private static String getOsFromDeviceType(DeviceType deviceType) {
        String os;
        if (deviceType == DeviceType.ANDROID) {
            os = OS_ANDROID;
        } else if (isIosDevice(deviceType)) {
            os = OS_IOS;
        } else if (deviceType == DeviceType.WP8) {
            os = OS_WINDOWS_PHONE;
        } else if (deviceType == DeviceType.BB) {
            os = OS_BB;
        } else {
            throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
        }
        return os;
    }

    private static boolean isIosDevice(DeviceType deviceType) {
        return deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP;
    }

    /**
     * Chrome sessions use the iOS glue on any device; only non-Chrome Android uses the Android
     * glue.
     */
    private static String getPostIdentForDeviceType(DeviceType deviceType, boolean chrome) {
        String postIdent;
        if (deviceType == DeviceType.ANDROID && !chrome) {
            postIdent = postIdentAndroid;
        } else if (chrome || isIosDevice(deviceType)) {
            postIdent = postIdentIOS;
        } else if (!chrome && deviceType == DeviceType.BB) {
            postIdent = postIdentIOS;
        } else if (!chrome && deviceType == DeviceType.WP8) {
            postIdent = postIdentIOS;
        } else {
            throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
        }
        return postIdent;
    }

    /**
     * Mirrors getPostIdentForDeviceType so that the opening and closing glue match.
     */
    private static String getPostForDeviceType(DeviceType deviceType, boolean chrome) {
        String post;
        if (!chrome && deviceType == DeviceType.ANDROID) {
            post = postAndroid;
        } else if (chrome || isIosDevice(deviceType)) {
            post = postIOS;
        } else if (!chrome && deviceType == DeviceType.BB) {
            post = postIOS;
        } else if (!chrome && deviceType == DeviceType.WP8) {
            post = postIOS;
        } else {
            throw new RuntimeException("Web commands are not supported for device type: " + deviceType);
        }
        return post;
    }

    public WebElement getWebViewElement() {
        return webViewElement;
    }


    /**
     * Non-Chrome Android opens "javascript:(function() {", which initScript closes, and adds
     * osVersion; other platforms declare plain variables. value sits in double quotes and params
     * in single quotes, hence the different escaping in initScript; a null property is written as
     * 'null', and exact takes isDestop.
     */
    private static String getHeader(String os, String type, String value, int index, String property, boolean isDestop,
                                    int x, int y, boolean chrome, double osVersion) {
        String header;
        if(os.equals("android") && !chrome){
            header = "javascript:(function() { var os = '" + os + "'; var tagName = '" + type + "'; "
                    + "var value = \"" + value + "\"; var index = " + index + "; "
                    +"var params = '" + property + "'; var exact = " + isDestop + "; "
                    +"var coordX = " + x + "; var coordY = " + y + "; "
                    +"var osVersion = " + osVersion + ";";
        }else{
            header = "var os = '" + os + "'; var tagName = '" + type + "'; "
                    + "var value = \"" + value + "\"; var index = " + index + "; "
                    +"var params = '" + property + "'; var exact = " + isDestop + "; "
                    +"var coordX = " + x + "; var coordY = " + y + ";";
        }

        return header;
    }

    /**
     * Scripts starting with "javascript:(function(){", spaces ignored, get a console.log of the
     * current millis inserted after their first '{'; other scripts get it prepended. The inserted
     * text holds only digits and quotes, so it is literal in replaceFirst.
     */
    public static String addTimeStamp(String script) {
        String header = "javascript:(function(){";
        String trimmedScript = script.replaceAll(" ", "");
        String timeStamp = "console.log('" + System.currentTimeMillis() + "');\n";
        if (trimmedScript.startsWith(header)) {
            script = script.replaceFirst("\\{", "{" + timeStamp);
        } else {
            script = timeStamp + script;
        }
        return script;
    }

    /**
     * True only for Android 2.4 and below. The cast requires Android devices to be
     * AndroidDeviceController.
     */
    public static boolean isScaleNeeded(AbstractDevice device){
        if ((device.getDeviceType() == DeviceType.ANDROID && ((AndroidDeviceController)device).getAndroidVersion() <= 2.4))
            return true;
        return false;
    }

    /**
     * Reads the "method:getScale" attribute as a double; a null element, a non-numeric reply or
     * any exception gives -1.
     */
    public static double getScale(WebElement webViewElement){
        double scale = -1;
        try{
            String scaleStr = "";
            if(webViewElement != null){
                scaleStr = webViewElement.getAttribute("method:getScale");
                scale = Double.parseDouble(scaleStr);
            }
        }catch (Exception e){
            scale = -1;
        }
        return scale;
    }

    /**
     * Finds the index-th Android WebView by class and reads its scale; any failure, a null lookup
     * included, gives -1.
     */
    public static double getScale(int index,AbstractDevice device){
        double scale = -1;
        try{
            WebElement webViewEl = (WebElement)device.findWebElement("class", "android.webkit.WebView", index, 100, null, false, null);
            scale = Double.parseDouble(webViewEl.getAttribute("method:getScale"));
        }catch (Exception e){
            scale = -1;
        }
        return scale;
    }
    public boolean isChrome() {
        return chrome;
    }

    public void setChrome(boolean chrome) {
        this.chrome = chrome;
    }

    /**
     * multiply selects the iOS form, with identification and post glue around the expression;
     * otherwise an Android function expression with an optional osVersion (only when version > 0)
     * closed by "})()". Text already starting with "javascript:" is returned unchanged. Resources
     * are read on each call, and an IOException returns the expression as built so far.
     */
    public static String initAndCompressWithJsonResult(String expression, boolean multiply, double version) {
        boolean isIOS = multiply;
        try {
            if (expression.startsWith("javascript:"))
                return expression;
            if (isIOS) {
                 expression =
                         "var result = null; var element = \"\";"
                                 + initAndCompress("/com/torlelin/device/js/postIdentIOS.js")
                                 + expression;
                // The check runs on the whole built text, the loaded ident script included, and
                // the post script is appended only when the marker is absent.
                if(!expression.contains("var postScriptLoaded = true;")){
                    expression+=initAndCompress("/com/torlelin/device/js/postIOS.js");
                }
            } else {
                expression =
                    "javascript:(function() { var result = null; var element = \"\";" +
                    (version > 0 ? "var osVersion = "+version+";" : "")
                    + initAndCompress("/com/torlelin/device/js/postIdentAndroid.js")
                    + expression;
                if(!expression.contains("var postScriptLoaded = true;")){
                    expression+=initAndCompress("/com/torlelin/device/js/postAndroid.js");
                }
                    expression = expression + " })()";
            }
        } catch (IOException e) {
        }
        return expression;
    }

}
