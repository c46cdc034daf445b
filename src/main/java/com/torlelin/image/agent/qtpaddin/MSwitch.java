/*
 * Turns a native switch on or off through the controller's elementSetProperty step, finding the
 * element by its XPath and occurrence index. A successful map gets the catalogued return key for
 * that step. Thrown exceptions and errors the controller reports both end as status false with
 * retKey errorMessage.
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
public class MSwitch extends MObject {

	public MSwitch(Collection<Property> propsCol, Collection<Property> nativeProps, String className,
            ObjectID objectID, ObjectID.InitSource initSource) {
        super(propsCol, nativeProps, className, objectID, initSource);
    }
	
    private static Map<String,PropertyMeta> propertiesMeta;
	static{
		Class<?> osClass = MSwitch.class.getSuperclass();
		propertiesMeta = new HashMap<String,PropertyMeta>(AbstractTestableObject.getPropsMeta(osClass.asSubclass(AbstractTestableObject.class)));
		propertiesMeta.put("checked", new PropertyMeta("checked",VariantType.Boolean,false));
	}


	@FunctionMeta(description="Switch on or off.")
	public Map<String,Object> Switch(ControllerInterface ci, @ArgMeta(name="On",isMandatory = false,defaultValue="true") Boolean on){
		Map<String,Object> map = null;
		try{
			// on is sent as the text true or false; a null on throws NullPointerException, which
			// the catch turns into an error map.
			map = ci.elementSetProperty("NATIVE", 
				"xpath="+getXPathAndIndex()[0], (Integer)getXPathAndIndex()[1], "on", on.toString());
			map.put("retKey", CommandCatalog.getInstance().findStep("elementSetProperty").returnKey);
		}
		catch (Exception e){
			map = new HashMap<String, Object>();
			map.put("status", "false");
			map.put("retKey", "errorMessage");
			map.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());				
		}
		finally{
			// This runs after success and failure alike, so a controller map that reports a
			// non-empty errorMessage without throwing is still marked as failed.
			if (map != null && map.containsKey("errorMessage") && null != map.get("errorMessage") &&
				!"".equals(map.get("errorMessage"))){
				map.put("status", "false");
				map.put("retKey", "errorMessage");								
			}
		}
		return map;
	}
}
