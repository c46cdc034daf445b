/*
 * Holds one node of an iOS view tree as Gson fills it from JSON, with each child node kept in
 * subviews. toString prints the tree with indentation. collectElementIn walks the tree and gathers
 * the nodes whose accessibility frame contains a point. isHidden decides which nodes that walk
 * skips.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.google.gson.annotations.SerializedName;

import java.awt.Rectangle;
import java.util.List;

public class UIElement {
	/**
	 * The JSON key is "class", which is a Java keyword, so the value is mapped onto clazz.
	 */
	@SerializedName("class")
	public String clazz = null;
	public String knownSuperClass = null;
	public String accessibilityLabel = null;
	public String accessibilityIdentifier = null;
	public String title = null;
	public String text = null;
	public String currentTitle = null;
	public AccessibilityFrame frame;
	public AccessibilityFrame accessibilityFrame;
	/**
	 * Kept as text; isHidden treats "true" in any case, or "1", as hidden.
	 */
	public String isHidden = null;
	
	public String isAccessibilityElement = null;
	
	/**
	 * -1 stays when the key is absent, because Gson builds the object through its no-argument
	 * constructor, which runs these initializers.
	 */
	public int checked = -1;
	
	public String accessibilityHint = null;
	public String accessibilityValue = null;
	public String value = null;
	public String placeholder = null;
	public IosColor experi_backgroundColor = null;
	public IosColor experi_textColor = null;
	
	/**
	 * Kept as text; only the exact string "0" counts as hidden, so "0.0" does not.
	 */
	public String alpha = null;
	public int tag = -1;
	public int isEnabled = -1;
	public int isFirstResponder = -1;
	
	
	public UIElement[] subviews;
	
	public boolean isAutomator = false;
	
	
	@Override
	public String toString(){
		return toString(0);
	}
	
	/**
	 * loc is the number of leading spaces for this node, and each child is printed at loc+4 under
	 * its own "subviews:" line. Only accessibilityFrame is printed, never frame, and only the
	 * parts of it that are non-null.
	 */
	public String toString(int loc){
		StringBuffer sb = new StringBuffer();
		String spacer ="";
		for (int i=0;i<loc;i++){
			spacer+=" ";
		}
		
		sb.append(spacer);
		sb.append("clazz: ");
		sb.append(this.clazz);
		sb.append("\n");
		
		sb.append(spacer);
		sb.append("accessibilityLabel: ");
		sb.append(this.accessibilityLabel);
		sb.append("\n");

		sb.append(spacer);
		sb.append("accessibilityIdentifier: ");
		sb.append(this.accessibilityIdentifier);
		sb.append("\n");
		
		sb.append(spacer);
		sb.append("tag: ");
		sb.append(this.tag);
		sb.append("\n");

		sb.append(spacer);
		sb.append("title: ");
		sb.append(this.title);
		sb.append("\n");
		
		sb.append(spacer);
		sb.append("text: ");
		sb.append(this.text);
		sb.append("\n");
		
		if (this.accessibilityFrame != null){
			sb.append(spacer);
			if (this.accessibilityFrame.origin != null){
				sb.append(this.accessibilityFrame.origin.toString());
				sb.append("  ");
			}
			if (this.accessibilityFrame.size != null){
				sb.append(this.accessibilityFrame.size.toString());
			}
			sb.append("\n");
		}
		
		if (subviews != null){
			for(UIElement viewChild: subviews){			
					sb.append(spacer);
					sb.append("subviews:");
					sb.append("\n");
					
					sb.append(viewChild.toString(loc+4));
					sb.append("\n");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Pre-order walk that adds a node before its children. A hidden node, or one whose frame,
	 * origin or size is null, is skipped along with its whole subtree. x == -1 turns off the point
	 * test, so y is ignored and every visible framed node is added. Frame values are truncated to
	 * int: origin (10,20) with size 100x50 contains (50,30) but not (110,30).
	 */
	public static void collectElementIn(int x, int y, UIElement element, List<UIElement> ret){
		boolean hidden = isHidden(element);
		if (!hidden && element.accessibilityFrame != null && element.accessibilityFrame.origin != null && element.accessibilityFrame.size != null){
			Rectangle winRect = new Rectangle((int) element.accessibilityFrame.origin.x, (int) element.accessibilityFrame.origin.y,(int) element.accessibilityFrame.size.width,(int) element.accessibilityFrame.size.height);
			if (x==-1 || winRect.contains(x,y)){
				ret.add(element);
				if (element.subviews!=null){
					for (UIElement child: element.subviews){
						collectElementIn(x,y,child,ret);
					}
				}
			}
		}
	}

	/**
	 * Either flag alone is enough to hide the node, and a null flag never hides it.
	 */
	public static boolean isHidden(UIElement element) {
		boolean hidden = false;
		if ( element.isHidden!= null && ( "true".equalsIgnoreCase(element.isHidden) || "1".equals(element.isHidden))){
			hidden=true;
		}
		if (  element.alpha!= null && ( "0".equalsIgnoreCase(element.alpha) )){
			hidden=true;
		}
		return hidden;
	}
}
