package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.IndexedFrame;
import com.torlelin.device.IosDeviceController;
import com.torlelin.image.SearchRegion;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.GestureParams;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.appDescription.Element;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import imagestudio.Messages;
import imagestudio.scriptbuilder.CommandCatalog;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class MObject extends AbstractTestableObject {

    public static String EMPTY_FILTER = "<Filter/>";
    private ObjectID parentID;
    private final String deviceName;
    private final ObjectID.InitSource initSource;

    @Override
    public List<ITestable> getChildren(String filter) {
    	if ((filter == null) || ("<Element/>".equals(filter)) ) {
    		filter = EMPTY_FILTER;
    	} else {
			try {
				filter = filter.replaceAll("(?<=^\\s*<)Filter|Filter(?=>\\s*$)", "Element");
				filter = filter.replaceAll("Name(?==\"*\")", "name");
				filter = filter.replaceAll("Value(?==\"*\")", "value");
				filter = filter.replaceAll("RegExp(?==\"*\")", "regExp");
				
				Element ele = TestableFactory.unmarshal(filter);
				Set<Property> propSet = TestableFactory.propSetFromElement(ele, MObject.class);
		    	TestableFactory.TestableFinder finder = new TestableFactory.TestableFinder(MObject.class, propSet, this, deviceName, null, null, null);
		    	return finder.find();
			} catch (Exception e) {
				log.error("Failed to find child elements", e);
			}
		}
    	
        return super.getChildren(filter);
    }

	public MObject(Collection<Property> runtimeProps, Collection<Property> registeredDescProps, String deviceName, ObjectID parentID, ObjectID.InitSource initSource) {
        super(null, runtimeProps, registeredDescProps);
        this.parentID = parentID;
        this.deviceName = deviceName;
        this.initSource = initSource;
	}


    protected Object[] getXPathAndIndex() {
        return TestableFactory.TestableFinder.fromTestable(this).getXPath();
    }

    protected UiNode getSearchElement(int index, int timeout) {
        List<Object> elements = new ArrayList<Object>();
        TestableFactory.TestableFinder.fromTestable(this).searchInDevice(getDevice(), elements, index, timeout);


        return (UiNode) elements.get(0);
    }



	@Override
	public String toString() {
		if (super.toString() + cachedRuntimeProperties != null) {
			return "[" + cachedRuntimeProperties.entrySet() + "]";
		}
		return "";
	}

    @Override
    public List<Object> getProperties(String[] quickPropNames) {
        List<Object> values = new ArrayList<Object>(quickPropNames.length);

        if (getObjectID().source == ObjectID.InitSource.FROM_DESCRIPTION || (System.currentTimeMillis() - cachedPropsTimeStamp) > 5 * 60 * 1000) {
            try {
                Set<Property> runtimeProps = TestableFactory.propSetFromDumpElem(getSearchElement(0, 10000), this.getClass());
                cachedPropsTimeStamp = System.currentTimeMillis();
                for (Property prop : runtimeProps) {
					cachedRuntimeProperties.put(prop.getName(), prop.getValue());
				}
            } catch (Exception e) {
                log.error("Error while resolving runtime properties: " + Arrays.toString(quickPropNames), e);
            }
        }

        for (String quickPropName : quickPropNames) {
            if (cachedRuntimeProperties.containsKey(quickPropName.toLowerCase().replace(" ", "_"))) {
                Object val = cachedRuntimeProperties.get(quickPropName.toLowerCase().replace(" ", "_"));
                if (val instanceof String) {
                    val = ((String) val).replace("\u0000", "");
                }
                values.add(val);
            } else {
                values.add("");
            }
        }

        return values;
    }
    
    @Override
	public ObjectID generateObjectID() {
    	return ObjectID.getObjectIDBuilder().
    			setDeviceName(deviceName).
    			setIdType(ObjectID.IdType.MOBJECT).
    			setInitSource(initSource).build();
	}

    public AbstractDevice getDevice() {
		return DeviceRegistry.getInstance().createDevice(deviceName);
	}


    public String getDeviceName() {
		return deviceName;
	}

	@Override
    public ITestable getParent() {
		return QtpAddinController.getInstance().getStoredTestable(parentID); 
	}

    @Override
    public String getDisplayName() {
        if (displayName != null) {
        	return displayName;
        }

        if (getDescriptionProperty("identifier") != null && !getDescriptionProperty("identifier").getValue().toString().trim().isEmpty()) {
        	return getDescriptionProperty("identifier").getValue().toString();
        }

        if (getDescriptionProperty("accessibilitylabel") != null && !getDescriptionProperty("accessibilitylabel").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("accessibilitylabel").getValue().toString();
        }

        if (getDescriptionProperty("text") != null && !getDescriptionProperty("text").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("text").getValue().toString();
        }

        if (getDescriptionProperty("android_class") != null && !getDescriptionProperty("android_class").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("android_class").getValue().toString();
        }

        if (getDescriptionProperty("ios_class") != null && !getDescriptionProperty("ios_class").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("ios_class").getValue().toString();
        }

        if (getDescriptionProperty("wp_class") != null && !getDescriptionProperty("wp_class").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("wp_class").getValue().toString();
        }

        if (getDescriptionProperty("name") != null && !getDescriptionProperty("name").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("name").getValue().toString();
        }

        if (getDescriptionProperty("html_id") != null && !getDescriptionProperty("html_id").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("html_id").getValue().toString();
        }

        if (getDescriptionProperty("class") != null && !getDescriptionProperty("class").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("class").getValue().toString();
        }

        if (getDescriptionProperty("type") != null && !getDescriptionProperty("type").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("type").getValue().toString();
        }

        if (getDescriptionProperty("html_tag") != null && !getDescriptionProperty("html_tag").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("html_tag").getValue().toString();
        }

        return getElementType() + "#" + hashCode();
    }

    public tagRECT getDeviceLocation() {
        List<Object> quickProps = getProperties(new String[] { "dev_x", "dev_y", "dev_width","dev_height" });
        Point topLeft = new Point((Integer) quickProps.get(0), (Integer) quickProps.get(1));
        Point bottomRight = new Point(topLeft.x + (Integer) quickProps.get(2), topLeft.y + (Integer) quickProps.get(3));
        return new tagRECT(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);
    }

    @Override
    public tagRECT getRectangle() {
        List<Object> quickProps = getProperties(new String[] { "dev_x", "dev_y", "dev_width", "dev_height" });

        Point topLeft = new Point((Integer) quickProps.get(0), (Integer) quickProps.get(1));
        Point bottomRight = new Point(topLeft.x + (Integer) quickProps.get(2), topLeft.y + (Integer) quickProps.get(3));

        topLeft = getDevice().getDeviceWindow().getPanel().getScreenPoint(topLeft);
        bottomRight = getDevice().getDeviceWindow().getPanel().getScreenPoint(bottomRight);

        return new tagRECT(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);
    }

    @Override
    public Map<String, Object> execute(String methodName, Object[] args, Controller controller) {
        Snapshot imageAfter = null;
        tagRECT deviceRect = null;
        try {
            if (getDevice().getDeviceWindow() != null) {
                deviceRect = getDeviceLocation();
                getDevice().getDeviceWindow().getPanel().presentTemptRec(deviceRect.toRectangle());
            }
        } catch (Exception e) {
            log.warn("Exception while highlighting image", e);
        }

        try {
            imageAfter = Snapshot.of(getDevice().getScreen(true));
        } catch (Exception e) {
            log.warn("Exception while saving report image", e);
        }

        Map<String, Object> result = super.execute(methodName, args, controller);

        if (result.containsKey("status") && result.get("status").toString().equals("false")) {
            throw new InternalException(null, (String) result.get("errorMessage"), InternalException.OPERATION_FAILURE);
        }


        if(imageAfter != null && deviceRect != null) {
            SearchRegion highlightOptions = SearchRegion.fromRectangle(deviceRect.toRectangle()).asHighlight();
            GestureParams gp = new GestureParams(null, null, null, null, false, false, highlightOptions);
            result.put("outFile", controller.saveImage(imageAfter, gp, null,"outFile", true).getAbsolutePath());
        }

        return result;
    }


    @FunctionMeta(description = "Use this instead of GetROProperty to receive the property value as an object rather then a string.", returnType = VariantType.Variant)
    public Map<String, Object> GetRuntimeProperty(Controller controller
            , @ArgMeta(name = "PropName",isMandatory = true)String propName) {
        return QtpAddinController.buildSimpleResponseMap("prop_value", getProperties(new String[]{propName}).get(0));
    }


    protected void verifyLocation(int x, int y) {
        if(!getDevice().getScreenBounds().contains(new Point(x,y))) {
            throw new InternalException(null, "Cannot perform UI operation. Element's center is outside device screen bounds.", InternalException.OPERATION_FAILURE);
        }
    }

    @FunctionMeta(description = "Perform UI click on the center of this element", returnType = VariantType.Void)
    public Map<String, Object> click(Controller controller, @ArgMeta(name = "ClickCount", isMandatory = false,defaultValue = "1")Integer clickCount
            , @ArgMeta(name = "ClickDuration", isMandatory = false,defaultValue = "100")Integer clickDuration
            , @ArgMeta(name = "XOffset",isMandatory = false, defaultValue = "0")Integer XOffset
            , @ArgMeta(name = "YOffset",isMandatory = false, defaultValue = "0")Integer YOffset) {

        tagRECT deviceLocation = getDeviceLocation();
        int x = (deviceLocation.right + deviceLocation.left) / 2;
        int y = (deviceLocation.top + deviceLocation.bottom) / 2;
        verifyLocation(x+XOffset, y+YOffset);
        getDevice().clickElement(null, -1, x+XOffset, y+YOffset, clickCount, false, clickDuration);
        return QtpAddinController.buildSimpleResponseMap("status", "true");
    }

    @FunctionMeta(description = "Perform UI pinch on the center of this element", returnType = VariantType.Void)
    public Map<String, Object> pinch(Controller controller, @ArgMeta(name = "In", isMandatory = true)Boolean in
            , @ArgMeta(name = "Radius", isMandatory = true)Integer radius
            , @ArgMeta(name = "XOffset",isMandatory = false, defaultValue = "0")Integer XOffset
            , @ArgMeta(name = "YOffset",isMandatory = false, defaultValue = "0")Integer YOffset) {
        tagRECT deviceLocation = getDeviceLocation();
        int x = (deviceLocation.right + deviceLocation.left) / 2;
        int y = (deviceLocation.top + deviceLocation.bottom) / 2;
        verifyLocation(x+XOffset, y+YOffset);
        Point from = new Point(x, y - radius);
        Point to = new Point(x, y + radius);

        getDevice().getDeviceWindow().getPanel().presentTempArrow(from, to, true, in);

        getDevice().pinch(in, x+XOffset, y+YOffset, radius);
        return QtpAddinController.buildSimpleResponseMap("status", "true");
    }

    @FunctionMeta(description = "Perform UI swipe from the center of this element in a specified direction", returnType = VariantType.Void)
    public Map<String, Object> swipe(Controller controller, @ArgMeta(name = "Direction", isMandatory = true)String direction,
                                     @ArgMeta(name = "_UNUSED_Offset",isMandatory = false, defaultValue = "0")Integer offset,
                                     @ArgMeta(name = "_UNUSED_Time",isMandatory = false, defaultValue = "1500")Integer timeToSwipeMs) {
        tagRECT tRect = getDeviceLocation();
        int x = (tRect.right + tRect.left) / 2;
        int y = (tRect.top + tRect.bottom) / 2;
        verifyLocation(x, y);
        Point from = new Point();
        Point to = new Point();
        // "Up", "Down", "Right" or "Left"
        switch (direction.toLowerCase()) {
            case "up": {
                int deltaY = (tRect.top - tRect.bottom)/2;
                from.x = x;
                from.y = y;
                to.x = x;
                to.y = y - deltaY;
                break;
            }
            case "down": {
                int deltaY = (tRect.top - tRect.bottom)/2;
                from.x = x;
                from.y = y;
                to.x = x;
                to.y = y + deltaY;
                break;
            }
            case "right": {
                int deltaX = (tRect.right - tRect.left)/2;
                from.x = x;
                from.y = y;
                to.x = x - deltaX;
                to.y = y;
                break;
            }
            case "left": {
                int deltaX = (tRect.right - tRect.left)/2;
                from.x = x;
                from.y = y;
                to.x = x + deltaX;
                to.y = y;
                break;
            }
            default: {
            	throw new InternalException(null, "Wrong direction argument. Use one of: 'Up', 'Down', 'Right' or 'Left'.", InternalException.USER_INPUT_ERROR);
            }
        }
        getDevice().getDeviceWindow().getPanel().presentTempArrow(from, to, false, false);

        getDevice().drag(0, from.x,from.y,to.x,to.y,1500);
        return QtpAddinController.buildSimpleResponseMap("status", "true");
    }

    @FunctionMeta(description = "Perform UI dragging from the center of this element to the center of the element passed as argument", returnType = VariantType.Void)
    public Map<String, Object> dragDrop(Controller controller, @ArgMeta(name = "DestinationObject", isMandatory = true)MObject destination
            , @ArgMeta(name = "StartDelay", isMandatory = false,defaultValue = "1500")Integer startDelay
            , @ArgMeta(name = "DragTime",isMandatory = false, defaultValue = "1500")Integer mouseDownDelay) {
        Map<String, Object> map =  null;
        int initialDelay = controller.getDragStartDelay();
        Map<String, Object> out;
        try {
            if(startDelay != null) {
                controller.setDragStartDelay(startDelay);
            }
            out = controller.dragDrop("NATIVE", "xpath=" +getXPathAndIndex()[0],
                (Integer)getXPathAndIndex()[1], "xpath=" + destination.getXPathAndIndex()[0], (Integer)destination.getXPathAndIndex()[1],
                mouseDownDelay);
        }catch (Exception e){
            map = new HashMap<>();
            map.put("status", "false");
            map.put("retKey", "errorMessage");
            map.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            out = map;

        }
        finally {
            controller.setDragStartDelay(initialDelay);

            if(map != null && map.containsKey("erroMessage") && map.get("erroMessage") != null && !"".equals(map.get("erroMessage"))) {
                map.put("status", "false");
                map.put("retKey", "erroMessage");
            }
        }
        return out;

    }

    @FunctionMeta(description = "Perform UI drag with specified offset in X and Y pixel coordinates", returnType = VariantType.Void)
    public Map<String, Object> drag(Controller controller, @ArgMeta(name = "XOffset", isMandatory = true)Integer XOffset
            , @ArgMeta(name = "YOffset", isMandatory = true)Integer YOffset
            , @ArgMeta(name = "StartDelay", isMandatory = false,defaultValue = "1500")Integer startDelay
            , @ArgMeta(name = "DragDuration",isMandatory = false, defaultValue = "2000")Integer mouseDownDelay) {

        Map<String, Object> map = null;
        int initialDelay = controller.getDragStartDelay();
        Map<String, Object> out;
        try{
            if(startDelay != null) {
                controller.setDragStartDelay(startDelay);
            }
            out = controller.drag("NATIVE", "xpath=" + getXPathAndIndex()[0],
                (Integer)getXPathAndIndex()[1],XOffset,YOffset, mouseDownDelay);
        }catch (Exception e){
            map = new HashMap<>();
            map.put("status", "false");
            map.put("retKey", "errorMessage");
            map.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            out = map;
        }
        finally {
            controller.setDragStartDelay(initialDelay);
            if(map != null && map.containsKey("erroMessage") && map.get("erroMessage") != null && !"".equals(map.get("erroMessage"))) {
                map.put("status", "false");
                map.put("retKey", "erroMessage");
            }
        }
        return out;
    }

    @FunctionMeta(description = "Verify the existance of this element on the device", returnType = VariantType.Boolean)
    public Map<String, Object> isExist(Controller controller, @ArgMeta(name = "Timeout", isMandatory = false, defaultValue = "10") Integer timeoutInSec) {
    	throw new InternalException(null, "Obsolete function. Please use 'Exist' instead.", InternalException.USER_INPUT_ERROR);
    }
    
    @FunctionMeta(description = "Make this element visible on it's container (Device, Web view or List view)", returnType = VariantType.Void)
    public Map<String, Object> scrollIntoView(Controller controller) {
        Map<String, Object> map = null;
        Map<String, Object> out = null;

        try {
        	int index = 0;
        	try {
        		index = Integer.valueOf(getDescriptionProperty("index").getValue().toString());
        	} catch (Exception e) {
        		log.error("Can't parse int", e);
        		index = 0;
        	}
        	
        	if (getDescriptionProperty("text") != null && (getDescriptionProperty("text").getValue() instanceof String)) {
        		Map<String, Object> out1 = controller.elementListSelect(null, "text=" + getDescriptionProperty("text").getValue().toString(), index, false);
                map = out1;
                out = out1;
        	} else if (getDescriptionProperty("identifier") != null && (getDescriptionProperty("identifier").getValue() instanceof String) 
        			&& (controller.getUiHandler() instanceof AndroidDeviceController)) {
        		Map<String, Object> out1 = controller.elementListSelect(null, "id=" + getDescriptionProperty("identifier").getValue().toString(), index, false);
                map = out1;
                out = out1;
        	} else if (getDescriptionProperty("identifier") != null && (getDescriptionProperty("identifier").getValue() instanceof String) 
        			&& (controller.getUiHandler() instanceof IosDeviceController)) {
        		Map<String, Object> out2 = controller.elementListSelect(null, "accessibilityIdentifier=" + getDescriptionProperty("identifier").getValue().toString(), index, false);
                map = out2;
                out = out2;
        	} else if (getDescriptionProperty("accessibilitylabel") != null && (getDescriptionProperty("accessibilitylabel").getValue() instanceof String) 
        			&& (controller.getUiHandler() instanceof IosDeviceController)) {
        		Map<String, Object> out3 = controller.elementListSelect(null, "accessibilityLabel=" + getDescriptionProperty("accessibilitylabel").getValue().toString(), index, false);
                map = out3;
                out = out3;
        	} else {
        		throw new InternalException(null, "Currently only supported for elements with one of the following properties: text, identifier or accessibilitylabel.",
        				InternalException.USER_INPUT_ERROR);
        	}
        } catch (Exception e){
            map = new HashMap<>();
            map.put("status", "false");
            map.put("retKey", "errorMessage");
            map.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            out = map;
        }
        finally {
            if(map != null && map.containsKey("erroMessage") && map.get("erroMessage") != null && !"".equals(map.get("erroMessage"))) {
                map.put("status", "false");
                map.put("retKey", "erroMessage");
            }
        }

        return out;
    }



    @FunctionMeta(description = "Count the times this element exists in the focused container (Device or Web view)", returnType = VariantType.Integer)
    public Map<String, Object> count(Controller controller) {

        Map<String, Object> map = null;
        Map<String, Object> out;
        UiNode[] uiElements;

        try {
            assert controller instanceof QtpAddinController;
            QtpAddinController qtpController = (QtpAddinController) controller;
            IndexedFrame dump;

            if ((dump = qtpController.getFocusedDevice().frameGrabber.requestDump(qtpController.getDumpOverdueTime(), qtpController.getDumpTimeout())) == null)
                throw new Exception(Messages.getString("uft.addin.DumpNotFound.error.message", new Object[]{qtpController.getFocusedDevice()}));

            Object[] xpathResult = getXPathAndIndex();

            uiElements = XPathUtils.selectElements((String) xpathResult[0], dump.frame, true,false);

            map = new HashMap<>();
            map.put("status", "true");
            map.put("retKey", "count");
            map.put("count", uiElements.length);

            out = map;
        } catch (Exception e) {
            map = new HashMap<>();
            map.put("status", "false");
            map.put("retKey", "errorMessage");
            map.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            out = map;
        }
        finally{
            if(map != null && map.containsKey("erroMessage") && map.get("erroMessage") != null && !"".equals(map.get("erroMessage"))) {
                map.put("status", "false");
                map.put("retKey", "erroMessage");
            }
        }

        return out;
    }
    @FunctionMeta(description = "Run OS native API script on this object", returnType = VariantType.Variant)
    public Map<String, Object> APICall(Controller controller, @ArgMeta(name = "Script",isMandatory = true)String script) {

        Map<String, Object> response = null;
        Map<String, Object> rc;
        try{
            Object[] xpathResult = getXPathAndIndex();
            response = controller.runNativeAPICall("NATIVE", "xpath=" + xpathResult[0],(Integer)xpathResult[1], script);

            ScriptStep sct = CommandCatalog.getInstance().findStep("runNativeAPICall");
            response.put("retKey", sct.returnKey);
            rc = response;
        }catch (Exception e){
            response = new HashMap<>();
            response.put("status", "false");
            response.put("retKey", "errorMessage");
            response.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            rc = response;
        }
        finally {
            if(response != null && response.containsKey("erroMessage") && response.get("erroMessage") != null && !"".equals(response.get("erroMessage"))) {
                response.put("status", "false");
                response.put("retKey", "erroMessage");
            }
        }

        return rc;
    }
    
	public void setParentID(ObjectID parentID) {
		this.parentID = parentID;
	}

    private static Map<String, PropertyMeta> propertiesMeta;
    static {
        propertiesMeta = new HashMap<String, PropertyMeta>();
        propertiesMeta.put("identifier", new PropertyMeta("identifier", VariantType.String, true));
        propertiesMeta.put("class", new PropertyMeta("class", VariantType.String, true));
        propertiesMeta.put("micclass", new PropertyMeta("micclass", VariantType.String, false));
        propertiesMeta.put("known_class", new PropertyMeta("known_class", VariantType.String, false));
        propertiesMeta.put("accessibilitylabel", new PropertyMeta("accessibilitylabel", VariantType.String, true));
        propertiesMeta.put("index", new PropertyMeta("index", VariantType.Integer, true));
        propertiesMeta.put("text", new PropertyMeta("text", VariantType.String, true));
        propertiesMeta.put("xpath", new PropertyMeta("xpath", VariantType.String, false));
        propertiesMeta.put("top", new PropertyMeta("top", VariantType.Boolean, false));
        propertiesMeta.put("scrollable", new PropertyMeta("scrollable", VariantType.Boolean, false));
        propertiesMeta.put("background", new PropertyMeta("background", VariantType.String, false));
        propertiesMeta.put("foreground", new PropertyMeta("foreground", VariantType.String, false));
        propertiesMeta.put("dev_x", new PropertyMeta("dev_x", VariantType.Integer, false));
        propertiesMeta.put("dev_y", new PropertyMeta("dev_y", VariantType.Integer, false));
        propertiesMeta.put("dev_width", new PropertyMeta("dev_width", VariantType.Integer, false));
        propertiesMeta.put("dev_height", new PropertyMeta("dev_height", VariantType.Integer, false));
        propertiesMeta.put("abs_x", new PropertyMeta("abs_x", VariantType.Integer, false));
        propertiesMeta.put("abs_y", new PropertyMeta("abs_y", VariantType.Integer, false));
        propertiesMeta.put("width", new PropertyMeta("width", VariantType.Integer, false));
        propertiesMeta.put("height", new PropertyMeta("height", VariantType.Integer, false));
        propertiesMeta.put("on_screen", new PropertyMeta("on_screen", VariantType.Boolean, false));
        propertiesMeta.put("enabled", new PropertyMeta("enabled", VariantType.Boolean, false));
    }
    
    private static Logger log = Logger.getLogger(MObject.class);

}
