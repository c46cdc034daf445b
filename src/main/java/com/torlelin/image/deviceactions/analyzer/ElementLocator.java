/*
 * Finds the element meant at a screen point, and turns a dump's root into activity information.
 * findTopElement keeps the visible, non-hidden nodes that contain the point and treats the last of
 * them as the topmost. It pushes spotter nodes (text-effects windows, nodes marked as spotters by
 * the filters, image views) and, on Windows Phone, full-screen nodes behind the rest. When no
 * ordinary candidate settles the choice, the remaining nodes are compared by their center's
 * distance to the point and by their area.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.Device;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.qtpaddin.MImageView;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ElementLocator {
    /**
     * An eager singleton; every method shown is static and uses no instance state.
     */
    private static ElementLocator instance = new ElementLocator();

    public static ElementLocator getInstance() {
        return instance;
    }

    private static Logger _log = Logger.getLogger(ElementLocator.class);

    /**
     * Needs a root that has an activity name and at least one child. The first child's bounds
     * become the activity bounds and the child count becomes the layer count; a null root or a
     * null activity gives null.
     */
    static ActivityInfo toActivityInfo(ViewNode consumer) {
        String activity = null;
        if (consumer != null) {
            activity = consumer.getActivity();
            if (activity != null) {
                boolean isKeyboardOpen = consumer.isKeyboardOpen();
                Rectangle bounds = consumer.getChildren().get(0).getBounds();
                int layers = consumer.getChildren().size();
                ActivityInfo actInfo = new ActivityInfo();
                actInfo.setActivityClass(activity);
                actInfo.setKeyboardOpen(isKeyboardOpen);
                actInfo.setBounds(bounds);
                actInfo.setLayers(layers);
                return actInfo;
            }
        }
        return null;
    }

    public static ViewNode findTopElement(ViewNode[] dumps, Point p, Device device) {
        List<ViewNode> candidates = new LinkedList<ViewNode>();
        for (ViewNode vn : dumps) {
            // A node qualifies only if it is visible and not ignored, has neither hidden nor
            // parentHidden set to true in any case, and has bounds that contain p.
            if (vn.isVisible()
                    && !vn.isIgnored()
                    && !"true".equalsIgnoreCase(vn.getPropertyValue("hidden"))
                    && !"true".equalsIgnoreCase(vn
                    .getPropertyValue("parentHidden")) && vn.getBounds().contains(p)) {
                candidates.add(vn);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // Reversed so that the node that came last in dumps is tried first.
        Collections.reverse(candidates);

        // spotters are moved behind the other candidates
        Set<ViewNode> spotters = new HashSet<ViewNode>();
        for (ViewNode node : candidates) {
            // Exempt nodes skip the text-effects and spotter test but can still be demoted as
            // image views; web elements are never checked as image views.
            if (!ElementFilters.isExempt(node)) {
                if (hasTextEffectsAncestor(node) || ElementFilters.isSpotter(node)) {
                    spotters.add(node);
                    continue;
                }
            }

            if (!(node instanceof WebElementNode)) { // web elements are not checked for image views
                Class myClass = TestableFactory.getMClass(node);
                if (myClass == MImageView.class) {
                    spotters.add(node);
                }
            }
        }
        for (ViewNode spotter : spotters) {
            candidates.remove(spotter);
        }

        // On Windows Phone, full-screen elements are moved behind the other candidates
        if (candidates.size() > 1 && device != null && device instanceof WindowsPhoneDevice) {
            List<ViewNode> blankers = new ArrayList<ViewNode>();
            // A node's bounds must equal one of these sizes placed at the origin, since
            // Rectangle.equals also compares x and y; matching nodes join the spotters.
            Rectangle[] possibleScreenSizes = {new Rectangle(800, 480), new Rectangle(480, 800), new Rectangle(854, 480), new Rectangle(480, 854)};
            for (ViewNode node : candidates) {
                for (Rectangle possibleRect : possibleScreenSizes) {
                    if (node.getBounds().equals(possibleRect)) {
                        blankers.add(node);
                        break;
                    }
                }
            }
            candidates.removeAll(blankers);
            spotters.addAll(blankers);
        }

        // On Windows Phone with more than one candidate left, the scoring below decides. Otherwise
        // the topmost remaining ordinary candidate, if there is one, is returned at once.
        if (candidates.size() > 1 && device != null && device instanceof WindowsPhoneDevice) {
            List<ViewNode> blankers = new ArrayList<ViewNode>();
            Rectangle[] possibleScreenSizes = {new Rectangle(800, 480), new Rectangle(480, 800), new Rectangle(854, 480), new Rectangle(480, 854)};
            for (ViewNode node : candidates) {
                for (Rectangle possibleRect : possibleScreenSizes) {
                    if (node.getBounds().equals(possibleRect)) {
                        blankers.add(node);
                        break;
                    }
                }
            }
            candidates.removeAll(blankers);
            spotters.addAll(blankers);
        } else if (!candidates.isEmpty()) {
            return candidates.get(0);
        }

        // Spotters go after the ordinary candidates, and because they come from a HashSet their
        // order among themselves is not defined. The first entry is the starting best.
        candidates.addAll(spotters);
        ViewNode viewNode = candidates.get(0);

        double bestDistance = distanceToCenter(viewNode, p);
        int bestArea = area(viewNode);

        for (ViewNode vn : candidates) {
            if (viewNode == vn)
                continue;

            double distance = distanceToCenter(vn, p);
            // Both factors are measured against the mean of the pair: distances 10 and 12 give
            // (10-12)/11 = -0.18, and areas 50 and 200 give (50-200)/125 = -1.2.
            double distanceFactor = (distance - bestDistance) / ((distance + bestDistance) / 2);
            final int area = area(vn);
            double areaFactor = (double) (area - bestArea) / ((area + bestArea) / 2);
            // check if objects are equal (nested)
            double distanceThreshold = 0.2;
            double areaThreshold = 1;
            // Same distance and same area, as with nested nodes of equal bounds: a web element
            // replaces a non-web one, and in every other case the current one stays.
            if (0 == areaFactor && 0 == distanceFactor) {
                if (vn instanceof WebElementNode) {
                    if (!(viewNode instanceof WebElementNode)) {
                        viewNode = vn;
                    }
                }
            } else {
                // Close in both respects (distance factor within 0.2 and area factor within 1):
                // the node replaces the current best only when the current best has no text
                // property.
                if (distanceFactor < distanceThreshold && distanceFactor > -distanceThreshold && areaFactor < areaThreshold && areaFactor > -areaThreshold) {

                    if (viewNode.getPropertyValue("text") == null) {
                        bestDistance = distance;
                        bestArea = area;
                        viewNode = vn;
                    }
                } else {


                    // Otherwise area decides first: a much smaller node (factor below -1, like the
                    // -1.2 above) wins and a much larger one loses. Only when the area factor is
                    // within range does distance decide, and a node with a distance factor below
                    // -0.2 wins.
                    if (areaFactor > areaThreshold) {
                        // keep the current element

                    } else if (areaFactor < -areaThreshold) {
                        bestDistance = distance;
                        bestArea = area;
                        viewNode = vn;
                    } else if (distanceFactor > distanceThreshold) {
                        // keep the current element
                    } else if (distanceFactor < -distanceThreshold) {
                        bestDistance = distance;
                        bestArea = area;
                        viewNode = vn;
                    }
                }
            }
        }
        return viewNode;
    }

    private static boolean hasTextEffectsAncestor(ViewNode node) {
        if (node == null) {
            return false;
        }
        // The node itself counts, matched by its toString value ignoring case; otherwise the
        // parents are walked up to the root.
        if (node.toString().equalsIgnoreCase("UITextEffectsWindow")) {
            return true;
        }
        if (node.getParent() == null) {
            return false;
        }
        return hasTextEffectsAncestor(node.getParent());
    }

    private static int area(ViewNode viewNode) {
        return viewNode.getBounds().height * viewNode.getBounds().width;
    }

    private static double distanceToCenter(ViewNode vn, Point p) {
        // The center uses integer division, as centerOf does, and the result is the Euclidean
        // distance to p.
        Point center = new Point(vn.getBounds().x + (vn.getBounds().width / 2), vn.getBounds().y + (vn.getBounds().height / 2));
        return Point.distance(center.x, center.y, p.x,
                p.y);
    }

}
