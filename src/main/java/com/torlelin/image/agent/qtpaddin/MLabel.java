/*
 * A label element that reads its own text through the controller from its xpath and index, and
 * returns a map whose status and retKey mark any error.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import imagestudio.scriptbuilder.CommandCatalog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MLabel extends MObject {

    public MLabel(Collection<Property> properties, Collection<Property> descriptionProperties, String xPath, ObjectID id, ObjectID.InitSource src) {
        super(properties, descriptionProperties, xPath,id, src);
    }
    
    @FunctionMeta(description = "Get the text of this label", returnType = VariantType.String)
    public Map<String, Object> getText(Controller ctrl) {
        Map<String, Object> res = null;
        try {
        // getXPathAndIndex yields the xpath at [0] and the Integer index at [1]; a null map from
        // the controller fails on put and lands in the catch.
        res = ctrl.elementGetText("NATIVE", "xpath=" + getXPathAndIndex()[0],(Integer)(getXPathAndIndex()[1]));
        res.put("retKey", CommandCatalog.getInstance().findStep("elementGetText").returnKey);
        return res;
        }catch(Exception e) {
            res = new HashMap<String, Object>();
            res.put("status","false");
            res.put("retKey","errorMessage");
            res.put("errorMessage",e.getClass().getSimpleName() + ":" + e.getMessage());
            return res;
        }finally {
            // Runs after either return and edits the same map the caller receives, so a controller
            // map with a non-empty errorMessage is also marked as failed.
            if(res != null && res.containsKey("errorMessage") && res.get("errorMessage") != null &&
                    !"".equals(res.get("errorMessage"))) {
                res.put("status","false");
                res.put("retKey","errorMessage");
            }
        }
    }
}
