/*
 * Draws arrows, rectangles, points and target markers on images. Each method that takes a
 * BufferedImage returns null for a null image; otherwise it draws on a raster copy and leaves the
 * caller's image as it was. The Graphics2D overload of drawArrow draws in place instead. When
 * AppConfig.useApplicationManager is set, each shape is also sent to the agent of the active
 * remote device before it is drawn locally. An arrow is a seven-point polygon built on the x axis
 * and then moved and turned into place. The line-intersection helpers let its tip be pulled back
 * to the image border.
 */
package com.torlelin.imagecache;

import com.torlelin.cloudagent.api.shapes.DrawArrow;
import com.torlelin.cloudagent.api.shapes.DrawPoint;
import com.torlelin.cloudagent.api.shapes.DrawRectangle;
import com.torlelin.cloudagent.api.shapes.DrawShape;
import com.torlelin.cloudagent.api.shapes.DrawTarget;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.utils.NumberUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

import org.apache.log4j.Logger;

public class ImageAnnotator {
    private static final Logger log = Logger.getLogger(ImageAnnotator.class);

    /**
     * The shaft is lineWidth tall and ends lineWidth*3 before the tip, and the head is lineWidth*6
     * tall. For len 100 and lineWidth 8 the points are (-50,4), (26,4), (18,24), (50,0), (18,-24),
     * (26,-4) and (-50,-4). lineWidth/2 uses integer division, so an odd width of 5 gives a
     * 4-pixel shaft.
     */
    public static Shape createArrowShape(Point fromPt, Point toPt, int lineWidth) {
        double len = fromPt.distance(toPt);
        //line:
        //start point -> [(i)] -> mid point -> [(ii)] ->
        //[(iii)] -> end point -> [(iv)] -> [(v)] ->
        //[(vi)] --> [(vii)] --> [start point]
        Polygon shape = new Polygon();
        //(i) The shape is built along the x axis, centred on (0,0);
        //this is the upper edge of the tail:
        shape.addPoint(-(int) len / 2, lineWidth / 2);
        //(ii)
        shape.addPoint((int) len / 2 - lineWidth * 3, lineWidth / 2);

        //(iii)
        shape.addPoint((int) len / 2 - lineWidth * 4, lineWidth * 3);

        //(iv)
        shape.addPoint((int) len / 2, 0);

        //(v)
        shape.addPoint((int) len / 2 - lineWidth * 4, -lineWidth * 3);

        //(vi)
        shape.addPoint((int) len / 2 - lineWidth * 3, -lineWidth / 2);

        //(vii)
        shape.addPoint(-(int) len / 2, -lineWidth / 2);

        //Move this entire shape from (0,0) to the middle point:
        Point midPt = midpoint(fromPt, toPt);
        //rotate:
        double rotation = Math.atan2(toPt.y - fromPt.y, toPt.x - fromPt.x);
        // The transforms act on the points in reverse order. Each point is first rotated about
        // (0,0) by the angle from fromPt to toPt and then shifted to the midpoint. This puts the
        // tail on fromPt and the tip on toPt, up to integer rounding.
        AffineTransform tx = new AffineTransform();
        tx.translate(midPt.x, midPt.y);
        tx.rotate(rotation);
        return tx.createTransformedShape(shape);
    }

    /**
     * Halves are truncated, so (1,0) and (2,0) give (1,0).
     */
    private static Point midpoint(Point fromPt, Point toPt) {
        return new Point((int)((fromPt.x + toPt.x )/ 2.0),
                (int)((fromPt.y + toPt.y ) / 2.0));
    }

    /**
     * The copy has its own pixel data but reuses the color model, and image properties are not
     * carried over.
     */
    public static BufferedImage copyImage(BufferedImage img) {
        ColorModel cm = img.getColorModel();
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        WritableRaster raster = img.copyData(null);
        return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
    }

    public static BufferedImage drawRectangle(BufferedImage img, Rectangle rect) {
        return drawRectangle(img, rect, Color.RED);
    }

    public static BufferedImage drawArrow(BufferedImage img, Point fromPt, Point toPt) {
        return drawArrow(img, fromPt, toPt, false);
    }

    public static BufferedImage drawArrow(BufferedImage img, Point fromPt, Point toPt, boolean forceFitInImage) {
        return drawArrow(img, fromPt, toPt, forceFitInImage, 8, Color.RED);
    }

    /**
     * With forceFitInImage set and the tip outside the image, the tip moves to the first
     * border-line intersection, checked in the order top, bottom, left, right, that lies strictly
     * between the two ends in x or y. Example: a 100x100 image and an arrow from (50,50) to
     * (150,50). The top and bottom sides are parallel and give null. The left side gives (0,50),
     * which is not between 50 and 150. The right side gives (100,50), which becomes the tip.
     */
    public static BufferedImage drawArrow(BufferedImage img, Point fromPt, Point toPt, boolean forceFitInImage, int lineWidth, Color color) {
        if (img == null) {
            return null;
        }

        Rectangle rectangle = new Rectangle(img.getWidth(), img.getHeight());
        if (forceFitInImage && !rectangle.contains(toPt)) {
            Line2D.Float line = new Line2D.Float(fromPt, toPt);
            Point[] intersections = intersectionsWithRectangle(line, rectangle);
            for (Point seg : intersections) {
                if (seg != null) {
                    if ((fromPt.x > seg.x && toPt.x < seg.x) || (fromPt.x < seg.x && toPt.x > seg.x) ||
                            (fromPt.y > seg.y && toPt.y < seg.y) || (fromPt.y < seg.y && toPt.y > seg.y)) {
                        toPt = seg;
                        break;
                    }

                }
            }
        }

        // The agent receives the adjusted tip. A failed send is logged inside sendShapeToAgent,
        // and drawing still goes ahead.
        sendArrowToAgent(color, fromPt, toPt, lineWidth);
        BufferedImage bufferedImage = copyImage(img);
        Graphics2D g = bufferedImage.createGraphics();
        g.setColor(color);
        g.setStroke(new BasicStroke(4.0f));
        g.fill(createArrowShape(fromPt, toPt, lineWidth));
        return bufferedImage;
    }

    /**
     * With backArrowFirst set, both arrows point at fromPt, one from middlePoint and one from
     * toPt; otherwise both arrows start at fromPt. The second arrow is drawn on the copy returned
     * for the first, so the result holds both arrows and the input image is untouched.
     */
    public static BufferedImage drawDoubleArrow(BufferedImage img, Point fromPt, Point middlePoint, Point toPt, boolean backArrowFirst, boolean forceFitInImage, int lineWidth, Color color) {
        BufferedImage result = null;
        if (backArrowFirst) {
            BufferedImage arrow1 = drawArrow(img, middlePoint, fromPt, forceFitInImage, lineWidth, color);
            BufferedImage arrow2 = drawArrow(arrow1, toPt, fromPt, forceFitInImage, lineWidth, color);
            result = arrow2;
        } else {
            BufferedImage arrow1 = drawArrow(img, fromPt, middlePoint, forceFitInImage, lineWidth, color);
            BufferedImage arrow2 = drawArrow(arrow1, fromPt, toPt, forceFitInImage, lineWidth, color);
            result = arrow2;
        }
        return result;
    }


    /**
     * Draws straight onto the given graphics, with no copy and no border fitting, and leaves its
     * color and stroke changed.
     */
    public static void drawArrow(Graphics2D g, Point fromPt, Point toPt, int lineWidth, Color color) {
        sendArrowToAgent(color, fromPt, toPt, lineWidth);
        g.setColor(color);
        g.setStroke(new BasicStroke(4.0f));
        g.fill(ImageAnnotator.createArrowShape(fromPt, toPt, lineWidth));
    }

    /**
     * Entries are in the order top, bottom, left, right. Each is null when the line is parallel to
     * that side, and a point may lie on the side's extension outside the rectangle.
     */
    public static Point[] intersectionsWithRectangle(Line2D line, Rectangle rect) {
        Point[] result = new Point[4];
        result[0] = intersectLines(line, new Line2D.Double(rect.getX(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY()));
        result[1] = intersectLines(line, new Line2D.Double(rect.getX(), rect.getY() + rect.getHeight(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()));
        result[2] = intersectLines(line, new Line2D.Double(rect.getX(), rect.getY(), rect.getX(), rect.getY() + rect.getHeight()));
        result[3] = intersectLines(line, new Line2D.Double(rect.getX() + rect.getWidth(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()));
        return result;
    }

    // Intersection of the two infinite lines through the given segments, or null if they are parallel
    public static Point intersectLines(Line2D l1, Line2D l2) {
        Point pt = null;
        double p0_x = l1.getX1();
        double p0_y = l1.getY1();
        double p1_x = l1.getX2();
        double p1_y = l1.getY2();
        double p2_x = l2.getX1();
        double p2_y = l2.getY1();
        double p3_x = l2.getX2();
        double p3_y = l2.getY2();
        double s1_x, s1_y, s2_x, s2_y;
        s1_x = p1_x - p0_x;
        s1_y = p1_y - p0_y;
        s2_x = p3_x - p2_x;
        s2_y = p3_y - p2_y;

        // Cross product of the two direction vectors; it is zero when the lines are parallel or
        // when a segment has zero length.
        double denom = (-s2_x * s1_y + s1_x * s2_y);
        if (denom != 0) {
            // Uses the determinant form and truncates to int. For (0,0)-(10,10) and (0,5)-(10,5),
            // denom is -100 and the x and y numerators are both -500, giving (5,5).
            pt = new Point((int) (((p2_x - p3_x) * (p0_x * p1_y - p0_y * p1_x) - (p0_x - p1_x) * (p2_x * p3_y - p2_y * p3_x)) / denom),
                    (int) (((p2_y - p3_y) * (p0_x * p1_y - p0_y * p1_x) - (p0_y - p1_y) * (p2_x * p3_y - p2_y * p3_x)) / denom));
        }
        return pt;

    }

    public static BufferedImage drawRectangle(BufferedImage img, Rectangle rect, Color color) {
        return drawRectangle(img, rect, color, new BasicStroke(4.0f));
    }

    /**
     * A null stroke falls back to the same 4-pixel stroke that the shorter overload uses.
     */
    public static BufferedImage drawRectangle(BufferedImage img, Rectangle rect, Color color, Stroke stroke) {
        return drawRectangle(img, rect, color, stroke != null ? stroke : new BasicStroke(4.0f), null);
    }

    /**
     * A null rect returns an unmarked copy and sends nothing to the agent. When colorXORMode is
     * set, the outline is drawn in XOR mode with that color instead of being painted over the
     * pixels.
     */
    public static BufferedImage drawRectangle(BufferedImage img, Rectangle rect, Color color, Stroke stroke, Color colorXORMode) {
        if (img == null) {
            return null;
        }
        BufferedImage bufferedImage = copyImage(img);
        if (rect == null) {
            return bufferedImage;
        }
        sendRectangleToAgent(color, rect);
        Graphics2D g = bufferedImage.createGraphics();

        g.setColor(color);
        g.setStroke(stroke);
        if(colorXORMode != null) {
            g.setXORMode(colorXORMode);
        }
        g.drawRect(rect.x, rect.y, rect.width, rect.height);
        return bufferedImage;
    }

    public static BufferedImage drawPoint(BufferedImage img, Point point, Color color) {
        return drawPoint(img, point, color, 2);
    }

    /**
     * Draws a circle of radius weight around the point; weight 2 at (10,10) gives a 4x4 oval at
     * (8,8). A null point returns an unmarked copy.
     */
    public static BufferedImage drawPoint(BufferedImage img, Point point, Color color, int weight) {
        if (img == null) {
            return null;
        }
        BufferedImage bufferedImage = copyImage(img);
        if (point == null) {
            return bufferedImage;
        }
        sendPointToAgent(color, point, weight);
        Stroke stroke = new BasicStroke(4.0f);
        Graphics2D g = bufferedImage.createGraphics();

        g.setColor(color);
        g.setStroke(stroke);
        g.drawOval(point.x - weight, point.y - weight, 2 * weight, 2 * weight);
        return bufferedImage;
    }

    /**
     * Marks the point with three shapes centred on it: a 4-pixel circle, an X whose arms reach 22
     * pixels each way (45/2 in integer math), and a 50-pixel circle. A null point returns an
     * unmarked copy.
     */
    public static BufferedImage drawTarget(BufferedImage img, Point targetImagePoint, Color c) {
        if (img == null) {
            return null;
        }
        BufferedImage bufferedImage = copyImage(img);
        if (targetImagePoint == null) {
            return bufferedImage;
        }
        sendTargetToAgent(c, targetImagePoint);
        Stroke stroke = new BasicStroke(4.0f);
        Graphics2D g = bufferedImage.createGraphics();


        // Draw target
        g.setColor(c);
        g.setStroke(stroke);
        // Draw small circle for target position
        g.drawOval(targetImagePoint.x - 2, targetImagePoint.y - 2, 4, 4);

        // Sizes of the cross and of the large circle around the point
        int largeCircleDiameter = 50;            //Diameter of large circle
        int largeCircleRadius = largeCircleDiameter / 2;        //Radius of large circle
        int crossHalfSegment = 45 / 2;          //Half size of segment of X
        int strokeWidth = 5;
        g.setStroke(new BasicStroke(strokeWidth));

        // Draw X in center
        g.drawLine(targetImagePoint.x - crossHalfSegment, targetImagePoint.y - crossHalfSegment,
                targetImagePoint.x + crossHalfSegment, targetImagePoint.y + crossHalfSegment);
        g.drawLine(targetImagePoint.x - crossHalfSegment, targetImagePoint.y + crossHalfSegment,
                targetImagePoint.x + crossHalfSegment, targetImagePoint.y - crossHalfSegment);
        g.drawOval(targetImagePoint.x - largeCircleRadius, targetImagePoint.y - largeCircleRadius, largeCircleDiameter, largeCircleDiameter);

        return bufferedImage;
    }

    /**
     * These wrappers test the flag before building a shape object, and sendShapeToAgent tests it
     * again.
     */
    private static void sendPointToAgent(Color color, Point point, int weight) {
        if (com.torlelin.appsetup.AppConfig.useApplicationManager) {
            sendShapeToAgent(new DrawPoint(color, point, weight));
        }
    }

    public static void sendRectangleToAgent(Color color, Rectangle rect) {
        if (com.torlelin.appsetup.AppConfig.useApplicationManager) {
            sendShapeToAgent(new DrawRectangle(color, rect));
        }
    }

    private static void sendArrowToAgent(Color color, Point fromPt, Point toPt, Integer lineWidth) {
        if (com.torlelin.appsetup.AppConfig.useApplicationManager) {
            sendShapeToAgent(new DrawArrow(color, fromPt, toPt, lineWidth));
        }
    }

    private static void sendTargetToAgent(Color color, Point point) {
        if (com.torlelin.appsetup.AppConfig.useApplicationManager) {
            sendShapeToAgent(new DrawTarget(color, point));
        }
    }

    /**
     * Sends only for a remote device of the active reporting context, and only when
     * isVersionAtLeast accepts the agent version against "11.6". Any failure is logged and not
     * thrown, so local drawing still goes ahead.
     */
    private static void sendShapeToAgent(DrawShape shape) {
        if (com.torlelin.appsetup.AppConfig.useApplicationManager) {
            ControllerContext context = ReportingLogic.getActiveInstance();
            if (context != null && context.getDeviceInfo() != null) {
                DeviceInfoImpl deviceInfo = context.getDeviceInfo();
                if (deviceInfo.isRemote()) {
                    try {
                        CloudAgentClient agentClient = RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost());
                        if (NumberUtils.isVersionAtLeast(agentClient.getAgentVersion(), "11.6")) {
                            log.debug("Send shape: " + shape + " to draw to DHM for device: " + deviceInfo.getSerialNumber());
                            agentClient.getAgentManagementService().updateShapeToDraw(deviceInfo.getSerialNumber(), shape);
                        }
                    } catch (Exception ex) {
                        log.error("Failed to send shape to agent for device: " + deviceInfo.getSerialNumber(), ex);
                    }
                }
            }
        }
    }
}
