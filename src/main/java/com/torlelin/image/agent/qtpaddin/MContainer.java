/*
 * Represents a named container test object whose only description property is its name. Instances
 * come from forName, the object ID is built from the display name, the parent is the MDriver
 * singleton, and the container has no screen rectangle.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class MContainer extends AbstractTestableObject {
	private static Map<String,PropertyMeta> propertiesMeta;
	static {
		propertiesMeta = new HashMap<String,PropertyMeta>();
		propertiesMeta.put("name", new PropertyMeta("name", VariantType.String, true));
		propertiesMeta.put("for_children_description", new PropertyMeta("for_children_description", VariantType.Boolean, false));
	}

	private MContainer(String name) {
		// The property set is built in a static helper because a constructor must call super
		// before running any other statement.
		super(name, containerPropSet(name), null);
	}
	
	@Override
	protected ObjectID generateObjectID() {
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MCONTAINER).setIdName(getDisplayName()).build();
	}
	
	private static Set<Property> containerPropSet(String name) {
		Set<Property> propSet = new HashSet<Property>();
		
		try {
			propSet.add(new Property("name", name, MContainer.class));
		} catch (Exception e) {
			// The error is only printed, so the set may be returned empty.
			e.printStackTrace();
		}
		
		return propSet;
	}
	
	public static MContainer forName(String name) {
		/*
		 * The constructor is private; instances are created through this method.
		 */
		return new MContainer(name);
	}
	
	@Override
	public tagRECT getRectangle() {
		return null;
	}
	
	@Override
	public ITestable getParent() {
		// Every container hangs directly under the driver singleton.
		return MDriver.getInstance();
	}
}
