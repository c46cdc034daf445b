/*
 * Wraps one AndroidUiElement from an Android UI dump as a dump tree node, and copies its scaled
 * bounds and its reported properties into named attributes. The constructor stores the element and
 * the scale, then calls init. init fills the attributes and builds a child node for each child
 * element with the same scale factors, so constructing the root node builds the whole subtree.
 * AgentFlags.uftAddon switches the attribute names to an alternate set, both in init and in
 * translateAttributeName, and it adds a micclass attribute.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.agent.android.adb.dump.AndroidUiElement;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.logging.LoggerFactory2;

import java.awt.Rectangle;

import org.apache.log4j.Logger;

public class AndroidUiElementNode extends SimpleDumpNode
{
	private static final Logger _log = LoggerFactory2
		.getLogger(AndroidUiElementNode.class);
	private AndroidUiElement uiElement = null;
	/**
	 * Scale factors applied to the element's raw coordinates. They stay 1 unless both constructor
	 * values are positive.
	 */
	private double scaleX = 1;
	private double scaleY = 1;
	/**
	 * Set only at the very end of init. A repeated call then returns early, but a call that threw
	 * partway leaves it false, so the next call runs init again.
	 */
	private boolean init = false;

	public AndroidUiElementNode(AndroidUiElement element,
		AndroidUiElementNode parent, String name, double scaleX, double scaleY)
	{
		super(parent, name);
		this.uiElement = element;
		// A zero or negative factor on either axis keeps both factors at 1, so the bounds are
		// copied unscaled.
		if ((scaleX > 0) && (scaleY > 0))
		{
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
		init();
	}

    @Override
    protected String translateAttributeName(String promitiveAttrName){
        String attrName = promitiveAttrName;
        if (AgentFlags.uftAddon){
            switch (promitiveAttrName) {
                case "hint": attrName = "placeholder"; break;
                case "id": attrName = "identifier"; break;
                case "class": attrName = "android_class"; break;
                case "contentDescription": attrName = "accessibilitylabel"; break;

                case "textColor": attrName = "foreground"; break;
                case "backColor": attrName = "background"; break;


                default: break;
            }
        }
        return super.translateAttributeName(attrName);
    }

    /**
     * Each attribute is stored under the same name it carries. Callers pass false for geometry and
     * state values such as enabled, scroll and the coordinates.
     */
    private void addAttribute(String qtpName, String value, boolean serializable){
	    putAttribute(qtpName,
                new AttributeBuilder()
                        .setName(qtpName)
                        .setValue(value)
                        .setSerializable(serializable)
                        .build()
        );
    }

	@Override
	public String getNodeName()
	{
		String nodeName = super.getNodeName();
		// Keeps only the part before the first dollar sign, e.g. Outer$Inner becomes Outer.
		if (nodeName.contains("$"))
			nodeName = nodeName.split("\\$")[0];
		return nodeName;
	}

	@Override
	public void init()
	{
		if (init)
			return;
		// The element's class name goes to the inherited init overload before the bounds and
		// attributes are set.
		init(uiElement.getClazz());
		// Coordinates are multiplied by the scale and then truncated by the int cast: x 101 with
		// scaleX 0.5 gives 50.
		setBounds(
			new Rectangle((int) (uiElement.getX() * scaleX), // Left.
				(int) (uiElement.getY() * scaleY), // Top.
				(int) (uiElement.getW() * scaleX), // Width
				(int) (uiElement.getH() * scaleY))); // Height
		// Visible bounds start out equal to the full scaled bounds.
		super.setVisibleBounds(super.getBounds());
		if (uiElement.getId() != null)
			addAttribute(AgentFlags.uftAddon ? "identifier" : "id", uiElement.getId(), true);
		if (uiElement.getText() != null)
			addAttribute("text", uiElement.getText(), true);
		if (uiElement.getTag() != null)
			addAttribute("tag", uiElement.getTag(), true);
		// Hint and error are skipped when they are null, empty or the literal text null. The other
		// string properties are checked only for null.
		if ((uiElement.getHint() != null) && (!(uiElement.getHint().isEmpty()))
			&& (!("null".equals(uiElement.getHint()))))
			addAttribute(AgentFlags.uftAddon ? "placeholder" : "hint", uiElement.getHint(), true);
		if ((uiElement.getError() != null) && (!(uiElement.getError().isEmpty()))
			&& (!("null".equals(uiElement.getError()))))
			addAttribute("error", uiElement.getError(), true);
		if (uiElement.getClazz() != null)
			addAttribute(AgentFlags.uftAddon ? "android_class" : "class", uiElement.getClazz(), true);
		if (uiElement.getKnownSuperClass() != null)
		{
			String qtpAttrName = AgentFlags.uftAddon ? "known_class" : "knownSuperClass";
			super.setKnownSuperClass(uiElement.getKnownSuperClass());
			addAttribute(qtpAttrName, super.getKnownSuperClass(), true);
		}
		if (uiElement.getChecked() != null)
			addAttribute("checked", uiElement.getChecked(), true);
		if (uiElement.getFocused() != null)
			addAttribute("focused", uiElement.getFocused(), true);
		if (uiElement.getCd() != null)
			addAttribute(AgentFlags.uftAddon ? "accessibilitylabel" : "contentDescription",
					uiElement.getCd(), true);
		if (uiElement.getScroll() != null)
			addAttribute("scroll", uiElement.getScroll(), false);

		if (uiElement.getTextColor() != null)
			try
			{
				// Converts a decimal int to 0xRRGGBB in upper-case hex and drops the top byte:
				// 16711680 gives 0xFF0000, and -1 gives 0xFFFFFF. If the value does not parse, the
				// attribute is left out and no error is raised.
				int clrValue = Integer.parseInt(uiElement.getTextColor());
				StringBuffer sb = new StringBuffer();
				sb.append("0x");
				int x = (clrValue >> 16) & 0xFF;
				String hex = Integer.toString(x, 16);
				if (hex.length() == 1)
					hex = "0" + hex;
				sb.append(hex.toUpperCase());
				x = (clrValue >> 8) & 0xFF;
				hex = Integer.toString(x, 16);
				if (hex.length() == 1)
					hex = "0" + hex;
				sb.append(hex.toUpperCase());
				x = clrValue & 0xFF;
				hex = Integer.toString(x, 16);
				if (hex.length() == 1)
					hex = "0" + hex;
				sb.append(hex.toUpperCase());
				String foreGroundHexValue = sb.toString();
				addAttribute(AgentFlags.uftAddon ? "foreground" : "textColor", foreGroundHexValue, true);
			}
			catch (Exception localException)
			{
			}
		if (uiElement.getBackColor() != null)
			try
			{
				// Same conversion as for the text color, written to the background attribute.
				int clrValue = Integer.parseInt(uiElement.getBackColor());
				StringBuffer sb = new StringBuffer();
				sb.append("0x");
				int x = (clrValue >> 16) & 0xFF;
				String hex = Integer.toString(x, 16);
				if (hex.length() == 1)
					hex = "0" + hex;
				sb.append(hex.toUpperCase());
				x = (clrValue >> 8) & 0xFF;
				hex = Integer.toString(x, 16);
				if (hex.length() == 1)
					hex = "0" + hex;
				sb.append(hex.toUpperCase());
				x = clrValue & 0xFF;
				hex = Integer.toString(x, 16);
				if (hex.length() == 1)
					hex = "0" + hex;
				sb.append(hex.toUpperCase());
				String backgroundColorHexValue = sb.toString();
				addAttribute(AgentFlags.uftAddon ? "background" : "backColor", backgroundColorHexValue, true);
			}
			catch (Exception localException1)
			{
			}
		if (uiElement.getTime() != null)
			addAttribute("time", uiElement.getTime(), true);
		if (uiElement.getDate() != null)
			addAttribute("date", uiElement.getDate(), true);
		if (uiElement.getValue() != null)
			addAttribute("value", uiElement.getValue(), true);
		if (uiElement.getMaxValue() != null)
			addAttribute("maxValue", uiElement.getMaxValue(), true);
		if (uiElement.getMinValue() != null)
			addAttribute("minValue", uiElement.getMinValue(), true);
		// enabled is always written, even when it is false.
		addAttribute("enabled", String.valueOf(uiElement.isEnabled()), false);
		if (super.getBounds() != null)
		{
			addAttribute(AgentFlags.uftAddon ? "dev_x" : "x", String.valueOf(super.getBounds().x), false);
			addAttribute(AgentFlags.uftAddon ? "dev_y" : "y", String.valueOf(super.getBounds().y), false);
			addAttribute(AgentFlags.uftAddon ? "dev_width" : "width",
					String.valueOf(super.getBounds().width), false);
			addAttribute(AgentFlags.uftAddon ? "dev_height" : "height",
					String.valueOf(super.getBounds().height), false);
			// A z equal to -1 is not written.
			if (uiElement.getZ() != -1.0F)
				addAttribute("z", String.valueOf(uiElement.getZ()), false);
		}
		// hidden is the negation of displayed. top is true only when the element is both top and
		// displayed.
		addAttribute("hidden", String.valueOf(!(uiElement.isDisplayed())), true);
		addAttribute("busy", String.valueOf(uiElement.isBusy()), true);
		AndroidUiElement[] elementChildren = uiElement.getChildren();
		addAttribute("top",
			String.valueOf((uiElement.isTop()) && (uiElement.isDisplayed())), true);
		// Each child node gets this node as parent and a null name, and its own constructor runs
		// init on it, so the recursion covers the whole subtree.
		if (elementChildren != null)
			for (AndroidUiElement child : elementChildren)
				addChild(new AndroidUiElementNode(child, this, null, scaleX, scaleY));
		// micclass is added last, only in add-on mode, from the type that TestableFactory reports
		// for this node.
		if (AgentFlags.uftAddon){
			putAttribute("micclass",
				new AttributeBuilder()
					.setName("micclass")
					.setValue(TestableFactory.getMClass(this).getSimpleName())
					.setSerializable(false)
					.build()
			);
		}
		init = true;
	}
}
