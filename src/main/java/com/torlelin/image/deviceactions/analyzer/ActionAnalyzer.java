/*
 * Turns each recorded device action into a DeviceCommand and hands it to every registered
 * ElementListener, acting as a single shared DeviceActionListener. doAfterAction puts the device,
 * its role and the focused activity into a fresh map. analyzeAction then fills that map with the
 * command type, the consuming element, identification text and related data. buildCommand
 * instantiates the chosen command class and attaches the success flag and screenshots, and
 * notifyListeners delivers the command. The static commandMappings table, keyed by action type and
 * then by widget class name, is used by the web-view checks, by findMappedNode and by the
 * scroll-parent search, while pickElement decides which node under a touch point receives it.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.KeyboardState;
import com.torlelin.device.WebDumpNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.action.ActionType;
import com.torlelin.image.deviceactions.action.ButtonClickAction;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.AtomicAction;
import com.torlelin.image.deviceactions.action.CompositeAction;
import com.torlelin.image.deviceactions.action.KeyEventAction;
import com.torlelin.image.deviceactions.action.MouseAction;
import com.torlelin.image.deviceactions.action.MouseClickAction;
import com.torlelin.image.deviceactions.action.SwipeAction;
import com.torlelin.image.deviceactions.action.PointTarget;
import com.torlelin.image.deviceactions.action.SendTextAction;
import com.torlelin.image.deviceactions.analyzer.actions.ActionCommand;
import com.torlelin.image.deviceactions.analyzer.actions.ButtonClickCommand;
import com.torlelin.image.deviceactions.analyzer.actions.ClickCommand;
import com.torlelin.image.deviceactions.analyzer.actions.ClickOutsideFocusAction;
import com.torlelin.image.deviceactions.analyzer.actions.ClickWebElementAction;
import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;
import com.torlelin.image.deviceactions.analyzer.actions.DisabledClickCommand;
import com.torlelin.image.deviceactions.analyzer.actions.ScrollCommand;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.multiplier.RollManager;
import com.torlelin.image.report.ManualReportManager;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.config.AgentFlags;

import imagestudio.ImageStudioApp;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ActionAnalyzer implements DeviceActionListener {
	/**
	 * Created eagerly when the class loads, so getInstance always returns this one object and
	 * listeners added through it are seen by every caller.
	 */
	private static ActionAnalyzer instance = new ActionAnalyzer();

	public static ActionAnalyzer getInstance() {
		return instance;
	}

	public static Logger _log = Logger.getLogger(ActionAnalyzer.class);

	/**
	 * Lookups go first by action type, then by a node's class name; a type with no entry yields
	 * null, which findMappedNode checks for, while the MouseClick and MouseSwipe lookups below
	 * depend on ActionCommandMap putting both.
	 */
	private static Map<ActionType, Map<String, Class<? extends DeviceCommand>>> commandMappings = new ActionCommandMap();

	/**
	 * Helper to check if the current screen shows a WebView
	 */
	private static boolean containsWebView(UiNode element) {
		// isNative stays true unless this node itself maps to a web view; the for loop runs once
		// and uses break as an early exit.
		boolean isNative = true;
		for (;;) {
			if (ClickWebElementAction.class.equals(commandMappings.get(ActionType.MouseClick).get(element.getPropertyValue("class")))) {
				isNative = false;
				break;
			}
			
			// When AgentFlags.uftAddon is set the inherited class is read from the "known_class"
			// property, otherwise from "knownSuperClass".
			if (ClickWebElementAction.class.equals(commandMappings.get(ActionType.MouseClick).get(element.getPropertyValue(AgentFlags.uftAddon?"known_class":"knownSuperClass")))) {
				isNative = false;
				break;
			}
	        
			// A node that is not a web view still counts if any descendant is one; the first child
			// whose subtree holds a web view ends the search with true.
			for (UiNode uiNode : element.getChildren()) {
				if(isNative && containsWebView(uiNode))
					return true;
			}
			break;
	        
		}
		return !isNative;
	}

	public static boolean isWebContext(UiNode tree, AbstractDevice device) {

		if (device.isChrome()) {
			return true;
		}

		return containsWebView(tree);
	}

	/**
	 * The same check on a node of the device's dump: Chrome, or a web view in the node's subtree.
	 */
	public static boolean isWebContext(ViewNode tree, Device device) {
		// The cast requires device to be an AbstractDevice; a Chrome device counts as web context
		// without the tree being inspected.
		if (((AbstractDevice) device).isChrome()) {
			return true;
		}
		return containsWebView(tree);
	}

	/**
	 * Depth-first: true as soon as this node or a descendant maps to ClickWebElementAction under
	 * MouseClick by class or inherited class, false only after the whole subtree has been checked.
	 */
	private static boolean containsWebView(ViewNode element) {
		Map<String, Class<? extends DeviceCommand>> clickMap = commandMappings.get(ActionType.MouseClick);
		if (ClickWebElementAction.class.equals(clickMap.get(element.getPropertyValue("class")))
				|| ClickWebElementAction.class.equals(clickMap.get(element.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass")))) {
			return true;
		}
		for (ViewNode child : element.getChildren()) {
			if (containsWebView(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when there is no tree or no activity name; otherwise the state carries the
	 * activity, the keyboard flag and the bounds of the root's first child, which analyzeAction
	 * uses to reject clicks outside the focused activity.
	 */
	public static KeyboardState toActivityInfo(UiNode dumpTree) {
		if (dumpTree == null) return null;
		UiNode root = dumpTree;
		String currentActivity = dumpTree.getActivity();
		if (currentActivity == null) return null;

		boolean keyboardOpen = dumpTree.isKeyboardOpen();

		// Requires the root to have at least one child; get(0) throws on an empty child list.
		Rectangle visibleRect = root.getChildren().get(0).getBounds();

		int visibleViews = root.getChildren().size();

		KeyboardState state = new KeyboardState();
		state.currentActivity = currentActivity;
		state.keyboardOpen = keyboardOpen;
		state.bounds = visibleRect;
		return state;
	}

	/**
	 * Fills resultMap for one action; what buildCommand later builds depends on COMMAND_TYPE,
	 * which later steps here may overwrite, and a return before it is set leaves no command.
	 */
	public void analyzeAction(DeviceAction action, Map<ActionDataKey, Object> resultMap) {
		if ((action instanceof MouseClickAction) || (action instanceof SwipeAction)){
			// The casts assume click and swipe actions are PointTarget composites whose first
			// atomic action is a MouseAction carrying the captured tree.
			PointTarget groupAction = (PointTarget) action;
			//find main element
			UiNode tree = ((MouseAction)((CompositeAction) action).getAtomicActionList().get(0)).getTarget();
			if (tree == null) {
				_log.warn("No native data collected for this action");
				return;
			}
			// A touch inside the device bounds while the keyboard is open is treated as typing:
			// the action is rebuilt as a SendTextAction over the same atomic actions, with its
			// target and web dump loaded and the manual report id carried over.
			if (tree.isKeyboardOpen() && tree.getDeviceBounds() != null && tree.getDeviceBounds().contains(groupAction.getPoint())){
				SendTextAction newAction = new SendTextAction(((CompositeAction) action).getAtomicActionList());
				newAction.loadTarget();
				newAction.loadWebDump();
				int index = action.getManualReporterID();
				// Only this method sees the replacement, and the type checks below classify the
				// rebuilt action; doAfterAction still passes the original action to buildCommand.
				action = newAction;
				newAction.setManualReporterID(index);
			}
		}
		if ((action instanceof MouseClickAction) || (action instanceof SwipeAction)) {
			PointTarget groupAction = (PointTarget) action;

			UiNode tree = ((MouseAction)((CompositeAction) action).getAtomicActionList().get(0)).getTarget();


			KeyboardState currentState = (KeyboardState) resultMap.get(ActionDataKey.ORIGINAL_ACTIVITY);
			// A point outside the focused activity's bounds ends analysis with
			// ClickOutsideFocusAction and no consumer; with no ORIGINAL_ACTIVITY in the map this
			// check is skipped.
			if (currentState != null && currentState.bounds != null && !currentState.bounds.contains(groupAction.getPoint())){
				_log.warn("Click is outside focused activity");
				resultMap.put(ActionDataKey.COMMAND_TYPE, ClickOutsideFocusAction.class);
				return;
			}
			UiNode[] nativeElment = new UiNode[0];
			// A failed query is logged and leaves the empty array, so the check below returns
			// without a consumer.
			try {
				nativeElment = XPathUtils.getElementsAtPoint(groupAction.getPoint(), tree, true, false);
			} catch (Exception e) {
				_log.error("Error in XPath of lowest from point", e);
			}
			if (nativeElment.length <= 0) {
				_log.warn("No native element in the action location");
				return;
			} else {
				// pickElement returns null when every hit is invisible, ignored or hidden.
				UiNode originalConsumer = pickElement(nativeElment, groupAction.getPoint(), (AbstractDevice) action.getDevice());
				if (originalConsumer == null) {
					_log.warn("No native element in the action location");
					return;
				}
				// findMappedNode also writes COMMAND_TYPE when it finds a mapped node on the way
				// to the root.
				UiNode consumer = findMappedNode(originalConsumer, action.getType(), resultMap);
				if(ScrollCommand.class.equals(resultMap.get(ActionDataKey.COMMAND_TYPE))){//scroll keeps the touched element, not the mapped ancestor
					consumer = originalConsumer;
				}
				// With no mapped ancestor the touched element itself is the consumer; a click then
				// defaults to ClickCommand, while other action types set no command type here.
				if (consumer == null) {
					consumer = originalConsumer;
					if(action.getType().equals(ActionType.MouseClick)){
						resultMap.put(ActionDataKey.COMMAND_TYPE, ClickCommand.class);
					}
				}
				// Both keys hold the same node at this point.
				resultMap.put(ActionDataKey.ORIGINAL_CONSUMER, consumer);

				resultMap.put(ActionDataKey.CONSUMER, consumer);

				if (groupAction.getWebElement() != null) {
					resultMap.put(ActionDataKey.WEB_ELEMENT, groupAction.getWebElement());
				}

				// Text built from a web locator wins; buildIdentification returns "" when text,
				// name and id are all blank, which falls through to the consumer's own
				// identification.
				String locator = groupAction.getLocatorText();
				String displayedText = null;
				if (locator != null) {
					WebDumpElement webDumpElement = WebDumpElement.deserialize(locator);
					if (webDumpElement != null) {
						displayedText = buildIdentification(webDumpElement.text,  webDumpElement.name,  webDumpElement.id);
					}
				}
				if (displayedText == null || displayedText.isEmpty()) {
					displayedText = consumer.getIdentification();
				}

				resultMap.put(ActionDataKey.DISPLAYED_IDENTIFICATION, displayedText);

				// A disabled consumer replaces any command type chosen above, including a scroll.
				if ("false".equalsIgnoreCase(consumer.getPropertyValue("enabled"))){
					resultMap.put(ActionDataKey.COMMAND_TYPE, DisabledClickCommand.class);
				}

				//collect the scrollable elements containing the consumer, outermost first
				UiNode current = consumer;
				List<UiNode> scrollElements = new ArrayList<UiNode>();
				// The walk starts at the consumer itself, so a scrollable consumer is also in the
				// list, and each match is inserted at index 0.
				while (current != null) {
					if(ScrollCommand.class.equals(commandMappings.get(ActionType.MouseSwipe).get(current.getPropertyValue("class"))) || ScrollCommand.class.equals(commandMappings.get(ActionType.MouseSwipe).get(current.getPropertyValue(AgentFlags.uftAddon?"known_class":"knownSuperClass")))){
						scrollElements.add(0, current);
					}
					current = current.getParent();
				}
				resultMap.put(ActionDataKey.SCROLLABLE_PARENTS_LIST, scrollElements);
			}
		} else if (action.getType().equals(ActionType.ButtonClick)) {
			// A button press needs no element lookup; the button is its only parameter.
			resultMap.put(ActionDataKey.COMMAND_TYPE, ButtonClickCommand.class);
			resultMap.put(ActionDataKey.BUTTON, ((ButtonClickAction)action).getButton());
	    } else if (action.getType().equals(ActionType.SendText)) {
			resultMap.put(ActionDataKey.COMMAND_TYPE, com.torlelin.image.deviceactions.analyzer.actions.SendTextAction.class);
			// The typed text is the key characters in event order; events for 'h' then 'i' give
			// "hi". It stays the TEXT value unless a focused field supplies its own below.
			List<KeyEvent> keyOfTypes = new ArrayList<KeyEvent>();
			String text = "";
			for(AtomicAction eventAction : ((SendTextAction)action).getAtomicActionList()){
				if(eventAction instanceof KeyEventAction){
					keyOfTypes.add((KeyEvent) ((KeyEventAction)eventAction).getEvent());
					text = text + ((KeyEvent)((KeyEventAction)eventAction).getEvent()).getKeyChar();
				}
			}
			resultMap.put(ActionDataKey.TEXT, text);
			UiNode frame = ((SendTextAction)action).frame;
			if (frame != null) {
				frame = ((SendTextAction)action).frame;
				try {
					// In the native frame, the first focused node is used only if it has a text
					// property, and then its text replaces the typed text.
					UiNode[] focusedTextFields = XPathUtils.selectElements("//*[@focused='true']", frame, true, true);
					if (focusedTextFields.length > 0 && focusedTextFields[0].getPropertyValue("text") != null) {
						UiNode focusedTextField = focusedTextFields[0];
						resultMap.put(ActionDataKey.FOCUSED_TEXTFIELD, focusedTextField);
						resultMap.put(ActionDataKey.TEXT, focusedTextField.getPropertyValue("text"));
						String identification = focusedTextField.getIdentification();
						resultMap.put(ActionDataKey.DISPLAYED_IDENTIFICATION, identification);
					} else {
						// Otherwise the web element subtree is searched: the focused node's
						// non-blank text, or failing that its non-blank value, replaces the typed
						// text, and the identification is built from its text, name and id.
						frame = ((SendTextAction)action).webElement;
						focusedTextFields = XPathUtils.selectElements("//*[@focused='true']", frame, true, true);
						if (focusedTextFields.length > 0) {
							UiNode focusedTextField = focusedTextFields[0];
							resultMap.put(ActionDataKey.FOCUSED_TEXTFIELD, focusedTextField);
							String webText = focusedTextField.getPropertyValue("text");
							String webValue = focusedTextField.getPropertyValue("value");
							if (webText != null && !webText.trim().isEmpty()) {
								resultMap.put(ActionDataKey.TEXT, webText);
							} else if (webValue != null && !webValue.trim().isEmpty()) {
								resultMap.put(ActionDataKey.TEXT, webValue);
							}
							String identification = buildIdentification(focusedTextField.getPropertyValue("text"), focusedTextField.getPropertyValue("name"), focusedTextField.getPropertyValue("id"));
							resultMap.put(ActionDataKey.DISPLAYED_IDENTIFICATION, identification);
						}
					}
				} catch (Exception e) {
				}
			}
			// KEY_TYPES is set whether or not a frame was present.
			resultMap.put(ActionDataKey.KEY_TYPES, keyOfTypes);
	    } else if(action.getType().equals(ActionType.ActionKey)){
			resultMap.put(ActionDataKey.COMMAND_TYPE, ActionCommand.class);
			// The action itself is passed on as the command's parameter.
			resultMap.put(ActionDataKey.ACTION_KEY_ACTION, action);
	    }
	}

	/**
	 * Walks from the touched node toward the root and returns the first node whose class, or else
	 * known super class, is a key in the map for this type, storing the mapped command class in
	 * COMMAND_TYPE. Example: an unmapped node whose parent is an "android.widget.Button", under
	 * MouseMultiClick, returns the parent and sets DoubleClickCommand. Returns null without
	 * touching COMMAND_TYPE when nothing matches or the type has no map.
	 */
	public static UiNode findMappedNode(UiNode originalConsumer, ActionType type, Map<ActionDataKey, Object> resultMap){
		// A web dump node is its own consumer, and COMMAND_TYPE is left as it was.
		if(originalConsumer instanceof WebDumpNode){
			return originalConsumer;
		}
		UiNode curr = originalConsumer;
		while(curr != null){
			if(commandMappings.get(type) != null && commandMappings.get(type).containsKey(curr.getPropertyValue("class"))){
				resultMap.put(ActionDataKey.COMMAND_TYPE, commandMappings.get(type).get(curr.getPropertyValue("class")));
				return curr;
			}else if(commandMappings.get(type) != null && curr.getKnownSuperClass() != null && commandMappings.get(type).containsKey(curr.getKnownSuperClass())){
				resultMap.put(ActionDataKey.COMMAND_TYPE, commandMappings.get(type).get(curr.getKnownSuperClass()));
				return curr;
			}
		curr = curr.getParent();
		}
		return curr;
	}
	
	/**
	 * Picks the element that most likely received a touch at the given point.
	 */
	public static UiNode pickElement(UiNode[] currentActivityNodes,
	        Point clickPoint, AbstractDevice device) {

	    List<UiNode> potentialElements = new LinkedList<UiNode>();
	    //find all visible nodes
	    for (UiNode node : currentActivityNodes) {
	        // Invisible, ignored, hidden and parent-hidden nodes never receive the touch; of the
	        // rest, only nodes whose bounds contain the point are kept.
	        if (!node.isVisible() || node.isIgnored()
	                || "true".equalsIgnoreCase(node
	                        .getPropertyValue("hidden"))
	                || "true".equalsIgnoreCase(node
	                        .getPropertyValue("parentHidden"))) {
	            node.getParent();
	            continue;
	        }

	        if (node.getBounds().contains(clickPoint))
	            potentialElements.add(node);
	    }
	    // Null when nothing visible covers the point.
	    if (potentialElements.isEmpty())
	        return null;

	    // reverse the order of the hits
	    Collections.reverse(potentialElements);

	    // set aside keyboard windows and known containers that are not web elements
	    Set<UiNode> toTest = new HashSet<UiNode>();
	    // Known web elements stay as candidates; keyboard windows and known base elements move
	    // into toTest, to be weighed only if nothing else remains.
	    for (UiNode element : potentialElements) {
	        if (ElementAnalyzer.isKnownWebElement(element))
	            continue;
	        if (isKeyboardWindow(element)
	                || ElementAnalyzer.isKnownBaseElement(element))
	            toTest.add(element);

	    }
	    for (UiNode element : toTest) {
	        potentialElements.remove(element);

	    }
	    // On Windows Phone, while more than one candidate remains, a node whose bounds equal one
	    // of these full-screen sizes at the origin is set aside like a container.
	    if (potentialElements.size() > 1 && device != null
	            && device instanceof WindowsPhoneDevice) {
	        List<UiNode> toRemove = new ArrayList<UiNode>();
	        Rectangle[] SIZES = new Rectangle[] {
	                new Rectangle(800, 480), new Rectangle(480, 800),
	                new Rectangle(854, 480), new Rectangle(480, 854) };
	        for (UiNode wpAppNode : potentialElements)
	            rect: for (Rectangle rectangle : SIZES) {
	                if (wpAppNode.getBounds().equals(rectangle)) {
	                    toRemove.add(wpAppNode);
	                    break rect;
	                }
	            }
	        potentialElements.removeAll(toRemove);
	        toTest.addAll(toRemove);
	    }
	    if (potentialElements.size() > 1 && device != null
	            && device instanceof WindowsPhoneDevice) {
	        List<UiNode> toRemove = new ArrayList<UiNode>();
	        Rectangle[] SIZES = new Rectangle[] {
	                new Rectangle(800, 480), new Rectangle(480, 800),
	                new Rectangle(854, 480), new Rectangle(480, 854) };
	        for (UiNode wpAppNode : potentialElements)
	            rect: for (Rectangle rectangle : SIZES) {
	                if (wpAppNode.getBounds().equals(rectangle)) {
	                    toRemove.add(wpAppNode);
	                    break rect;
	                }
	            }
	        potentialElements.removeAll(toRemove);
	        toTest.addAll(toRemove);
	    }
	    // The first remaining hit after the reversal wins outright.
	    if (!potentialElements.isEmpty()) {
	        return potentialElements.get(0);
	    }
	    // Every element removed above was added to toTest, so the list is non-empty here.
	    potentialElements.addAll(toTest);

	    // choose among the set-aside elements by distance from the point and by area
	    UiNode candidate = potentialElements.get(0);

	    double candidateDStc = distanceToCenter(candidate, clickPoint);

	    int candidateArea = getArea(candidate);

	    for (UiNode node : potentialElements) {

	        if (candidate == node) {
	            continue;
	        }

	        double testDStc = distanceToCenter(node, clickPoint);

	        // Distance and area are compared as differences relative to the pair's mean. Example:
	        // distances 10 and 12 give 2 / 11 ≈ 0.18, and areas 100 and 150 give 50 / 125 = 0.4,
	        // both inside the close range below.
	        double avgDStc = (candidateDStc + testDStc) / 2;
	        double diffD = testDStc - candidateDStc;
	        double diffFactorD = diffD / avgDStc;

	        int testArea = getArea(node);
	        double avgArea = (candidateArea + testArea) / 2;
	        int diffA = testArea - candidateArea;
	        double diffFactorA = diffA / avgArea;

	        if (diffFactorA == 0 && diffFactorD == 0) {
	            // same dimensions - take webelement
	            if (node instanceof WebDumpNode
	                    && !(candidate instanceof WebDumpNode)) {
	                candidate = node;
	                candidateArea = getArea(candidate);
	                candidateDStc = testDStc;
	            }
	            continue;
	        }
	        // When the node is close in both distance and area, it replaces the candidate only if
	        // the candidate has no text property.
	        if (diffFactorD < 0.2 && diffFactorD > -0.2
	                && diffFactorA < 1 && diffFactorA > -1) {
	            if (candidate.getPropertyValue("text") == null) {
	                candidate = node;
	                candidateArea = getArea(candidate);
	                candidateDStc = testDStc;
	            }
	            continue;
	        }
	        // A much larger node (area factor above 1) never replaces the candidate, and a much
	        // smaller one (below -1) always does.
	        if (diffFactorA > 1) {
	            continue;
	        }
	        if (diffFactorA < -1) {
	            candidate = node;
	            candidateArea = getArea(candidate);
	            candidateDStc = testDStc;

	            continue;
	        }
	        // Otherwise distance decides: a center more than 20% farther from the point is
	        // skipped, and one more than 20% nearer replaces the candidate.
	        if (diffFactorD > 0.2) {
	            continue;
	        }
	        if (diffFactorD < -0.2) {
	            candidate = node;
	            candidateArea = getArea(candidate);
	            candidateDStc = testDStc;

	            continue;
	        }

	    }

	    return candidate;
	}

	
	/**
	 * Checks the node and then each ancestor, comparing toString() case-insensitively with
	 * "UITextEffectsWindow"; reaching the root without a match gives false.
	 */
	private static boolean isKeyboardWindow(UiNode node) {
		UiNode curr = node;
		
		while(curr != null){
			if(curr.toString().equalsIgnoreCase("UITextEffectsWindow")){
				return true;
			}else if(curr.getParent() == null){
				return false;
			}else{
				curr = curr.getParent();
			}
		}
		return false;
	}
	
	/**
	 * Width times height of the bounds in int, so 100 by 50 gives 5000.
	 */
	private static int getArea(UiNode node) {
	    return node.getBounds().height * node.getBounds().width;
	}

	/**
	 * The center uses integer halves, so bounds at (0,0) of size 101 by 51 give center (50,25).
	 */
	private static double distanceToCenter(UiNode node, Point clickPoint) {
	    Point center = new Point(node.getBounds().x + node.getBounds().width
	            / 2, node.getBounds().y + node.getBounds().height / 2);

	    return Point.distance(center.x, center.y, clickPoint.x, clickPoint.y);
	}
	/**
	 * Returns null when the map has no COMMAND_TYPE or the class cannot be built through its
	 * no-argument constructor. Otherwise the command takes the analyzed map as its parameters, and
	 * its results get the success flag, the pre-action screenshot and a post-action screenshot.
	 */
	public static DeviceCommand buildCommand(Map<ActionDataKey, Object> parameters, DeviceAction action){
		DeviceCommand command;
		Class<? extends DeviceCommand> commandType;
		try{
			commandType = (Class<? extends DeviceCommand>) parameters.get(ActionDataKey.COMMAND_TYPE);
		}catch(Exception e){
			_log.error("Can't build command", e);
			return null;
		}
		if(commandType == null) return null;
		try{
			command = commandType.newInstance();
		}catch(Exception e){
			_log.error("Can't instantiate command of class " + commandType , e);
			return null;
		}
		command.parameters = parameters;
		// The post screen is read from the device at this moment, so it shows the screen as it is
		// when the command is built.
		BufferedImage postScreen = action.getDevice().getScreen(false).getImage();
		command.results.put(ActionStatus.SUCCESS, action.isSuccess());
		command.results.put(ActionStatus.PRE_SCREEN, action.getPreCachedImage());
		command.results.put(ActionStatus.POST_SCREEN, new CachedImage(postScreen));
		// For point actions on a web element, the element's bounds are recorded as well.
		if((action instanceof PointTarget)){
			if(((PointTarget)action).getWebElement() != null){
				WebDumpNode webelement = ((PointTarget)action).getWebElement();
				command.results.put(ActionStatus.ELEMENT_RECTANGLE, webelement.getBounds());
			}
		}
		return command;
	}
	
	public ArrayList<ElementListener> listeners = new ArrayList<ElementListener>();

	/**
	 * Removing first keeps each listener in the list at most once and moves a re-added one to the
	 * end.
	 */
	public final synchronized void addListener(ElementListener listener) {
		listeners.remove(listener);
		listeners.add(listener);
	}

	/**
	 * Each listener gets its own started ExecutionThread with this command, so the method returns
	 * without waiting and listeners may run at the same time.
	 */
	public void notifyListeners(DeviceCommand command) {
		for (final ElementListener listener : listeners) {
			ExecutionThread execThread = new ExecutionThread(this, "not.lis.trd", listener, command);
			execThread.start();
		}
	}

	/**
	 * Prefers id, then name, each combined with the text when both exist; blank means null or
	 * whitespace only. Example: id "login" with text "Sign in" gives login("Sign in"), a name "ok"
	 * alone gives ok, and nothing non-blank gives "".
	 */
	private static String buildIdentification(String text, String name, String id) {
		boolean isText = text != null && !text.trim().isEmpty();
		boolean isName = name != null && !name.trim().isEmpty();
		boolean isId = id != null && !id.trim().isEmpty();
		String identification = "";
		if (isId && isText) {
			identification = id + "(\"" + text + "\")";
		} else if (isName && isText) {
			identification = name + "(\"" + text + "\")";
		} else if (isId) {
			identification = id;
		} else if (isName) {
			identification = name;
		} else if (isText) {
			identification = text;
		}
		return identification;
	}

	/**
	 * Nothing is analyzed before an action runs.
	 */
	@Override
	public void doBeforeAction(DeviceAction action) {
	}

	/**
	 * After each executed action, in multi-device mode while the manual report records or a leader
	 * exists: an analyzable action is analyzed into a command for the followers. The leader device
	 * is tagged LEADER and every other device NO_ROLL.
	 */
	@Override
	public void doAfterAction(DeviceAction latest) {
		if (!ImageStudioApp.multiDeviceMode || !latest.forAnalyzer
				|| !(ManualReportManager.getInstance().recording || RollManager.getInstance().leader != null)) {
			return;
		}
		// A fresh map for each action, so COMMAND_TYPE starts unset and only analyzeAction decides
		// whether buildCommand returns a command.
		Map<ActionDataKey, Object> data = new HashMap<ActionDataKey, Object>();
		data.put(ActionDataKey.DEVICE, latest.getDevice());
		data.put(ActionDataKey.MULTIPLIER_ROLE,
				latest.getDevice().equals(RollManager.getInstance().leader) ? Role.LEADER : Role.NO_ROLL);
		// The target comes from a point action or an atomic action; any other action has none, so
		// no ORIGINAL_ACTIVITY is stored and analyzeAction skips the outside-focus check.
		UiNode target = latest instanceof PointTarget ? ((PointTarget) latest).getTarget()
				: latest instanceof AtomicAction ? ((AtomicAction) latest).getTarget() : null;
		KeyboardState activityInfo = toActivityInfo(target);
		if (activityInfo != null) {
			data.put(ActionDataKey.ORIGINAL_ACTIVITY, activityInfo);
		}
		data.put(ActionDataKey.MANUAL_ID, latest.getManualReporterID());
		analyzeAction(latest, data);

		DeviceCommand commandInfo = buildCommand(data, latest);
		if (commandInfo != null) {
			try {
				// A configure failure is only logged, and listeners are still notified with the
				// command.
				commandInfo.configure();
			} catch (Exception e) {
				_log.error("Failed to configure", e);
			}
			notifyListeners(commandInfo);
		}
	}
}
