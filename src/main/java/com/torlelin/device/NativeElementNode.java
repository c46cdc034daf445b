/*
 * Builds one node of a device UI tree from a UIElement, copying its frame, text, state and colours
 * into named attributes, with alternate names when AgentFlags.uftAddon is set. init fills a node
 * once and creates a child node for each subview, sharing this node's rectangle mapper.
 * getPropertyValue translates the default names to the alternate ones, so callers may ask with
 * either set. The static helpers walk a finished tree. propagateHidden adds parentHidden below
 * hidden nodes, and updateOnScreen adds an onScreen flag from bounds overlap. markTopElements
 * reads that onScreen value when deciding which nodes get top set to "true".
 */
package com.torlelin.device;

import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.qtpaddin.TestableFactory;

import com.torlelin.config.AgentFlags;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import com.torlelin.image.deviceactions.analyzer.ElementAnalyzer;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;

public class NativeElementNode extends DeviceUiNode
{
	private static Logger log = Logger.getLogger(NativeElementNode.class);
	
	/**
	 * init reads this without a null check, so init needs a non-null element.
	 */
	private UIElement element = null;
	
	/**
	 * clazz goes to the base class. isAutomator is copied only when an element is given, and it
	 * decides which attributes init marks writable.
	 */
	public NativeElementNode(UIElement r, DeviceUiNode parent, RectangleMapper rm, String clazz)
	{
		super(parent,rm,clazz);
		element=r;
		if(element!=null){
			isAutomator=element.isAutomator;
		}
	
	}
	
	/**
	 * Only under uftAddon, maps the default names to the keys init stores in that mode, e.g.
	 * "class" becomes "ios_class". Other names, and all names when the flag is off, pass through
	 * unchanged.
	 */
	@Override
	public final String getPropertyValue(String name) {
        if(AgentFlags.uftAddon){
	        switch(name){
	        	case "accessibilityLabel":
	        		name="accessibilitylabel";
	        		break;
	        	case "accessibilityIdentifier":
	        		name="identifier";
	        		break;
	        	case "class":
	        		name="ios_class";
	        		break;
	        	case "textColor":
	        		name="foreground";
	        		break;
	        	case "backgroundColor":
	        		name="background";
	        		break;
	        }
        }
		return super.getPropertyValue(name);
	}
	
	/**
	 * Later calls return at once, because locked is set only after every attribute has been
	 * written.
	 */
	@Override
	public final void init(){
		if(locked)	return;
		this.init(element.clazz);
		
		if(element.subviews != null)
		{
			for(UIElement r : element.subviews)
			{
				// Children get a null clazz and this node's boundsMapper, so device rectangles map
				// the same way down the tree.
				children.add(new NativeElementNode(r, this, boundsMapper, null));
			}
		}
		
		// The int casts truncate the frame toward zero, e.g. an x of 10.9 becomes 10. bounds is
		// this device rectangle after mapping.
		this.deviceBounds=new Rectangle((int) element.accessibilityFrame.origin.x, (int) element.accessibilityFrame.origin.y, (int) element.accessibilityFrame.size.width, (int) element.accessibilityFrame.size.height);
		bounds=boundsMapper.map(this.deviceBounds);
		
		if (element.accessibilityLabel != null) {

			// Under uftAddon the key is the one getPropertyValue translates "accessibilityLabel"
			// to, so lookups by either name find it.
			final String attribName = AgentFlags.uftAddon?"accessibilitylabel":"accessibilityLabel";
			final NodeAttribute attrib = new NodeAttribute();
			attrib.type = attribName;
			attrib.value = element.accessibilityLabel;
			// Attributes taken from the element are writable only when it is not an automator
			// element. Geometry, colour, hidden and onScreen attributes are always read-only.
			attrib.writable = !isAutomator;
			properties.put(attribName, attrib);
		}
		
        if (element.accessibilityIdentifier != null) {

			final String attribName = AgentFlags.uftAddon?"identifier":"accessibilityIdentifier";
			final NodeAttribute attrib = new NodeAttribute();
			attrib.type = attribName;
			attrib.value = element.accessibilityIdentifier;
			attrib.writable = !isAutomator;
			properties.put(attribName, attrib);
		}
        
        if(	element.text != null){
				final NodeAttribute attrib = new NodeAttribute();
				attrib.type = "text";
				attrib.value = element.text;
				attrib.writable = !isAutomator;
				properties.put("text", attrib);
		}
        
        // A checked value of -1 means no state. 0 gives "off" and any other value gives "on", e.g.
        // 2 gives "on".
        if(	element.checked != -1){
				final NodeAttribute attrib = new NodeAttribute();
				attrib.type = "status";
				attrib.value = element.checked==0 ? "off":"on";
				attrib.writable = !isAutomator;
				properties.put("status", attrib);
		}
        
        if(	element.placeholder != null){
				final NodeAttribute attrib = new NodeAttribute();
				attrib.type = "placeholder";
				attrib.value = element.placeholder;
				attrib.writable = !isAutomator;
				properties.put("placeholder", attrib);
		}
        
        // A null tag means none. Unlike the other element attributes, writable is left at its default.
        if(	element.tag != null){
				final NodeAttribute attrib = new NodeAttribute();
				attrib.type = "tag";
				attrib.value = String.valueOf(element.tag);
				properties.put("tag", attrib);
		}
        
        if(	element.clazz != null){
        	String attribName = AgentFlags.uftAddon?"ios_class":"class";
				final NodeAttribute attrib = new NodeAttribute();
				attrib.type = attribName;
				attrib.value = element.clazz;
				attrib.writable = !isAutomator;
				properties.put(attribName, attrib);
		}
        
        if(	element.knownSuperClass != null){
    		// markTopElements reads this key in preference to the class attribute when it
    		// classifies the node.
    		String attribName = AgentFlags.uftAddon?"known_class":"knownSuperClass";
				final NodeAttribute attrib = new NodeAttribute();
				attrib.type = attribName;
				attrib.value = element.knownSuperClass;
				attrib.writable = !isAutomator;
				properties.put(attribName, attrib);
		}
        
        // The attribute is written only when isFirstResponder is true; otherwise it is absent rather
        // than "false".
        if(element.isFirstResponder){
			final NodeAttribute attrib = new NodeAttribute();
			attrib.type = "focused";
			attrib.value="true";
			properties.put("focused", attrib);
        }
        
        // The alpha attribute is left out both when alpha is null and when it is empty.
        if(element.alpha!=null){
        	if(!element.alpha.isEmpty()){
				final NodeAttribute attrib = new NodeAttribute();
				attrib.type = "alpha";
				attrib.value=element.alpha;
				properties.put("alpha", attrib);
        	}
        }
        
        // Each channel in the range 0.0 to 1.0 is scaled by 255, truncated, masked to one byte and
        // written as two upper-case hex digits. For example, red 1.0, green 0.5 and blue 0 give
        // 0xFF7F00. An exception while building the value leaves the attribute out.
        if(element.experi_textColor!=null){
        	try{
        		StringBuffer s = new StringBuffer();
        		s.append("0x");
        		int r = (int)(element.experi_textColor.red*255.0) & 0xFF;
        		String rs = Integer.toString(r, 16).toUpperCase();
        		if(rs.length()==1){
        			rs = "0"+rs;
        		}
        		s.append(rs);
        		int g = (int)(element.experi_textColor.green*255.0) & 0xFF;
        		String gs = Integer.toString(g, 16).toUpperCase();
        		if(gs.length()==1){
        			gs = "0"+gs;
        		}
        		s.append(gs);
        		int b = (int)(element.experi_textColor.blue*255.0) & 0xFF;
        		String bs = Integer.toString(b, 16).toUpperCase();
        		if(bs.length()==1){
        			bs = "0"+bs;
        		}
        		s.append(bs);
            	
            	String attribname = AgentFlags.uftAddon?"foreground":"textColor";
            	final NodeAttribute attrib = new NodeAttribute();
            	attrib.type = attribname;
            	attrib.value = s.toString();
            	attrib.writable = false;
            	properties.put(attribname, attrib);
        	}catch(Exception e){
        		
        	}
        }
        
        // Same encoding as the text colour, stored under background or backgroundColor.
        if(element.experi_backgroundColor!=null){
        	try{
        		StringBuffer s = new StringBuffer();
        		s.append("0x");
        		int r = (int)(element.experi_backgroundColor.red*255.0) & 0xFF;
        		String rs = Integer.toString(r, 16).toUpperCase();
        		if(rs.length()==1){
        			rs = "0"+rs;
        		}
        		s.append(rs);
        		int g = (int)(element.experi_backgroundColor.green*255.0) & 0xFF;
        		String gs = Integer.toString(g, 16).toUpperCase();
        		if(gs.length()==1){
        			gs = "0"+gs;
        		}
        		s.append(gs);
        		int b = (int)(element.experi_backgroundColor.blue*255.0) & 0xFF;
        		String bs = Integer.toString(b, 16).toUpperCase();
        		if(bs.length()==1){
        			bs = "0"+bs;
        		}
        		s.append(bs);
            	
            	String attribname = AgentFlags.uftAddon?"background":"backgroundColor";
            	final NodeAttribute attrib = new NodeAttribute();
            	attrib.type = attribname;
            	attrib.value = s.toString();
            	attrib.writable = false;
            	properties.put(attribname, attrib);
        	}catch(Exception e){
        		
        	}
        }
        {
    		// Always written.
    		final NodeAttribute attrib = new NodeAttribute();
    		attrib.type = "enabled";
    		attrib.value=Boolean.valueOf(element.isEnabled).toString().toLowerCase();
    		properties.put("enabled", attrib);
        }
        // Coordinates come from the mapped bounds, not the device frame. Under uftAddon they are
        // stored under keys with a dev_ prefix.
        if(bounds!=null){
            	final NodeAttribute xAttrib = new NodeAttribute();
            	String s = AgentFlags.uftAddon?"dev_x":"x";
            	xAttrib.type = s;
            	xAttrib.value=String.valueOf(bounds.x);
            	xAttrib.writable=false;
            	properties.put(s, xAttrib);
            	s = AgentFlags.uftAddon?"dev_y":"y";
            	final NodeAttribute yAttrib = new NodeAttribute();
            	yAttrib.type = s;
            	yAttrib.value=String.valueOf(bounds.y);
            	yAttrib.writable=false;
            	properties.put(s, yAttrib);
            	s = AgentFlags.uftAddon?"dev_width":"width";
            	final NodeAttribute widthAttrib = new NodeAttribute();
            	widthAttrib.type = s;
            	widthAttrib.value=String.valueOf(bounds.width);
            	widthAttrib.writable=false;
            	properties.put(s, widthAttrib);
            	s = AgentFlags.uftAddon?"dev_height":"height";
            	final NodeAttribute heightAttrib = new NodeAttribute();
            	heightAttrib.type = s;
            	heightAttrib.value=String.valueOf(bounds.height);
            	heightAttrib.writable=false;
            	properties.put(s, heightAttrib);
        }
        {
        	final NodeAttribute attrib = new NodeAttribute();
    		attrib.type = "hidden";
    		// This is the value that propagateHidden reads to start marking descendants.
    		attrib.value=String.valueOf(UIElement.isHidden(element));
    		attrib.writable=false;
    		properties.put("hidden", attrib);
        }
        if(AgentFlags.uftAddon){
        	// Added only under uftAddon, naming the class TestableFactory chooses for this node.
        	properties.put("micclass", new NodeAttribute("micclass", TestableFactory.getMClass(this).getSimpleName(), false));
        }
		locked = true;
	}

	/**
	 * Call with recblocker false at the root. Once a node's hidden value is "true" in any letter
	 * case, every descendant gets parentHidden set to "true". The hidden node itself is not
	 * marked, and nodes already below a hidden one are not checked for their own hidden value.
	 */
	public static void propagateHidden(UiNode node,boolean recblocker){
		if(recblocker){
			final NodeAttribute attrib = new NodeAttribute();
			attrib.type = "parentHidden";
			attrib.value="true";
			attrib.writable=false;
			node.getAttributes().put("parentHidden", attrib);
		}else {
			final NodeAttribute attrib = (NodeAttribute)node.getAttributes().get("hidden");
			if(attrib!=null){
				if("true".equalsIgnoreCase(attrib.value)){
					recblocker=true;
				}
			}
		}
		
		for(UiNode n:node.getChildren()){
			propagateHidden(n,recblocker);
		}
	}
	
	/**
	 * Sets onScreen to "true" when the node's bounds intersect the reference rectangle, and to
	 * "false" otherwise or when either is null. For example, reference 0,0,100,100 and bounds
	 * 150,0,10,10 give "false". A null reference falls back to the parent's bounds. Once it is
	 * non-null it is passed down unchanged, so descendants are tested against that rectangle
	 * rather than their own parent's.
	 */
	public static void updateOnScreen(UiNode node,Rectangle current) {
		if(current==null&&node.getParent()!=null){
			current=node.getParent().getBounds();
		}
		
		String onScreen="false";
		Rectangle bounds=null;
		
		if((bounds=node.getBounds())!=null){
			if(current!=null&&current.intersects(bounds)){
				onScreen="true";
			}
		}
		String attribName=AgentFlags.uftAddon?"on_screen":"onScreen";
	    // Returning here also skips the recursion, so a node that already has the attribute leaves
	    // its whole subtree untouched and a repeated call adds nothing.
	    if(node.getAttributes().containsKey(attribName)) return;
	    final NodeAttribute attrib = new NodeAttribute();
	    attrib.type = attribName;
	    attrib.value=onScreen;
	    attrib.writable=false;
	    node.getAttributes().put(attribName, attrib);
	    
		for(UiNode n:node.getChildren()){
			updateOnScreen(n,current);
		}
	}

	/**
	 * Walks the tree with children reversed at every level.
	 */
	public static void markTop(UiNode node) {
		markTopElements(node, true);
	}

	/**
	 * Visits children before parents and gives each node a read-only top attribute set to "false".
	 * A node with null bounds or zero area, a scrollable node, or one whose onScreen is "false"
	 * stays "false". Any other node starts as top only if ElementAnalyzer does not recognise its
	 * base class name. It is then checked against the nodes kept so far.
	 */
	public static void markTopElements(UiNode node, boolean checkverticalStack) {
		
		List<UiNode> traversalList=new LinkedList<UiNode>();
		collectPostOrder(node,traversalList,checkverticalStack);
		Set<UiNode> topElements =new HashSet<UiNode>(); 
		
		for (UiNode subNode : traversalList) {
			final UiNode newNode=subNode;
			// A node that already has top ends the pass. A second call stops at once, while a pass
			// cut short here leaves its earlier nodes with fresh "false" values.
			if(newNode.getAttributes().containsKey("top")){
				log.warn("Some elements already have a 'top' property. Returning.");
				return;
			}
			final NodeAttribute attrib = new NodeAttribute();
			attrib.type = "top";
			attrib.value="false";
			attrib.writable=false;
			newNode.getAttributes().put("top", attrib);
			Rectangle newRect=newNode.getBounds();
			// The class used in the ElementAnalyzer checks prefers the known superclass and falls
			// back to class.
			String newClass =newNode.getPropertyValue(AgentFlags.uftAddon? "known_class":"knownSuperClass");
			if(newClass==null) newClass=newNode.getPropertyValue("class");
			if(newRect!=null){		
				// The centre point, e.g. (15,25) for bounds 10,20,10,10, is what a kept node must
				// contain to cover this node.
				Point testPoint = new Point((int)newRect.getCenterX(),(int)newRect.getCenterY());
				boolean isTop=true;
				if((newNode.getBounds().getWidth()*newNode.getBounds().getHeight())==0.0){
					isTop=false;
				}else{
					if(newNode.isScrollable()){
						isTop=false;
					}else{
						if("false".equals(newNode.getPropertyValue(AgentFlags.uftAddon? "on_screen":"onScreen"))){
							isTop=false;
						}
					}
				}
			
				if(isTop){
					boolean transparentRootNode=!ElementAnalyzer.containsBaseClassName(newClass);
					boolean removeParents=false;
					for (UiNode existing : topElements) {
						final UiNode exNode=existing;

						// A kept node containing this one sets removeParents, unless this node's
						// first child is a UIAStatusBar or a UIAKeyboard. Any failure reading that
						// child, such as having no children, also sets it. removeParents keeps the
						// node in the set without making it top.
						if(exNode.containsNode(newNode)){
							try{
								if(!((UiNode)newNode.getChildren().get(0)).getPropertyValue("class").equals("UIAStatusBar") && !((UiNode)newNode.getChildren().get(0)).getPropertyValue("class").equals("UIAKeyboard")){
									removeParents=true;
								}
								
							}catch(Exception e){
								removeParents=true;
							}
						}
						// A kept node covering the centre clears top. It restores top when it
						// contains this node and only this node's class is a known class, or when
						// this node contains it. The last covering node in HashSet iteration order
						// decides.
						if(exNode.getBounds().contains(testPoint)){
							transparentRootNode=false;
							if(exNode.containsNode(newNode)){
								String exClass=exNode.getPropertyValue(AgentFlags.uftAddon? "known_class":"knownSuperClass");
								if(exClass==null) exClass=exNode.getPropertyValue("class");
								if(ElementAnalyzer.containsKnownClassName(newClass)&&!ElementAnalyzer.containsKnownClassName(exClass)){
									transparentRootNode=true;
								}
							}else if(newNode.containsNode(exNode)){
								transparentRootNode=true;
							}
						}
					}
					
					if(transparentRootNode){
						NodeAttribute topAttrib = (NodeAttribute)newNode.getAttributes().get("top");
						topAttrib.value="true";
					}
					// Top nodes and removeParents nodes join the set that later nodes are compared
					// against.
					if(transparentRootNode || removeParents){
						topElements.add(newNode);
					}
				}
			}
		}
	}
	
	/**
	 * Adds each node after all of its children. Children are reversed when checkverticalStack is
	 * set, and always at the root, so children A,B,C are visited as C,B,A. Reversing a copy leaves
	 * the node's own list unchanged.
	 */
	private static void collectPostOrder(UiNode node,List<UiNode> traversalList,
			boolean checkverticalStack) {
		if(node.getChildren()!=null){
			List<UiNode> children=new LinkedList<UiNode>(node.getChildren());
			if(checkverticalStack||node.getParent()==null) Collections.reverse(children);
			for(UiNode n:children){
				collectPostOrder(n,traversalList,checkverticalStack);
			}
		}
		traversalList.add(node);
	}

}
