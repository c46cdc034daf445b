/*
 * Represents a browser test object built on MObject, with metadata for pixel ratio, title and
 * browser name. Its screen rectangle is the whole device window, and its display name comes from
 * browser_name when that is set.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MBrowser extends MObject {
	private static Map<String,PropertyMeta> propertiesMeta;
	
	static {
		propertiesMeta = new HashMap<String,PropertyMeta>();
		propertiesMeta.put("device_pixel_ratio", new PropertyMeta("device_pixel_ratio", VariantType.Decimal, false));
		propertiesMeta.put("title", new PropertyMeta("title", VariantType.String, false));
		propertiesMeta.put("browser_name", new PropertyMeta("browser_name", VariantType.String, true));
	}

	public MBrowser(Collection<Property> siblingProperties, Collection<Property> descriptionProperties, String startingFolder, ObjectID parentObjectID, ObjectID.InitSource initSource) {
		super(siblingProperties, descriptionProperties, startingFolder, parentObjectID, initSource);
	}
	
	@Override
	public tagRECT getRectangle() {
		Point ans = getDevice().getDeviceWindow().getLocationOnScreen();
		Dimension real = getDevice().getDeviceWindow().getSize();
		// Passes top, bottom, left and right in that order. Example: a window at (100, 50) of size
		// 400x800 gives (50, 850, 100, 500).
		return new tagRECT(ans.y, (int) (ans.y + real.getHeight()), ans.x, (int) (ans.x + real.getWidth()));
	}
	
	/**
	 * A value that is only whitespace counts as empty, but a non-empty value is returned
	 * untrimmed.
	 */
	@Override
	public String getDisplayName() {
		/*
		 * If the browser_name property exists and is not empty, this will be the display name.
		 */
		if (getDescriptionProperty("browser_name") == null || 
				getDescriptionProperty("browser_name").getValue().toString().trim().isEmpty()) return super.getDisplayName();
		else return getDescriptionProperty("browser_name").getValue().toString();
	}
}
