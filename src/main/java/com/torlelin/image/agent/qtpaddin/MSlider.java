/*
 * Declares a slider test object whose property metadata is built once in a static initializer. It
 * extends the properties inherited from MObject with a Decimal value and Integer low_bound and
 * up_bound entries.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MSlider extends MObject {

	public MSlider(Collection<Property> propsCol, Collection<Property> nativeProps, String className,
            ObjectID objectID, ObjectID.InitSource initSource) {
        super(propsCol, nativeProps, className, objectID, initSource);
    }
	
    private static Map<String,PropertyMeta> propertiesMeta;
	static{
		// asSubclass makes class initialization fail if MObject is not an AbstractTestableObject,
		// and the copied HashMap keeps the inherited metadata unchanged.
		Class<?> osClass = MSlider.class.getSuperclass();
		propertiesMeta = new HashMap<String,PropertyMeta>(AbstractTestableObject.getPropsMeta(osClass.asSubclass(AbstractTestableObject.class)));
		propertiesMeta.put("value", new PropertyMeta("value",VariantType.Decimal,false));
		propertiesMeta.put("low_bound", new PropertyMeta("low_bound",VariantType.Integer,true));
		propertiesMeta.put("up_bound", new PropertyMeta("up_bound",VariantType.Integer,true));
	}
	
	@FunctionMeta(description="Slide to the specified value. Not implemented yet.")
	public Map<String,Object> Slide(ControllerInterface ci, @ArgMeta(name="Value",isMandatory = true) Integer newValue){
		throw new InternalException(null,"Not implemented yet.",
				"INTERNAL_ERROR");
	}
}
