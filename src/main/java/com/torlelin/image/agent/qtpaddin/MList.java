/*
 * A list element whose one action scrolls to an item matching a property, using the list's own
 * class property as the list descriptor.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MList extends MObject {

    public MList(Collection<Property> properties,
            Collection<Property> descriptionProperties, 
            String xPathAndIndex, ObjectID id, ObjectID.InitSource src) {
        super(properties, descriptionProperties, xPathAndIndex, id, src);
    }
    
    @FunctionMeta(description = "Scroll the list to an element with the given property.\n" +
            "NOTE: not all the properties are supported for every platform.", returnType = VariantType.Void)
    public Map<String, Object> ScrollTo(Controller ctrl,
            @ArgMeta(name="PropName", isMandatory=true) String propName,
            @ArgMeta(name="PropValue", isMandatory=true) String propValue,
            @ArgMeta(isMandatory=false, name="Index", defaultValue="0") Integer index) {
        
        try {
            // Builds "class=<value>" for the list and "PropName=PropValue" for the item, so text
            // and OK give "text=OK"; failures from the property read or the controller call are
            // wrapped in an InternalException with INTERNAL_ERROR.
            String listClass = getProperties(new String[]{"class"}).get(0).toString();
            return ctrl.elementListSelect("class=" + listClass, propName + "=" + propValue, index, false);
        } catch (Exception e) {
            throw new InternalException(e, "Can't get 'class' property of list element.", InternalException.INTERNAL_ERROR);
        }
    }
}
