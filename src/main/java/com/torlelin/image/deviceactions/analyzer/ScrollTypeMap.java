/*
 * Maps widget class names to the command class used when a scroll or slide gesture lands on that
 * widget. Sliders map to SlideAction, UISwitch to CheckCommand, and list, pager, scroll, grid,
 * text and table views to ScrollCommand. A class not listed returns null.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;
import com.torlelin.image.deviceactions.analyzer.actions.ScrollCommand;
import com.torlelin.image.deviceactions.analyzer.actions.SlideAction;

import java.util.HashMap;

final class ScrollTypeMap
		extends HashMap<String, Class<? extends DeviceCommand>> {

	ScrollTypeMap(final ActionCommandMap commandMap) {
		this.put("android.widget.SeekBar", SlideAction.class);
		// A swipe over a switch flips it, so it is recorded as a check rather than a scroll.
		this.put("UISwitch", com.torlelin.image.deviceactions.analyzer.actions.CheckCommand.class);
		this.put("UISlider", SlideAction.class);// slider scroll
		this.put("android.widget.ListView", ScrollCommand.class);
		this.put("android.support.v4.view.ViewPager", ScrollCommand.class);
		this.put("android.widget.ScrollView", ScrollCommand.class);
		this.put("android.widget.HorizontalScrollView", ScrollCommand.class);
		this.put("android.widget.GridView", ScrollCommand.class);
		this.put("UIScrollView", ScrollCommand.class);
		this.put("UITextView", ScrollCommand.class);
		this.put("UITableView", ScrollCommand.class);
	}
}
