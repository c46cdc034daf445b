/*
 * Builds testable objects from two sources: an XML description, parsed by JAXB into a chain of
 * nested Element objects, and a UI dump node, walked upward through its parents. For descriptions,
 * descElementToTestable walks the nested elements from outer to inner. At each level it resolves
 * the type to a class, turns the element's properties into a Property set, and hands them to a
 * TestableFinder. The finder also receives the previous level's result as parent, plus the device,
 * application, container and web-view values gathered so far. TestableFinder.find resolves driver,
 * device, application and container by direct lookup; other MObject classes are searched on a
 * device, web ones through an object ID and native ones through an XPath built from the
 * description. For dumps, dumpElementToTestable creates testables reflectively for the selected
 * node and its ancestors, linking each new one as parent of the one created before it.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceType;
import com.torlelin.device.WebDumpNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.PropertyMeta;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.appDescription.Element;
import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.torlelin.image.agent.qtpaddin.web.MWebProxy;
import com.torlelin.image.deviceactions.analyzer.ElementAnalyzer;
import com.torlelin.image.deviceactions.analyzer.PlatformClassSet;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.javascript.JavaScriptUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;
import com.google.common.reflect.ClassPath.ClassInfo;

import imagestudio.Messages;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;

public class TestableFactory {
    /**
     * Parsing goes through an XMLStreamReader so that the factory settings below apply to the
     * input. An XMLStreamException is wrapped in JAXBException, so callers handle a single
     * exception type.
     */
    public static Element unmarshal(String pojoXml) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(Element.class);

        Unmarshaller unmarshaller = jc.createUnmarshaller();
        // external entities and DTDs are not resolved
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(pojoXml));
            // The root of the XML must unmarshal to Element; any other result makes this cast
            // throw ClassCastException.
            return (Element) unmarshaller.unmarshal(reader);
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }

    /**
     * Parses first, then converts, so the returned testable is the innermost one described by the
     * XML.
     */
    public static AbstractTestableObject XmlToTestable(String pojoXml) throws JAXBException {
        Element tags = unmarshal(pojoXml);
        return descElementToTestable(tags);
    }

    /**
     * Walks the description from the outermost Element down through getElement(), building one
     * testable per level. Each level's result becomes the parent passed to the next finder, so for
     * a device element containing an application containing a control, the control is returned
     * with the application as its parent. A null element returns null. SneakyThrows lets checked
     * exceptions from class scanning, Class.forName and reflection propagate without a throws
     * clause.
     */
    @SneakyThrows
    public static AbstractTestableObject descElementToTestable(Element descElem) {
        AbstractTestableObject result = null;
        // These context values stay null until a level of the matching kind is passed; after that
        // they go to the finder of every deeper level.
        String parentsActivityName = null;
        String parentsAppName = null;
        String parentsWebViewLocator = null;
        String parentsDeviceName = null;
        while (descElem != null) {
            String type = descElem.getType();
            Class<? extends AbstractTestableObject> clazz = null;
            // Every web type maps to MWebProxy whatever its exact name; the raw name is still used
            // when building the properties in propSetFromElement.
            if (isWebClass(type)) {
                clazz = MWebProxy.class;
            } else {
                String decsElementPkgName = AbstractTestableObject.class.getPackage().getName();
                // Each non-web level rescans the top-level classes of the AbstractTestableObject
                // package. The match is on the simple name, ignoring case, so a type "mcontainer"
                // selects MContainer.
                ImmutableSet<ClassInfo> allClasses = ClassPath.from(AbstractTestableObject.class.getClassLoader()).getTopLevelClasses(decsElementPkgName);
                String supportedClasses = "";
                for (ClassInfo info : allClasses) {
                    // Every top-level class in the package is loaded here, testable or not.
                    // Because of erasure, the cast performs no runtime check.
                    clazz = (Class<? extends AbstractTestableObject>) Class.forName(info.getName());
                    supportedClasses += clazz.getSimpleName() + ", ";
                    if (clazz.getSimpleName().equalsIgnoreCase(descElem.getType())) {
                        break; //clazz is compatible
                    }
                    // Resetting here means that after the loop, null signals that no class
                    // matched, rather than holding the last class scanned.
                    clazz = null;
                }
                if (clazz == null) {
                    // The message lists the simple name of every class scanned, each followed by
                    // ", ".
                    throw new InternalException(null, "Unknown type: " + descElem.getType() + ". Supported classes: " + supportedClasses, InternalException.USER_INPUT_ERROR);
                }
            }
            String clazzSimpleName = clazz.getSimpleName();
            Set<Property> props = propSetFromElement(descElem, clazz);
            TestableFinder finder = new TestableFinder(clazz, props, result, parentsDeviceName, parentsWebViewLocator, parentsAppName, parentsActivityName);
            List<ITestable> found = finder.find();
            // Every path by which find returns normally adds at least one entry, so get(0) does
            // not fail. When there are several matches, only the first is used.
            result = (AbstractTestableObject) found.get(0);
            // These checks compare simple names ignoring case; the values they record affect only
            // the finders of deeper levels.
            if (MContainer.class.getSimpleName().equalsIgnoreCase(clazzSimpleName)) { //if current testable is container
                parentsActivityName = result.getDisplayName();
            }
            if (MDevice.class.getSimpleName().equalsIgnoreCase(clazzSimpleName)) { //if current testable is device
                parentsDeviceName = ((MDevice) result).getDeviceNameORSerial();
            }
            if (MApplication.class.getSimpleName().equalsIgnoreCase(clazzSimpleName)) {
                parentsAppName = ((MApplication) result).getAppNameORPath();
            }
            if (MWebView.class.getSimpleName().equalsIgnoreCase(clazzSimpleName)) {
                parentsWebViewLocator = ""; // empty, not null
            }
            descElem = descElem.getElement();
        }
        return result;

    }

    /**
     * The test ignores case. A type counts as web if it starts with "mweb" (except "mwebview") or
     * is "mpage", "mlink" or "mimage". For example, "MWebEdit" is web, "MWebView" is not, and null
     * is not.
     */
    public static boolean isWebClass(String type) {
        if (type == null) {
            return false;
        }
        if ((type.toLowerCase().startsWith("mweb") && !type.toLowerCase().equals("mwebview")) ||
                type.equalsIgnoreCase("mpage") ||
                type.equalsIgnoreCase("mlink") ||
                type.equalsIgnoreCase("mimage")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the corresponding MObject class of a UiNode
     *
     * @param dumpElem - UiNode object
     */
    public static Class<? extends MObject> getMClass(final UiNode dumpElem) {
        // Web dump nodes are rejected with an internal error before any class lookup.
        if (dumpElem instanceof WebDumpNode) {
            throw new InternalException(null, "Web dump is not supposed to get here...", InternalException.INTERNAL_ERROR);
        }
        // Scans each known MObject class and its platform class names; the first name equal to the
        // node's "class" or "known_class" value decides. The DeviceType in each pair is ignored,
        // so names match across all platforms. When several entries match, the winner depends on
        // the iteration order of knownClassesByType.
        for (Map.Entry<Class<? extends MObject>, PlatformClassSet> ent : ElementAnalyzer.knownClassesByType.entrySet()) {
            for (ImmutablePair<DeviceType, String> p : ent.getValue().platformClasses) {
                if (p.getRight().equals(dumpElem.getPropertyValue("class")) || p.getRight().equals(dumpElem.getPropertyValue("known_class"))) {
                    // A matching entry with a null key ends only the inner loop, so the scan moves
                    // on to the next entry.
                    if (ent.getKey() != null) {
                        return ent.getKey();
                    }
                    break;
                }
            }
        }
        // No mapping found, so the generic class is used.
        return MObject.class;
    }

    /**
     * The same mapping for a node of a view dump, by its "class" or "known_class" property.
     */
    public static Class<? extends MObject> getMClass(final com.torlelin.device.dump.ViewNode dumpElem) {
        // Same search as the UiNode overload, without the web-node check; when nothing matches,
        // MObject is returned.
        for (Map.Entry<Class<? extends MObject>, PlatformClassSet> ent : ElementAnalyzer.knownClassesByType.entrySet()) {
            for (ImmutablePair<DeviceType, String> p : ent.getValue().platformClasses) {
                if (p.getRight().equals(dumpElem.getPropertyValue("class")) || p.getRight().equals(dumpElem.getPropertyValue("known_class"))) {
                    if (ent.getKey() != null) {
                        return ent.getKey();
                    }
                    break;
                }
            }
        }
        return MObject.class;
    }

    /**
     * Builds testables for the given node and for each ancestor whose class maps to a specific MObject type.
     * Returns the testable of the given node.
     */
    public static MObject standardTreeFromDump(final UiNode dumpElem, AbstractDevice device) {
        // The starting node is always included. An ancestor is included only when its class maps
        // to something other than plain MObject. For example, if the parent maps to MObject and
        // the grandparent maps to a specific class, the parent is skipped and the grandparent
        // becomes the direct parent.
        return dumpElementToTestable(dumpElem, new Predicate<UiNode>() {

            @Override
            public boolean apply(UiNode input) {
                // Evaluates to false only for a node that maps to plain MObject and is not the
                // starting node.
                return getMClass(input).equals(MObject.class) && dumpElem != input ? false : true;
            }
        }, device);
    }

    /**
     * @param include  selects the nodes, from dumpElem upwards, that become testables
     */
    @SneakyThrows
    public static MObject dumpElementToTestable(UiNode dumpElem, Predicate<UiNode> include, AbstractDevice device) {
        MObject result = null;
        MObject top = null;
        // The device name and the activity are read once from the starting node and shared by
        // every level, including ancestors.
        final String deviceFullName = device.getFullName();
        final String activityDisplayName = dumpElem.getActivity();
        while (dumpElem != null) {
            if (!include.apply(dumpElem)) {
                dumpElem = dumpElem.getParent();
                continue;
            }
            Class<? extends AbstractTestableObject> clazz = getMClass(dumpElem);
            Set<Property> props = propSetFromDumpElem(dumpElem, clazz);
            // Only description-flagged properties go into the XPath and the description; the full
            // set is still passed to the constructor.
            Map<String, Property> descriptionProps = new HashMap<String, Property>();
            Map<String, PropertyMeta> pm = AbstractTestableObject.getPropsMeta(clazz);
            for (Property p : props) {
                if (pm.containsKey(p.getName()) && pm.get(p.getName()).forDescription == true) {
                    descriptionProps.put(p.getName(), p);//only properties with "forDescription" true are included in descriptionProps
                }
            }
            String xpath = TestableFinder.getXPath(descriptionProps, clazz);
            // The XPath is evaluated with the node's next sibling as context. Matches that appear
            // before dumpElem in the returned array are counted to build its index.
            UiNode[] nodes = XPathUtils.selectElements(xpath, dumpElem.getNextSibling(), false, true);
            int index = 0;
            for (UiNode selectedNode : nodes) {
                // Example: with nodes [a, dumpElem, c], index 1 is added. When dumpElem is the
                // only match, or is absent from the array, no index property is added.
                if (dumpElem == selectedNode && nodes.length > 1) { //need index, because currentNode is not unique
                    descriptionProps.put("index", new AbstractTestableObject.Property("index", index, clazz));
                    break;
                }
                index++;
            }
            // Each class needs a public constructor taking (Collection, Collection, String,
            // ObjectID, InitSource). Without it, NoSuchMethodException is raised and rethrown
            // unchecked through SneakyThrows.
            Constructor<? extends AbstractTestableObject> cons = clazz.getConstructor(Collection.class, Collection.class, String.class, ObjectID.class, InitSource.class);
            // Every object starts with the activity container as its parent. For all but the
            // outermost one created, that parent is replaced on the next iteration by the
            // ancestor's ID.
            MObject obj = (MObject) cons.newInstance(descriptionProps.values(), props, deviceFullName, MContainer.forName(activityDisplayName).getObjectID(), InitSource.FROM_POINT);
            // Here result still holds the child created in the previous iteration, so linking must
            // happen before result moves up.
            if (result != null) {
                result.setParentID(obj.getObjectID());
            }
            result = obj;
            if (top == null) {
                top = result;
            }
            dumpElem = dumpElem.getParent();
        }
        return top;
    }

    /**
     * Returns a collection of property objects formatted from the given element which resulted from parsing the
     * XML description.
     */
    public static Set<Property> propSetFromElement(Element elem, Class<? extends AbstractTestableObject> clazz) {
        String tagName = elem.getType();
        List<Element.Property> props = elem.getProperty();
        Set<Property> result = new HashSet<Property>();
        for (Element.Property prop : props) {
            try {
                Property newProp;
                if (isWebClass(tagName)) {
                    newProp = new Property(prop.getName(), prop.getValue(), tagName);
                } else {
                    newProp = new Property(prop.getName(), prop.getValue(), clazz);
                }
                // Carries over whether the description marks this value as a regular expression.
                newProp.setRegex(prop.getRegExp());
                result.add(newProp);
            } catch (NullPointerException e) {
                log.warn("Failed to add Property", e);
            } catch (Exception e) { // don't need exception to cause failure here
                log.warn("Failed to add Property " + prop.getName() + " with value " + prop.getValue() + ": ", e);
            }
        }
        return result;
    }

    static final Logger log = Logger.getLogger(TestableFactory.class);

    /**
     * Each node attribute becomes a property, with the attribute type as its name, and a generated
     * "xpath" property is added. Failures are logged rather than thrown, so the result may lack
     * some attributes or the xpath entry.
     */
    public static Set<Property> propSetFromDumpElem(UiNode elem, Class<? extends AbstractTestableObject> clazz) {
        Map<String, NodeAttribute> props = elem.getAttributes();
        Set<Property> result = new HashSet<Property>();
        for (NodeAttribute prop : props.values()) {
            try {
                result.add(new Property(prop.type, prop.value, clazz));
            } catch (NullPointerException e) {
                log.warn("Failed to add Property", e);
            } catch (Exception e) { // don't need exception to cause failure here
                log.warn("Failed to add Property " + prop.type + " with value " + prop.value + ": ", e);
            }
        }
        try {
            String xPath = XPathUtils.generateXPath(elem, false, false);
            result.add(new Property("xpath", xPath, clazz));
        } catch (Exception e) {
            log.error("Failed to generate XPath", e);
        }
        return result;
    }

    /**
     * Holds one level's description and its context, and caches the result of find in found.
     * Repeated calls therefore return the same list until a failure resets the cache.
     */
    public static class TestableFinder {
        private List<ITestable> found;
        private final Class<? extends AbstractTestableObject> clazz;
        public final Collection<Property> descriptionProps;
        private final AbstractTestableObject parent;
        private final String deviceName;
        private final String appName;
        private final String activityName;
        private final String webViewLocator;

        public TestableFinder(Class<? extends AbstractTestableObject> clazz, Collection<Property> descriptionProps, AbstractTestableObject parent, String deviceName, String webViewLocator, String appName, String activityName) {
            this.clazz = clazz;
            this.descriptionProps = descriptionProps;
            this.parent = parent;
            this.deviceName = deviceName;
            this.webViewLocator = webViewLocator;
            this.appName = appName;
            this.activityName = activityName;
        }

        /**
         * Rebuilds a finder from an existing testable, using its description values and parent.
         * The application, activity and web-view values are empty strings. The device name is null
         * unless the testable is an MObject.
         */
        public static TestableFinder fromTestable(AbstractTestableObject testable) {
            Class<? extends AbstractTestableObject> clazz = testable.getClass();
            Collection<Property> props = testable.descriptionPropMap.values();
            AbstractTestableObject parent = (AbstractTestableObject) testable.getParent();
            String deviceName = testable instanceof MObject ? ((MObject) testable).getDeviceName() : null;
            return new TestableFinder(clazz, props, parent, deviceName, "", "", "");
        }

        /**
         * Returns all the testables matching the description.
         */
        @SneakyThrows
        public List<ITestable> find() {
            if (found != null) {
                return found;
            }
            found = new LinkedList<>();

            try {
                String deviceName = null, deviceSN = null;
                Map<String, Property> descMap = new HashMap<>();
                // When two properties share a name, the later one overwrites the earlier one in
                // descMap.
                for (Property prop : descriptionProps) {
                    descMap.put(prop.getName(), prop);
                }
                switch (clazz.getSimpleName().toLowerCase()) {
                    case "mdriver":
                        found.add(MDriver.getInstance());
                        return found;
                    case "mdevice": // find any device
                        // Either the name or the serial number may stay null; both are passed to
                        // the device lookup as they are.
                        if (descMap.containsKey("name")) {
                            deviceName = descMap.get("name").getValue().toString();
                        }
                        if (descMap.containsKey("serial_number")) {
                            deviceSN = descMap.get("serial_number").getValue().toString();
                        }
                        found.add(MDevice.forNameAndSerial(deviceName, deviceSN));
                        return found;
                    case "mapplication":
                        found.add(new MApplication(MApplication.getAppNameORPath(descriptionProps), descriptionProps));
                        return found;
                    case "mcontainer":
                        // Without a "name" property, the container named "default" is used.
                        String name = "default";
                        if (descMap.containsKey("name")) {
                            name = descMap.get("name").getValue().toString();
                        }
                        found.add(MContainer.forName(name));
                        return found;
                    default:
                        if (MObject.class.isAssignableFrom(clazz)) {
                            AbstractDevice device;
                            List<Object> candidates = new LinkedList<>();
                            if (MWebProxy.class.isAssignableFrom(clazz)) {
                                // Web objects are searched with timeout 20000 and cushion 0;
                                // native objects use 5000 and 5000 below.
                                device = findContainingDevice(candidates, 20000, 0);
                                for (Object obj : candidates) {
                                    // The first match keeps the description as given. From the
                                    // second match on, any "index" property is replaced by the
                                    // count already found, so the third match gets index 2. This
                                    // clears and refills descriptionProps itself, so the
                                    // collection must be modifiable when there are several
                                    // matches. The change is visible through the public field.
                                    if (found.size() > 0) { // need to change index, because we are in the end of the list
                                        Set<Property> newDescriptionProps = new HashSet<Property>(descriptionProps);
                                        descriptionProps.clear();
                                        for (Property prop : newDescriptionProps) {
                                            if (!prop.getName().equals("index")) {
                                                descriptionProps.add(prop);
                                            }
                                        }
                                        descriptionProps.add(new Property("index", found.size(), clazz));
                                    }
                                    String deviceFullName = device.getFullName();
                                    // Each candidate here is the object ID that searchInDevice
                                    // added, unboxed by the cast. The init source depends on
                                    // whether a run session is active.
                                    MWebProxy testable = new MWebProxy(descriptionProps, null, deviceFullName, (parent != null ? parent.getObjectID() : null),
                                            QtpAddinController.getInstance().isActivRunSession() ? InitSource.FROM_DESCRIPTION : InitSource.FROM_POINT, (long) obj);
                                    found.add(testable);
                                }
                            } else {//NATIVE MOBJECT
                                device = findContainingDevice(candidates, 5000, 5000);
                                for (Object obj : candidates) {
                                    if (found.size() > 0) { // need to change index, because we are in the end of the list
                                        Set<Property> newDescriptionProps = new HashSet<Property>(descriptionProps);
                                        descriptionProps.clear();
                                        for (Property prop : newDescriptionProps) {
                                            if (!prop.getName().equals("index")) {
                                                descriptionProps.add(prop);
                                            }
                                        }
                                        descriptionProps.add(new Property("index", found.size(), clazz));
                                    }
                                    String deviceFullName = device.getFullName();
                                    Constructor<? extends AbstractTestableObject> cons = clazz.getConstructor(Collection.class, Collection.class, String.class, ObjectID.class, InitSource.class);
                                    // Each candidate here is a UiNode. Its full property set is
                                    // derived from the node, while the description is the possibly
                                    // index-adjusted one.
                                    found.add((MObject) cons.newInstance(descriptionProps, propSetFromDumpElem((UiNode) obj, clazz), deviceFullName, (parent != null ? parent.getObjectID() : null),
                                            QtpAddinController.getInstance().isActivRunSession() ? InitSource.FROM_DESCRIPTION : InitSource.FROM_POINT));
                                }
                            }
                            return found;
                        }
                        break;
                }
            } catch (Exception e) {
                // Any failure, including the object-not-found error, is logged and rethrown
                // unchanged.
                log.error("Testable not found: ", e);
                found = null; //reset so that a later call searches again
                throw e;
            }
            // Reached only for classes that match no named case and are not MObject subclasses.
            throw new InternalException(null, "Unknowbn class: " + clazz, InternalException.INTERNAL_ERROR);
        }

        /**
         * A set deviceName selects that device alone. Otherwise, outside a run session, the
         * focused device is tried first, then each registry device with a visible window, stopping
         * at the first with a match; a device that throws is logged and skipped. During a run
         * session, only the focused device is searched. The device returned is the last one
         * searched.
         */
        private AbstractDevice findContainingDevice(List<Object> out_foundObject, int timeout, int cushion) {
            //Finds the desired object in a device and returns the device which contains it.
            AbstractDevice device;
            if (out_foundObject == null) {
                throw new InternalException(null, "ERROR: out_foundObject is null.", InternalException.INTERNAL_ERROR);
            } else if (this.deviceName != null) {
                device = DeviceRegistry.getInstance().createDevice(this.deviceName);
                searchInDevice(device, out_foundObject, timeout, cushion);
            } else if (!QtpAddinController.getInstance().isActivRunSession()) {
                final List<AbstractDevice> deviceList = new LinkedList<AbstractDevice>();
                device = QtpAddinController.getInstance().getFocusedDevice();
                // A focused device whose window is visible is added twice and may be searched
                // twice.
                if(device!=null){
                    deviceList.add(device);
                }
                DeviceRegistry registry = DeviceRegistry.getInstance();
                for (AbstractDevice d : registry.devices) {
                    if (d.getDeviceWindow() != null && d.getDeviceWindow().isVisible()) {
                        deviceList.add(d);
                    }
                }
                for (AbstractDevice d : deviceList) {
                    try {
                        device = d;
                        searchInDevice(device, out_foundObject, timeout, cushion);
                        if (!out_foundObject.isEmpty()) {
                            break;
                        }
                    } catch (Exception e) {
                        log.warn("", e);
                    }
                }
            } else {
                device = QtpAddinController.getInstance().getFocusedDevice();
                searchInDevice(device, out_foundObject, timeout, cushion);
            }
            // An empty result after all searches becomes an element-identification error that
            // names the description.
            if (out_foundObject.isEmpty()) {
                throw new InternalException(null, Messages.getString("uft.addin.ObjectNotFound.focused.error.message", new Object[]{descriptionProps}), InternalException.ELEMENT_IDENTIFICATION);
            }
            return device;
        }

        /**
         * For web classes, the root node and a screenshot are fetched, and MAutoLib resolves one
         * object ID, so each call adds exactly one entry. For native classes, the search starts at
         * the parent's search element when the parent is a native MObject, or at the device root
         * otherwise.
         */
        public void searchInDevice(AbstractDevice device, List<Object> out_foundObject, int timeout, int cushion) {
            UiNode element;

            if (MWebProxy.class.isAssignableFrom(clazz)) {
                String location = "";
                element = device.getRootNode(timeout, cushion);
                JavaScriptUtils session = device.findElement(location, device.captureScreenshot(timeout, cushion), 0);
                long objectId = MAutoLib.findObjectID(this, session);
                out_foundObject.add(objectId);
            } else {//NATIVE MOBJECT
                if (parent instanceof MObject && !(parent instanceof MWebProxy)) {
                    element = ((MObject)parent).getSearchElement(timeout, cushion);
                } else {
                    element = device.getRootNode(timeout, cushion);
                }
                Object[] xpath = (Object[]) getXPath();
                UiNode[] array = XPathUtils.selectElements((String)xpath[0], element, true, false, null);
                // Example: with index 2 and five matches, only the third is added. With index 7
                // and five matches, nothing is added, which makes findContainingDevice throw.
                if (getIndex() != null) {//if client requested certain index
                    if (array.length > (Integer)xpath[1]) {
                        out_foundObject.add(array[(Integer)xpath[1]]);
                    }
                } else {
                    out_foundObject.addAll(Arrays.asList(array));
                }
            }
        }

        /**
         * @return [0] - xPath; [1]-Index
         */
        public Object[] getXPath() {
            DeviceType devType = DeviceRegistry.getInstance().createDevice(deviceName).getDeviceType();
            int index = 0;
            if (devType == DeviceType.IOS) {
                devType = DeviceType.IOS_APP;
            }

            Map<String, Property> propMap = new HashMap<>();
            for (Property prop : descriptionProps) {
                if (devType != null && prop.getDeviceType() != null && devType != prop.getDeviceType() && prop.getDeviceType() != DeviceType.UNKNOWN) {
                    continue;
                }

                if ("index".equals(prop.getName())) {
                    // The value must be an Integer; any other type throws ClassCastException at
                    // this cast.
                    index = (int) prop.getValue();
                } else {
                    propMap.put(prop.getName(), prop);
                }
            }

            return new Object[]{
                    getXPath(propMap, clazz),
                    index
            };
        }

        /**
         * Applies the same device-type filter as getXPath() but returns null when there is no
         * index. This lets searchInDevice tell "index 0 requested" apart from "no index".
         */
        public Integer getIndex() {
            DeviceType devType = DeviceRegistry.getInstance().createDevice(deviceName).getDeviceType();
            Integer index = null;
            if (devType == DeviceType.IOS) {
                devType = DeviceType.IOS_APP;
            }

            for (Property prop : descriptionProps) {
                if (devType != null && prop.getDeviceType() != null && devType != prop.getDeviceType() && prop.getDeviceType() != DeviceType.UNKNOWN) {
                    continue;
                }

                if ("index".equals(prop.getName())) {
                    index = (int) prop.getValue();
                    break;
                }
            }

            return index;
        }

        public static String getXPath(Map<String, Property> po, Class<? extends AbstractTestableObject> clazz) {
            Property xpath = po.get("xpath");

            if (xpath != null && xpath.getValue() != null && !xpath.getValue().toString().isEmpty()) {
                if (xpath.getValue().toString().startsWith("xpath=")) {
                    return xpath.getValue().toString().substring("xpath=".length());
                } else {
                    return xpath.getValue().toString();
                }
            }
            String xpathProps = "";

            Map<String, PropertyMeta> infoMap = AbstractTestableObject.getPropsMeta(clazz);
            Map<String, Property> tempMap = new HashMap<String, Property>();
            tempMap.putAll(po);

            for (String propName : infoMap.keySet()) {
                // Removing each known name from the copy leaves only properties unknown to the
                // class, and those are rejected below.
                Property prop = tempMap.remove(propName);
                if (prop == null) {
                    continue;
                }
                String propValue = prop.getValue() == null ? "" : prop.getValue().toString();
                if (propName != null && !propName.isEmpty() && propValue != null && !propValue.isEmpty()) {
                    String xpathProp = getXPathProp(propName, propValue, prop.isRegex());
                    if (xpathProp == null) {
                        continue;
                    }
                    xpathProps += (xpathProps.equals("") ? "" : " and ") + xpathProp;
                }
            }

            // A property unknown to the class, for example a misspelled name, is a user-input
            // error rather than being ignored.
            if (tempMap.size() > 0) {
                throw new InternalException(null, "Invalid properties in description: " + tempMap, InternalException.USER_INPUT_ERROR);
            }

            return "//*" + (xpathProps.equals("") ? "" : ("[" + xpathProps + "]"));
        }

        /**
         * Returns the xpath condition matching a single property, or null if the property is not matched this way.
         */
        protected static String getXPathProp(String propName, String propVal, boolean isRegex) {
            if ("xpath".equals(propName) || "css".equals(propName) || "index".equals(propName)) {
                return null;
            }
            if ("micclass".equals(propName)) {
                if (MObject.class.getSimpleName().equalsIgnoreCase(propVal)) {
                    return null;
                }
                if (!isRegex) {
                    propVal += "|" + MObject.class.getSimpleName();
                }
                isRegex = true;
            }
            String patternStr = "";
            // In plain mode, each whitespace-separated word is quoted literally and the words are
            // joined by \s+. So "Log in" matches "Log   in" but not "Login".
            if (!isRegex) { //means normal mode - exactly same value will meet
                for (String s : propVal.split("\\s+")) {
                    patternStr += (patternStr.equals("") ? "" : "\\s+") + Pattern.quote(s);
                }
            } else { //means regular expression mode
                // In regex mode, the value is kept as written, except that each whitespace run
                // becomes \s+.
                patternStr = propVal.replaceAll("\\s+", "\\\\s+");
            }
            // The "(?i)" prefix makes every match ignore case; generateConcatForXPath turns the
            // pattern into the second argument of cmd:matches.
            return "cmd:matches(@" + propName + "," + ImageStudioHelpers.generateConcatForXPath("(?i)" + patternStr) + ")";
        }
    }


}
