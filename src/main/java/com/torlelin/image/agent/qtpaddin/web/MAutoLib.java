/*
 * Builds JavaScript snippets that call a page-side MAutomationUtils object, runs them through a
 * JavaScriptUtils context, and turns the answers into element ids, property maps, XML
 * descriptions, screen locations and MWebProxy chains. Every public call formats a function string
 * and hands it to runMAutomationScript. That method wraps the function in a try/catch that records
 * success, message and result. runScript then evaluates the wrapper and parses it into a JSResult.
 * If the page reports that the library is missing, the text of mauto.js is prepended and the
 * script is run once more. Locations are converted from page coordinates to device and screen
 * coordinates, and point lookups do the reverse conversion.
 */
package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosDeviceController;
import com.torlelin.image.XmlUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.MContainer;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.ObjectID;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.utils.JSResult;
import com.google.gson.Gson;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class MAutoLib {

    private static final Logger log = Logger.getLogger(MAutoLib.class);

    /**
     * Filled when the class initialises; the text is sent to the page only after a first attempt
     * reports the library missing, and it is null if the resource could not be read.
     */
    private static String MAUTO_LIB = loadLib();

    /**
     * The %s takes the object literal that findObjectID builds; the throw makes the wrapper record
     * a failure, which runScript turns into a MAutoLibResponseException carrying this message.
     */
    private static final String GET_ID_FUNC =
            "function() {var id = MAutomationUtils.findObjectID(%s); if (!id) {throw 'Element with given description was not found';} return id;}";

    /**
     * The three placeholders are the page x, the page y and a third argument, which both callers
     * here pass as the literal undefined.
     */
    private static final String ID_FROM_POINT_FUNC =
            "function() {var id = MAutomationUtils.getElementFromPoint(%s,%s,%s); if (!id) {throw 'No element found in point';} return id;}";

    /**
     * This is the same call with a fourth argument of true, so the page returns a whole element
     * description instead of an id. ElementFromPoint reads that description.
     */
    private static final String ELEM_FROM_POINT_FUNC =
            "function() {var res = MAutomationUtils.getElementFromPoint(%s,%s,%s, true); if (!res) {throw 'No element found in point';} return res;}";

    /**
     * The id is inserted bare, while the function name and the JSON argument array go inside
     * single quotes, so run() escapes the JSON before formatting it in.
     */
    private static final String RUN_FUNC =
            "function() {return MAutomationUtils.run(%s,'%s','%s');}";

    /**
     * Same as RUN_FUNC plus a fourth quoted argument, filled from the MWebProxy.MethodType value's
     * string form.
     */
    private static final String RUN_FUNC_TYPE =
            "function() {return MAutomationUtils.run(%s,'%s','%s', '%s');}";

    private static final String GET_ENV_FUNC =
            "function() {return MAutomationUtils.getEnvironment();}";

    /**
     * Declares a variable under the caller's name, bound to the cached element for the id, then
     * inlines the caller's body; the body must contain a return for any value to come back.
     */
    private static final String RUN_ON_ELEMENT_FUNC =
            "function() {var %s = MAutomationUtils.getCache().getItem(%s).element; %s}";

    /**
     * The wrapper throws this exact text when the library is absent, and runMAutomationScript
     * compares the failure message with it to decide on the retry, so both uses depend on the same
     * constant.
     */
    private static final String MAUTO_UNDEFT = "MAutomationUtils is undefined";

    /**
     * Reads mauto.js from this class's package with the platform default charset, stores it in
     * MAUTO_LIB and returns it; on failure it logs, the assert raises an error only when
     * assertions are enabled, and null is returned.
     */
    public static String loadLib() {
        try (InputStream is = MAutoLib.class.getResourceAsStream("mauto.js");
             InputStreamReader isr = new InputStreamReader(is)) {
            return MAUTO_LIB = IOUtils.toString(is, Charset.defaultCharset());
        } catch (Exception e) {
            log.error("Could not load MAutomation library", e);
            assert false;
        }
        return null;
    }

    /**
     * For example, ID 7, varName "el" and body "return el.value;" produce a function whose body is
     * var el = MAutomationUtils.getCache().getItem(7).element; return el.value;.
     */
    public static Object runOnElement(long ID, String body, String varName, JavaScriptUtils context) {
        String func = String.format(RUN_ON_ELEMENT_FUNC, varName, ID, body);
        return runMAutomationScript(context, func, null, true);
    }

    /**
     * Builds a JavaScript object literal from the finder's description properties that fit the
     * current device, and asks the page for the id of the matching element.
     */
    public static long findObjectID(TestableFactory.TestableFinder finder,
                                    JavaScriptUtils jsContext) {
        // iOS devices are matched as IOS_APP, so properties tagged IOS_APP are kept for them.
        DeviceType deviceType = jsContext.getDevice().getDeviceType();
        if (deviceType == DeviceType.IOS) {
            deviceType = DeviceType.IOS_APP;
        }
        // Keyed by name, so a later property with the same name replaces an earlier one; a
        // property is kept when either device type is null, when they are equal, or when the
        // property's type is UNKNOWN.
        Map<String, AbstractTestableObject.Property> props = new HashMap<>();
        for (AbstractTestableObject.Property prop : finder.descriptionProps) {
            if ((deviceType == null)
                    || (prop.getDeviceType() == null)
                    || (deviceType == prop.getDeviceType())
                    || (prop.getDeviceType() == DeviceType.UNKNOWN)) {
                props.put(prop.getName(), prop);
            }
        }
        String propsToFind = "{";
        boolean first = true;
        for (AbstractTestableObject.Property prop : props.values()) {
            // ignore micclass property
            if (prop.getName().equals("micclass")) {
                continue;
            }
            // Null and empty values are left out; if every property is skipped the literal is just
            // {}.
            if ((prop.getValue() == null) || (prop.getValue().equals(""))) {
                continue;
            }
            if (!first) {
                propsToFind += ",";
            } else {
                first = false;
            }
            String v = prop.getValue().toString();
            if (prop.getType() == VariantType.String) {
                if (prop.isRegex()) {
                    v = "/" + v + "/";
                } else {
                    v = "\"" + StringEscapeUtils.escapeEcmaScript(v.replaceAll("\\s+", " ")) + "\"";
                }
            }
            propsToFind += prop.getName() + ":" + v;
        }
        propsToFind += "}";
        String func = String.format(GET_ID_FUNC, propsToFind);
        // The page returns a number that is narrowed to long; when no element matches, the thrown
        // message surfaces as an exception instead.
        return ((Number) runMAutomationScript(jsContext, func, null, true))
                .longValue();
    }

    /**
     * Runs against the shared headless context. Passing false only omits the console.log timestamp
     * line from the wrapper.
     */
    public static String getWebEnvironment() {
        return (String) runMAutomationScript(
                HeadlessJavaScriptUtils.INSTANCE, GET_ENV_FUNC, null, false);
    }

    /**
     * Rewrites a page-coordinate location map in place. For each edge it stores doc_ (page value),
     * dev_ (page value times the ratio of device rectangle width to innerWidth, plus the rectangle
     * offset) and abs_ (screen value from the device panel). Then left, top, right, bottom, width
     * and height are replaced with the abs_ values, so the map must still hold page values on
     * entry. Example: rectangle x=100, y=50, width=400 and innerWidth 800 give ratio 0.5; left 200
     * gives dev_x 200, top 100 gives dev_y 100.
     */
    public static void addDevAndAbsLocation(Map<String, Object> location, JavaScriptUtils jsContext) {

        Rectangle deviceLocation = jsContext.getDeviceLocation();

        int offsetX = deviceLocation.x;
        int offsetY = deviceLocation.y;

        // innerWidth is cast to Double, so the map must carry it as a Double value.
        Double ratio = deviceLocation.width / ((Double) location.get("innerWidth"));
        AbstractDevice device = (AbstractDevice) jsContext.getDevice();
        int left = ((Number) location.get("left")).intValue();
        int width = ((Number) location.get("width")).intValue();
        int top = ((Number) location.get("top")).intValue();
        int height = ((Number) location.get("height")).intValue();
        int right = left + width;
        int bottom = top + height;

        // x
        location.put("doc_x", left);
        location.put("dev_x", (int) (left * ratio + offsetX));
        // Each axis is converted with a separate point whose other coordinate is 0, and only the
        // matching coordinate of the screen point is used.
        location.put("abs_x", device.getDeviceWindow().getPanel().getScreenPoint(new Point((int) location.get("dev_x"), 0)).x);
        location.put("left", (int) location.get("abs_x"));

        // y
        location.put("doc_y", top);
        location.put("dev_y", (int) (top * ratio + offsetY));
        location.put("abs_y", device.getDeviceWindow().getPanel().getScreenPoint(new Point(0, (int) location.get("dev_y"))).y);
        location.put("top", (int) location.get("abs_y"));

        // right
        location.put("doc_right", right);
        location.put("dev_right", (int) (right * ratio + offsetX));
        location.put("abs_right", device.getDeviceWindow().getPanel().getScreenPoint(new Point((int) location.get("dev_right"), 0)).x);
        location.put("right", (int) location.get("abs_right"));

        // bottom
        location.put("doc_bottom", bottom);
        location.put("dev_bottom", (int) (bottom * ratio + offsetY));
        location.put("abs_bottom", device.getDeviceWindow().getPanel().getScreenPoint(new Point(0, (int) location.get("dev_bottom"))).y);
        location.put("bottom", (int) location.get("abs_bottom"));

        // width
        location.put("doc_width", width);
        // Sizes are scaled without the offset, and the absolute size is the distance between the absolute edges.
        location.put("dev_width", (int) (width * ratio));
        // Example: abs_x 300 and abs_right 420 give abs_width 120, independent of dev_width.
        location.put("abs_width", (int) location.get("abs_right") - (int) location.get("abs_x"));
        location.put("width", (int) location.get("abs_width"));

        // height
        location.put("doc_height", height);
        location.put("dev_height", (int) (height * ratio));
        location.put("abs_height", (int) location.get("abs_bottom") - (int) location.get("abs_y"));
        location.put("height", (int) location.get("abs_height"));
    }

    /**
     * The ID is inserted with %s, so it may be any value whose string form is valid JavaScript.
     */
    @SuppressWarnings({"unchecked"})
    public static Map<String, Object> getLocation(Object ID,
                                                  JavaScriptUtils jsContext) {
        String func = String.format(
                "function() {return MAutomationUtils.getLocationData(%s);}", ID);
        Map<String, Object> location = (Map<String, Object>) runMAutomationScript(
                jsContext, func, null, true);
        // -1 requests the document itself, which has no device location
        if (!ID.equals(-1)) {
            // The comparison is against a boxed Integer, so the document request must be passed as
            // the int -1, as the point methods do, to skip the device conversion.
            addDevAndAbsLocation(location, jsContext);
        }
        return location;
    }

    /**
     * Requests only micclass and returns the single entry of the result array.
     */
    public static String getElementType(Object ID, JavaScriptUtils jsContext) {
        return (String) getProperties(ID, new String[]{"micclass"}, jsContext)[0];
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public static String buildDescription(Object ID, JavaScriptUtils jsContext) {
        String func = String.format(
                "function() {return MAutomationUtils.getDescProperties(%s);}",
                ID);
        // run function
        Map<String, Object> initialProps = (Map<String, Object>) runMAutomationScript(
                jsContext, func, null, true);
        Map<String, Object> childsProps = (Map<String, Object>) initialProps
                .get("properties");

        // build description XML
        DocumentBuilderFactory factory = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element elem = doc.createElement("Element");
        elem.setAttribute("name",
                (String) initialProps.get("logicalName"));
        elem.setAttribute("type",
                (String) initialProps.get("micclass"));
        doc.appendChild(elem);
        for (Map.Entry<String, Object> entry : childsProps.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            Element prop = doc.createElement("Property");

            String keyName = entry.getKey();
            // Keys with the html_ prefix have every underscore replaced, so html_tag is shown as
            // "html tag".
            if (keyName.startsWith("html_")) {
                // display property
                keyName = keyName.replace("_", " ");
            } else if (keyName.equals("micclass")) {
                // micclass is already the type attribute, so it is not repeated as a Property.
                continue;
            }
            prop.setAttribute("name", keyName);
            prop.setAttribute("value", entry.getValue().toString());
            // Every property is written with RegExp set to false, because values come straight
            // from the live element.
            prop.setAttribute("RegExp", "false");
            elem.appendChild(prop);
        }
        String desc = XmlUtils.serializeDocument(doc);
        // Drops the XML declaration by cutting after the first ?>, leaving only the Element
        // markup.
        if (desc.startsWith("<?xml ")) {
            desc = desc.substring(desc.indexOf("?>") + 2);
        }
        // return
        return desc;
    }

    /**
     * Builds a JavaScript array of quoted names, e.g. {"micclass","name"} becomes
     * ['micclass','name'] and an empty array gives [], then returns the page's answers as an
     * Object array.
     */
    @SuppressWarnings("unchecked")
    public static Object[] getProperties(Object ID, Object[] props,
                                         JavaScriptUtils jsContext) {
        String properties = "[";
        boolean start = true;
        for (Object prop : props) {
            if (start) {
                start = false;
            } else {
                properties += ",";
            }
            properties += "'" + prop + "'";
        }
        properties += "]";
        String func = String.format(
                "function() {var props = MAutomationUtils.getProperties(%s, %s); return props;}",
                ID, properties);
        Object result = runMAutomationScript(jsContext, func, null, true);
        // The cast requires the parsed result to be an ArrayList; element order is as the page
        // returns it.
        List<Object> reaultList = (ArrayList<Object>) result;
        return reaultList.toArray();
    }

    public static Map<String, Object> getDocumentProperties(
            Map<String, Object> jsContext) {
        return null;
    }

    public static long getParent(Object ID, Map<String, Object> jsContext) {
        return 0;
    }

    public static long[] getChildren(Object ID,
                                     Map<String, Object> jsContext) {
        return null;
    }

    /**
     * Arguments are serialised to a JSON array with Gson, e.g. ("a", 1) becomes ["a",1], then
     * escaped so it fits inside the single-quoted slot of RUN_FUNC; the page receives it as a
     * string.
     */
    public static Object run(Object ID, JavaScriptUtils jsContext,
                             String funcName, Object... args) {
        String argsJson = new Gson().toJson(args);
        String func = String.format(RUN_FUNC, ID, funcName, StringEscapeUtils.escapeEcmaScript(argsJson));
        return runMAutomationScript(jsContext, func, null, true);
    }

    public static Object run(Object ID, JavaScriptUtils jsContext,
                             String funcName, MWebProxy.MethodType funcType,
                             Object... args) {
        String argsJson = new Gson().toJson(args);
        String func = String.format(RUN_FUNC_TYPE, ID, funcName, StringEscapeUtils.escapeEcmaScript(argsJson),
                funcType);
        return runMAutomationScript(jsContext, func, null, true);
    }

    /**
     * Passes false for isElementFromPoint, so callers get the unwrapped result object and not the
     * JSResult.
     */
    private static Object runMAutomationScript(JavaScriptUtils jsContext, String funcScript, String funcContext, boolean getRawResult) {
        return runMAutomationScript(jsContext, funcScript, funcContext, getRawResult, false);
    }

    /**
     * Wraps funcScript so that success, message, result and result type are always set on the
     * page, whether the function returns or throws, and no JavaScript exception escapes the
     * evaluation.
     */
    private static Object runMAutomationScript(JavaScriptUtils jsContext, String funcScript, String funcContext, boolean getRawResult, boolean isElementFromPoint) {
        log.debug(funcScript);
        // Init the script
        String script = "";
        // Initialize the result variables
        script += "result = undefined; resultSuccess = true; resultMessage = '';";
        // Start a try/catch block
        script += "try {";
        // Check if the MAutomationUtils object is defined (meaning if the library exists)
        script += "if (!('MAutomationUtils' in this)) throw '" + MAUTO_UNDEFT + "';";
        // Initialize the context if no context exists
        if (funcContext == null) {
            // The function is attached to this object and called as its method, so inside the
            // function this refers to the context object.
            funcContext = "{}";
        }
        script += "var funcContext = " + funcContext + ";";
        // Initiate the function
        script += "funcContext.func = " + funcScript + ";";
        // When getRawResult is true, a console.log of the current time in milliseconds is added to
        // the script; when it is false, nothing is added.
        script += getRawResult ? "console.log('" + System.currentTimeMillis() + "');" : "";
        // Run the function
        script += "resultSuccess = true; result = funcContext.func();";
        // Get the result type
        script += "resultType = typeof(result);";
        // End try/catch block
        script += "} catch (err) {";
        // Catch the result error
        script += "resultSuccess = false; resultMessage = err.toString();";
        script += "}";

        // The first attempt is sent without the library. Only a failure whose message equals
        // MAUTO_UNDEFT triggers one retry with the library prepended. Other MAutoLibExceptions are
        // rethrown unchanged, and any other exception is wrapped with code UNKNOWN.
        try {
            return runScript(script, jsContext, isElementFromPoint);
        } catch (MAutoLibException me) {
            // If the library is undefined then, add the library to the first script
            if (me.getMessage().equals(MAUTO_UNDEFT)) {
                // The prepended library defines MAutomationUtils before the wrapper checks for it;
                // a second missing-library failure is thrown, not retried.
                script = MAUTO_LIB + script;
                try {
                    return runScript(script, jsContext, isElementFromPoint);
                } catch (MAutoLibException e) {
                    // expected
                    throw e;
                } catch (Exception e1) {
                    throw new MAutoLibException(e1,
                            "Unexpected exception while running MAuto function.",
                            InternalException.UNKNOWN);
                }
            }
            // otherwise throw as is
            throw me;
        } catch (Exception e) {
            throw new MAutoLibException(e,
                    "Unexpected exception while running MAuto function.",
                    InternalException.UNKNOWN);
        }
    }

    /**
     * Evaluates one script and returns its result, or the whole JSResult for point lookups.
     */
    private static Object runScript(String script, JavaScriptUtils jsContext, boolean isElementFromPoint) {
        if (jsContext == null) {
            throw new MAutoLibContextException("Context cannot be null");
        }

        String resultJson = null;
        try {
            // The timeout argument is 10 * 1000; any evaluation error becomes a
            // MAutoLibResponseException that includes the full script text.
            resultJson = jsContext.evaluateScript(script, 10 * 1000);
        } catch (Exception e) {
            throw new MAutoLibResponseException(
                    "Failed to get response for script:\n"
                            + script + "\n" + e);
        }

        JSResult res;
        try {
            res = JSResult.createJSResult(resultJson);
        } catch (Exception e) {
            throw new MAutoLibResponseException(
                    "Response could not be parsed:\n" + resultJson + "\n" + e);
        }

        // A failed result carries the page's message, which is how MAUTO_UNDEFT and the not-found
        // texts reach the caller.
        if (!res.isSucceed()) {
            throw new MAutoLibResponseException(res.getMessage());
        }

        // Point lookups get the whole JSResult, so elementFromPoint can read the raw result text
        // with getResult and pass it to Gson.
        if (isElementFromPoint) {
            return res;
        }
        return res.getResultObject();
    }

    /**
     * Reverses addDevAndAbsLocation for a device point: subtract the rectangle offset, divide by
     * the ratio, and on mobile devices add the page scroll. Example: rectangle x=100, y=50,
     * width=400 and innerWidth 800 give ratio 0.5, so point (300,150) becomes page (400.0, 200.0)
     * plus scroll.
     */
    public static long elementIDFromPoint(JavaScriptUtils jsContext, Point p1) {
        int x = p1.x;
        int y = p1.y;
        Rectangle l = jsContext.getDeviceLocation();
        AbstractDevice device = (AbstractDevice) jsContext.getDevice();
        int offsetX = l.x;
        int offsetY = l.y;
        int w = l.width;
        // x,y is in device
        Map props = getLocation(-1, jsContext);
        // The document's location map is fetched through getLocation(-1), which supplies
        // innerWidth and the page offsets without device conversion.
        Double deviceRatio = (double) w / (Double) props.get("innerWidth");
        // Scroll offsets are added only for mobile devices; other devices use 0.0.
        Double deviceYscroll = device.isMobileDevice() ? (Double) props.get("pageYOffset") : 0.0;
        Double deviceXscroll = device.isMobileDevice() ? (Double) props.get("pageXOffset") : 0.0;
        // X,Y in web
        double sampleX = ((x - offsetX) / deviceRatio) + deviceXscroll;
        double sampleY = ((y - offsetY) / deviceRatio) + deviceYscroll;
        // The doubles are formatted with %s, so they reach the page in Double.toString form such
        // as 400.0.
        String func = String.format(ID_FROM_POINT_FUNC, sampleX, sampleY,
                "undefined");
        return ((Number) runMAutomationScript(jsContext, func, null, true))
                .longValue();
    }

    /**
     * Uses the same point conversion as elementIDFromPoint, but asks for a full element
     * description and builds an MWebProxy chain from it.
     */
    public static MWebProxy elementFromPoint(JavaScriptUtils jsContext, Point p1,
                                             MObject frame) {

        int x = p1.x;
        int y = p1.y;
        Rectangle l = jsContext.getDeviceLocation();
        AbstractDevice device = (AbstractDevice) jsContext.getDevice();
        int offsetX = l.x;
        int offsetY = l.y;
        int w = l.width;
        // x,y is in device

        Map props = getLocation(-1, jsContext);
        Double deviceRatio = (double) w / (Double) props.get("innerWidth");
        Double deviceYscroll = device.isMobileDevice() ? (Double) props.get("pageYOffset") : 0.0;
        Double deviceXscroll = device.isMobileDevice() ? (Double) props.get("pageXOffset") : 0.0;

        //	X,Y in web
        double sampleX = ((x - offsetX) / deviceRatio) + deviceXscroll;
        double sampleY = ((y - offsetY) / deviceRatio) + deviceYscroll;

        String func = String.format(ELEM_FROM_POINT_FUNC, sampleX, sampleY,
                "undefined");

        // The true flag makes runScript return the JSResult itself, so the raw JSON can be parsed
        // here into ElementFromPoint.
        JSResult res = (JSResult) runMAutomationScript(jsContext, func, null, true, true);
        Gson gson = new Gson();

        ElementFromPoint el = gson.fromJson(res.getResult(),
                ElementFromPoint.class

        );

        AbstractTestableObject parent = null;

        // The outermost container depends on the device: an iOS controller and an Android
        // controller each get a named browser container, other mobile devices get null, and
        // non-mobile devices use the given frame.
        if (device.isMobileDevice()) {
            if (device instanceof IosDeviceController) {
                parent = (AbstractTestableObject) MContainer.forName("browser: safari");
            } else {
                if (device.isMobileDevice() && (device instanceof AndroidDeviceController)) {
                    parent = (AbstractTestableObject) MContainer.forName("browser: chorme");
                }
            }
        } else {
            parent = (AbstractTestableObject) frame;
        }
        return el.toMWebProxy(jsContext, parent);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAllProperties(Object ID,
                                                       JavaScriptUtils jsContext) {
        String func = String
                .format("function() {var props = MAutomationUtils.getAllProperties(%s); return props;}",
                        ID);
        Map<String, Object> allProps = (Map<String, Object>) runMAutomationScript(
                jsContext, func, null, true);
        System.out.println("logicalName = " + allProps.get("logicalName"));
        allProps.put("logicalName", allProps.get("logicalName"));
        // Location keys are merged last, so they replace any same-named entries from the property
        // map; for a real element the coordinates are already screen values.
        allProps.putAll(getLocation(ID, jsContext));
        return allProps;
    }

    /**
     * Gson target for the element description returned by the page; the fields are filled by name,
     * parent points outward, and child is not read from the JSON but filled in by toMWebProxy.
     */
    static class ElementFromPoint {

        private ElementFromPoint parent;
        private ElementFromPoint child;
        private Map<String, Object> descProps;
        private Map<String, Object> dynamicProps;
        private String micclass;
        private Map<String, Object> location;
        private long ID;

        /**
         * First walks outward to the outermost element, linking each parent's child. Then it walks
         * inward, creating one MWebProxy per level, each with the previous proxy's object id as
         * its container. It returns the innermost proxy, the element at the point.
         */
        public MWebProxy toMWebProxy(JavaScriptUtils jsContext,
                                     AbstractTestableObject testableContainer) {
            ElementFromPoint element = this;
            // link children while walking up to the outermost element
            while (element.parent != null) {
                element.parent.child = element;
                element = element.parent;
            }
            MWebProxy proxy = null;
            AbstractTestableObject webContainer = testableContainer;
            do {
                Map<String, AbstractTestableObject.PropertyMeta> propsMeta = AbstractTestableObject
                        .getPropsMeta(element.micclass);
                Set<AbstractTestableObject.Property> props = new HashSet<>();
                // Each level's location map is converted in place before its entries become
                // properties.
                MAutoLib.addDevAndAbsLocation(element.location, jsContext);
                for (Map.Entry<String, Object> prop : element.dynamicProps.entrySet()) {
                    AbstractTestableObject.Property newProp = new AbstractTestableObject.Property(prop.getKey(), prop.getValue(),
                            element.micclass);
                    props.add(newProp);
                }
                for (Map.Entry<String, Object> prop : element.descProps.entrySet()) {
                    AbstractTestableObject.Property newProp = new AbstractTestableObject.Property(prop.getKey(), prop.getValue(),
                            element.micclass);
                    props.add(newProp);
                }
                for (Map.Entry<String, Object> prop : element.location.entrySet()) {
                    AbstractTestableObject.Property newProp = new AbstractTestableObject.Property(prop.getKey(), prop.getValue(),
                            element.micclass);
                    props.add(newProp);
                }

                Set<AbstractTestableObject.Property> descriptionProps = new HashSet<>();
                Set<AbstractTestableObject.Property> childProps = new HashSet<>();
                // Properties with null values are dropped; names that the micclass metadata marks
                // forDescription go to the description set, and all others go to the child set.
                for (AbstractTestableObject.Property prop : props) {
                    if (prop.getValue() == null) {
                        continue;
                    }
                    if (!propsMeta.containsKey(prop.getName())
                            || !propsMeta.get(prop.getName()).forDescription) {
                        childProps.add(prop);
                    } else {
                        descriptionProps.add(prop);
                    }
                }
                proxy = new MWebProxy(descriptionProps, childProps, jsContext
                        .getDevice().getFullName(), (webContainer == null ? null
                        : webContainer.getObjectID()),
                        ObjectID.InitSource.FROM_POINT, element.ID);
                // each created proxy becomes the container of the next inner element
                webContainer = proxy;
                // Moving to the child links the proxies from the outermost element down to the
                // innermost one; the loop ends after the innermost element, whose child is null.
                element = element.child;
            } while (element != null);
            return proxy;
        }

    }
}
