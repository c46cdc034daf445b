/*
 * Focuses, sets and reads a native text field by forwarding to the controller with a NATIVE
 * locator built from the object's XPath and occurrence index. Focus and SetText return the
 * controller's map as it is, while getText also records the catalogued return key of
 * elementGetText. An exception becomes a map with status false, retKey errorMessage and the
 * exception's class name and message. The static block redefines text as a String property and
 * adds placeholder.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import imagestudio.scriptbuilder.CommandCatalog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MTextField extends MObject {

	public MTextField(Collection<Property> propsCol, Collection<Property> nativeProps, String className,
            ObjectID objectID, ObjectID.InitSource initSource) {
        super(propsCol, nativeProps, className, objectID, initSource);
    }
	
    private static Map<String,PropertyMeta> propertiesMeta;
	static{
		Class<?> osClass = MTextField.class.getSuperclass();
		propertiesMeta = new HashMap<String,PropertyMeta>(AbstractTestableObject.getPropsMeta(osClass.asSubclass(AbstractTestableObject.class)));
		propertiesMeta.remove("text");
		propertiesMeta.put("text", new PropertyMeta("text",VariantType.String,false));
		propertiesMeta.put("placeholder", new PropertyMeta("placeholder",VariantType.String,true));
	}

	@FunctionMeta(description="Set keyboard focus on this text field.")
	public Map<String, Object> Focus(ControllerInterface ci){
		Map<String, Object> map = null;
		try{
			// The field is focused by clicking it; the controller's map is cast unchecked and
			// returned without a retKey being added.
			return (Map<String, Object>) ci.click("NATIVE", "xpath="+getXPathAndIndex()[0], (Integer)getXPathAndIndex()[1], 1); 
		}
		catch (Exception e){
			map = new HashMap<String, Object>();
			map.put("status", "false");
			map.put("retKey", "errorMessage");
			map.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());				
		}
		finally{
			if (map != null && map.containsKey("erroMessage") && null != map.get("erroMessage") &&
					!"".equals(map.get("erroMessage"))){
				map.put("status", "false");
				map.put("retKey", "erroMessage");								
			}
		}
		return map;
	}
	
	@FunctionMeta(description="Set (override) the text of this field.")
	public Map<String, Object> SetText(ControllerInterface ci, @ArgMeta(name="Text",isMandatory = true) String newText){
		Map<String, Object> map = null;
		try{
			// newText replaces the field's content through elementSendText, and the returned map
			// passes through unchanged.
			return (Map<String, Object>) ci.elementSendText("NATIVE", "xpath="+getXPathAndIndex()[0], (Integer)getXPathAndIndex()[1], newText); 
		}
		catch (Exception e){
			map = new HashMap<String, Object>();
			map.put("status", "false");
			map.put("retKey", "errorMessage");
			map.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());				
		}
		finally{
			if (map != null && map.containsKey("erroMessage") && null != map.get("erroMessage") &&
					!"".equals(map.get("erroMessage"))){
				map.put("status", "false");
				map.put("retKey", "erroMessage");								
			}
		}
		return map;
	}

	@FunctionMeta(description="Get the text of this field.",returnType = VariantType.String)
	public Map<String, Object> getText(ControllerInterface ci){
		Map<String, Object> map = null;
		try{
			map = ci.elementGetText("NATIVE", "xpath="+getXPathAndIndex()[0], (Integer)getXPathAndIndex()[1]);
			// The retKey value is the returnKey that CommandCatalog lists for the elementGetText
			// step.
			map.put("retKey", CommandCatalog.getInstance().findStep("elementGetText").returnKey);
		}
		catch (Exception e){
			map = new HashMap<String, Object>();
			map.put("status", "false");
			map.put("retKey", "errorMessage");
			map.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());				
		}
		finally{
			// An errorMessage reported inside a returned map forces status to false, the same way
			// as in MSwitch.
			if (map != null && map.containsKey("errorMessage") && null != map.get("errorMessage") &&
					!"".equals(map.get("errorMessage"))){
				map.put("status", "false");
				map.put("retKey", "errorMessage");								
			}
		}
		return map;
	}	
}
