/*
 * Static helpers for a device-testing desktop tool, grouped loosely by task. They locate and
 * rewrite folders for disassembled APKs, draw arrows and rectangles on copies of screenshots, and
 * turn UI and web dumps into text laid out in rows. They also offer assertion, logging, dialog and
 * desktop helpers, and export every image domain to an object repository XML file. Text layout
 * runs getTextFromDump → getVisibleText → getTextLayout, which may call filterLeafElements and
 * getTextAt; arrow drawing runs drawRedArrow → drawArrow → intersectLines, copyImage and
 * createArrowShape. The only shared mutable state is the static reporter, which all logging
 * helpers reach through getReporter.
 */
package com.torlelin.License;

import Aladdin.Hasp;

import com.torlelin.config.AppConfig;
import com.torlelin.device.DeviceCategory;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.DeviceType;
import com.torlelin.device.NativeElementNode;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.WebDumpNode;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.instrumentation.android.SmaliFilenameFilter;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageDomain;
import com.torlelin.image.agent.VersionDirectoryFilter;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.EnumIndexMap;
import com.torlelin.image.agent.ElementWrapper;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.appiphone.uinative.ElementData;
import com.torlelin.image.agent.appiphone.uinative.WebElementData;
import com.torlelin.image.agent.appiphone.uinative.ElementDataOrderComparator;
import com.torlelin.image.agent.appiphone.uinative.ElementDataXComparator;
import com.torlelin.image.agent.appiphone.uinative.ElementOrderComparator;
import com.torlelin.image.agent.appiphone.uinative.ElementXComparator;
import com.torlelin.image.agent.appiphone.uinative.WebDumpElementAdapter;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;
import com.torlelin.utils.DefaultReporter;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.Reporter;

import imagestudio.actions.IconLoader;
import imagestudio.app.controller.ApplicationController;
import imagestudio.app.ui.common.appmanager.actions.ButtonMouseListener;
import imagestudio.app.ui.common.appmanager.actions.InstallApplicationAction;
import imagestudio.app.widget.infra.ToolbarButton;
import com.torlelin.utils.Dialogs;
import imagestudio.LicenseFeature;
import imagestudio.ProgressDialog;
import imagestudio.Messages;
import imagestudio.model.AppSettings;
import imagestudio.model.DomainRepository;
import imagestudio.panels.DeviceLogActionListener;
import imagestudio.panels.RefreshActionListener;
import imagestudio.panels.ShowDialogRunnable;
import imagestudio.scriptbuilder.qtp.RepositoryObject;
import imagestudio.scriptbuilder.qtp.RepositoryProperty;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every member except the constructor and its two instance fields is static, so callers use these
 * helpers without an instance.
 */
public class ImageStudioHelpers 
{
	LicenseFeature app;
	public Hasp dongle;
	/**
	 * Shared by the logging helpers. getReporter puts a DefaultReporter here on first use if
	 * nothing has been assigned, so assigning a reporter beforehand redirects every info, debug,
	 * error and check call.
	 */
	public static Reporter reporter;

	public ImageStudioHelpers(LicenseFeature app,Hasp dongle)
	{
		this.app = app;
		this.dongle = dongle;
	}

	public static File getApkDir()
	{
		// Creates the folder and any missing parents on first use, so callers can write into it at
		// once.
		File res = new File(AppConfig.getConfigDir(), "apk");
		if (!res.exists())
			res.mkdirs();
		return res;
	}

	public static File getOriginalApksDir()
	{
		// Unlike getApkDir, this only builds the path; the folder may not exist, so callers must
		// check for it or create it.
		File res = new File(AppConfig.getConfigDir(), "original-apks");
		return res;
	}

	/**
	 * Maps a platform to an icon resource path given without a file extension. Any platform
	 * without a case gets an empty string.
	 */
	public static String getPlatformIconPath(DeviceType platform, boolean isCloudDevice, DeviceCategory deviceCategory)
	{
		String res;

		switch (platform)
		{
			case ANDROID:
				// The cloud checks run before the plain watch check, so a cloud watch gets the
				// cloud wear icon. deviceCategory must be non-null here because equals is called
				// on it.
				if(isCloudDevice && deviceCategory.equals(DeviceCategory.WATCH)){
					res = "/imagestudio/resources/ico_wear_android_cloud";
					break;
				}
				if(isCloudDevice && !deviceCategory.equals(DeviceCategory.WATCH)){
					res = "/imagestudio/resources/androidCloud";
					break;
				}
				if(deviceCategory.equals(DeviceCategory.WATCH)){
					res = "/imagestudio/resources/ico_wear_android";
				} else {
					res = "/imagestudio/resources/android";

				}
				break;
			case IOS:
			// IOS and IOS_APP fall through to the same icons.
			case IOS_APP:
				if(isCloudDevice){
					res = "/imagestudio/resources/iosCloud";
				} else {
					res = "/imagestudio/resources/ios2";
				}
				break;
			case BB:
				res = "/imagestudio/resources/z_bb";
				break;
			case WP8:
				if(isCloudDevice){
					res = "/imagestudio/resources/wpCloud";
				} else {
					res = "/imagestudio/resources/wp8";
				}
				break;
			default:
				res = "";
		}

		return res;
	}

	/**
	 * Rename the given package to [package name]1 and update the references to it in the smali files.
	 * @param apkDir
	 * @param packageStr
	 */
	public static void renamePackage(File apkDir, String packageStr) throws IOException
	{
		// The dotted name becomes a folder path under smali. For example, "com.example.app"
		// resolves to smali/com/example/app.
		String[] packages = packageStr.split("\\.");

		File packageFile = new File(apkDir, "smali");
		for (String pack : packages)
			packageFile = new File(packageFile, pack);

		if (!packageFile.exists())
			throw new RuntimeException("Package directory cannot be found: " + packageStr);

		// The last segment gets a "1" suffix in the same parent folder, so smali/com/example/app
		// becomes smali/com/example/app1. A failed rename throws before any file is touched.
		File newFile = new File(packageFile.getParent(), packages[packages.length - 1] + "1");
		if (!packageFile.renameTo(newFile))
			throw new RuntimeException("Can not rename folder " + packageFile.getName());

		ArrayList<File> files = new ArrayList<File>();
		// Files are collected from the renamed folder only, so files that reference the package
		// from elsewhere in the smali tree are not rewritten.
		FileUtils.collectFiles(newFile, new SmaliFilenameFilter(), files);

		StringBuffer sBuff = new StringBuffer();
		// Rebuilds the package with slashes, "com/example/app", because that is how the rewritten
		// files spell class references.
		sBuff.append(packages[0]);
		for(int i = 1;i<packages.length;i++){
			sBuff.append("/");
			sBuff.append(packages[i]);
		}

		String lookFor = sBuff.toString();
		
		for (File file : files)
		{
			String content = org.apache.commons.io.FileUtils.readFileToString(file);

			// This is a plain text replace of every occurrence. Each file is read and written back
			// with commons-io's default charset.
			content = content.replace(lookFor, lookFor + "1");
			org.apache.commons.io.FileUtils.write(file, content);
		}
	}
	/**
	 * Creates arrow shape according to given points and arrow head size.
	 * @param p1
	 * @param p2
	 * @param wi
	 * @return
	 */
	public static Shape createArrowShape(Point p1, Point p2, int wi)
	{
		//length of line
		double length = p1.distance(p2);

		// Builds the arrow lying along the x axis and centred on the origin. The shaft is wi wide,
		// the head starts 4·wi before the tip and is 6·wi wide, and the tip is at +length/2. For
		// (0,0)→(100,0) with wi 8, the points are (-50,4), (26,4), (18,24), (50,0), (18,-24),
		// (26,-4), (-50,-4).
		Polygon arrow = new Polygon();
		arrow.addPoint(-(int) length/ 2, wi / 2);
		arrow.addPoint((int) length/ 2 - wi * 3, wi / 2);
		arrow.addPoint((int) length/ 2 - wi * 4, wi * 3);
		arrow.addPoint((int) length/ 2, 0);
		arrow.addPoint((int) length/ 2 - wi * 4, -wi * 3);
		arrow.addPoint((int) length/ 2 - wi * 3, -wi / 2);
		arrow.addPoint(-(int) length/ 2, -wi / 2);

		// Get the line's angle
		double slope = Math.atan2(p2.y - p1.y, p2.x - p1.x);
		Point midp = new Point((int)((p1.x + p2.x) / 2.0), (int)((p1.y + p2.y) / 2.0));

		// translate is added before rotate, so the shape is first turned to the line's angle and
		// then moved to the midpoint. In the example, the tip (50,0) ends at (100,0), which is p2.
		AffineTransform at = new AffineTransform();

		at.translate(midp.x, midp.y);
		at.rotate(slope);
		return at.createTransformedShape(arrow);
	}

	/**
	 * Creates a copy of input image
	 * @param source
	 * @return
	 */
	public static BufferedImage copyImage(BufferedImage source)
	{
	    // copyData(null) allocates a new raster, so drawing on the result leaves source untouched.
	    // The colour model and premultiplied flag are reused so the pixel layout matches.
	    ColorModel cm = source.getColorModel();
	    boolean alphaPremultiplied = cm.isAlphaPremultiplied();
	    WritableRaster raster = source.copyData(null);
	    return new BufferedImage(cm, raster, alphaPremultiplied, null);
	}

	/**
	 * Draws a red arrow to a copy of the given image, clipped to the image bounds.
	 * @param pic
	 * @param from
	 * @param to
	 * @param scaleToRegion Not used; the arrow is always clipped to the image bounds
	 * @return The new image
	 */
	public static BufferedImage drawRedArrow(BufferedImage pic, Point from, Point to, boolean scaleToRegion) {
		// Passes head width 8, which gives an 8 px shaft and a head 48 px across. Clipping is
		// always on.
		return drawArrow(pic, from, to, true, 8, Color.RED);
	}
	
	/**
	 * Returns null for a null image. Otherwise it returns a new image; pic itself is never drawn
	 * on.
	 */
	public static BufferedImage drawArrow(BufferedImage pic, Point from, Point to, boolean scaleToRegion, int wid, Color color) {
		if (pic == null)
			return null;

		Rectangle rec = new Rectangle(pic.getWidth(), pic.getHeight());
		// Clipping happens only when the target is outside the image. The line through from and to
		// is intersected with the top, bottom, left and right borders, in that order. For a
		// 200×100 image, from (50,50) and to (300,50), top and bottom are parallel (null), left
		// gives (0,50), which is not between the points, and right gives (200,50), which becomes
		// the new tip.
		if (scaleToRegion && !rec.contains(to))
		{
			Line2D.Float line = new Line2D.Float(from, to);
			Rectangle region = rec;
			Point[] intersections = new Point[4];
			intersections[0] = intersectLines(line, new Line2D.Double(region.getX(), region.getY(), region.getX() + region.getWidth(), region.getY()));
			intersections[1] = intersectLines(line, new Line2D.Double(region.getX(), region.getY() + region.getHeight(), region.getX() + region.getWidth(), region.getY() + region.getHeight()));
			intersections[2] = intersectLines(line, new Line2D.Double(region.getX(), region.getY(), region.getX(), region.getY() + region.getHeight()));
			intersections[3] = intersectLines(line, new Line2D.Double(region.getX() + region.getWidth(), region.getY(), region.getX() + region.getWidth(), region.getY() + region.getHeight()));
			// If no border point lies strictly between the two points, to stays unchanged and the
			// arrow is drawn past the image edge.
			for (int i = 0; i < intersections.length; i++)
			{
				// Use the first border intersection that lies between the two points
				if (intersections[i] != null
						&& (from.x > intersections[i].x && to.x < intersections[i].x
						|| from.x < intersections[i].x && to.x > intersections[i].x
						|| from.y > intersections[i].y && to.y < intersections[i].y
						|| from.y < intersections[i].y && to.y > intersections[i].y)
					)
				{
					to = intersections[i];
					break;
				}
			}
		}
		BufferedImage res = copyImage(pic);
		Graphics2D g2d = res.createGraphics();
		
		g2d.setColor(color);

		// default appearance
		g2d.setStroke(new BasicStroke(4.0f));
		// The arrow is filled, so its thickness comes from wid and the polygon, not from the
		// stroke.
		g2d.fill(createArrowShape(from, to, wid));

		return res;
	}

	/**
	 * Draws straight onto the caller's graphics. The colour and the 4 px stroke stay set on g2d
	 * afterwards.
	 */
	public static void paintArrow(Graphics2D g2d, Point from, Point to, int wid, Color color)
	{
		g2d.setColor(color);

		// default appearance
		g2d.setStroke(new BasicStroke(4.0f));
		g2d.fill(createArrowShape(from, to, wid));
	}

	/**
	 * Intersects the two infinite lines through each pair of endpoints, not the segments, so the
	 * point may lie outside both. For (0,0)-(10,10) and (0,10)-(10,0), d is -200 and the result is
	 * (5,5).
	 */
	public static Point intersectLines(Line2D line1, Line2D line2) {
		double x1,y1,x2,y2,x3,y3,x4,y4;
		x1=line1.getX1(); y1=line1.getY1();
		x2=line1.getX2(); y2=line1.getY2();
		x3=line2.getX1(); y3=line2.getY1();
		x4=line2.getX2(); y4=line2.getY2();
		double d=(x1-x2)*(y3-y4)-(y1-y2)*(x3-x4);
		Point p=null;
		// A zero determinant means the lines are parallel or the same line, and null is returned.
		if (d!=0) {
			double xi=((x3-x4)*(x1*y2-y1*x2)-(x1-x2)*(x3*y4-y3*x4))/d;
			double yi=((y3-y4)*(x1*y2-y1*x2)-(y1-y2)*(x3*y4-y3*x4))/d;
			// Coordinates are truncated toward zero by the int cast, so 4.9 becomes 4.
			p=new Point((int)xi,(int)yi);
		}
		return p;
	}

	/**
	 * Draws a rectangle in the given color on a copy of the image
	 * @param pic
	 * @param rec
	 * @param color
	 */
	public static BufferedImage drawRectangle(BufferedImage pic,Rectangle rec, Color color) {
		// Returns null for a null image and an unmarked copy for a null rectangle. The 4 px
		// outline is centred on the rectangle's edge, so it extends 2 px outside and 2 px inside.
		BasicStroke stroke= new BasicStroke(4.0f);
		if (pic==null){
			return null;
		}
		BufferedImage res = copyImage(pic);
		if(rec==null){
			return res;
		}

		Graphics2D g2d = res.createGraphics();
		g2d.setColor(color);
		g2d.setStroke(stroke);

		g2d.drawRect(rec.x, rec.y, rec.width, rec.height);
		return res;
	}

	/**
	 * Return the highest installed .NET framework version,
	 * -1 if .NET is not installed.
	 * @return
	 */
	public static float getDotNetVersion()
	{
		
		// If WINDIR is unset, concatenation yields a path starting with "null", which does not
		// exist, so -1 is returned.
		File dotNetHome = new File(System.getenv("WINDIR") + "\\Microsoft.Net\\Framework");
		if (!dotNetHome.exists())
			return -1;

		File[] children = dotNetHome.listFiles(new VersionDirectoryFilter());

		float max = -1;
		// Reads the major.minor part of each version folder name. For example, "v4.0.30319" gives
		// 4.0 and "v3.5" gives 3.5. The largest value is kept, and names without a match are
		// ignored.
		Pattern pat = Pattern.compile("v(\\d+\\.\\d+)");
		for (File f : children)
		{
			Matcher m = pat.matcher(f.getName());
			if (m.find())
			{
				float val = Float.parseFloat(m.group(1));
				if (val > max)
					max = val;
			}
		}
		return max;
	}
	/**
	 * dumpTypeIndex is one-based and goes through EnumIndexMap.ordinalMap to a case number. Case 1
	 * is a web dump, 2 a native frame and 3 the frame source. Failures in the device calls produce
	 * an empty DeviceUiNode instead of an exception.
	 */
	public static UiNode getDumpByType(int dumpTypeIndex,AbstractDevice abstractDevice) 
	{
		switch (EnumIndexMap.ordinalMap[dumpTypeIndex - 1]) 
		{
		case 1: //Web dump.
			WebDump webDump;
			try
			{
				// The empty string is passed as the second argument, and the Chrome flag is taken
				// from the device.
				webDump = HybridWebElement.createWebDump(abstractDevice, "", abstractDevice.isChrome());
			} 
			catch (Exception e)
			{
				return new DeviceUiNode(null, null);
			}
			DeviceUiNode deviceDump = new DeviceUiNode(null, null);
			WebDumpNode root = new WebDumpNode(deviceDump, webDump, webDump.root, null);
			// The screen flags are computed before markTop runs on the same tree.
			NativeElementNode.updateOnScreen(root, abstractDevice.getScreenBounds());
			NativeElementNode.markTop(root);
			return root;
		case 2: //Native dump.
			try
			{
				// A null frame also becomes an empty DeviceUiNode, so callers never get null from
				// this case.
				UiNode frame = abstractDevice.getFrame2(false);
				if (frame != null)
					return frame;
				return new DeviceUiNode(null, null);
			} 
			catch (Exception e)
			{
				return new DeviceUiNode(null, null);
			}
		case 3: //Layout text dump.
			try
			{
				return abstractDevice.getFrameSource();
			} 
			catch (Exception e)
			{
				return new DeviceUiNode(null, null);
			}
			default:
				// Any mapped value other than 1 to 3 is treated as bad user input, not as a device
				// failure.
				throw new InternalException(null, "Unknown dump type", InternalException.USER_INPUT_ERROR);
		}
	}
	/**
	 * Get Text from Dump as it appears near the element's region
	 *
	 * @param acceptableRegion   : will collect text from elements in that region (and not from elements that are outside of it)
	 * @param cond                  :  if true - elements intersecting the region are accepted, otherwise only elements contained in it
	 * @param disabledRegion
	 */
	public static String getTextFromDump(WebDump webView, Rectangle acceptableRegion, boolean cond,
			Rectangle disabledRegion) 
	{

		// Wraps each dump element in an adapter so the generic WebElement layout code can read
		// text, location and size. Leaf filtering depends only on the leafs.only setting here,
		// because lastLevelOnly is passed as false.
		List<WebElement> elements = new ArrayList<WebElement>();

		for (WebDumpElement element : webView.elements) 
		{
			elements.add(new WebDumpElementAdapter(element, webView));
		}

		return getVisibleText(elements, acceptableRegion,cond, disabledRegion);
	}
	
	/**
	 * Picks the smallest-area element with non-empty text whose box contains the centre of rec.
	 * Returns "" when none qualifies.
	 */
	public static String getTextAt(List<WebElement> elements, Rectangle rec) 
	{
		WebElement optimalElement;

		optimalElement = null;
		int optimalRegionSize = Integer.MAX_VALUE;
		// For rec (0,0,100,40), the probe point is (50,20).
		int rectX = rec.x + rec.width / 2;
		int rectY = rec.y + rec.height / 2;
		for (WebElement element : elements) 
		{
			// Wrapped nodes marked as ignored never compete, even if they are the smallest.
			if (element instanceof ElementWrapper && ((ElementWrapper) element).node.isIgnored())
				continue;

			Rectangle region = new Rectangle(element
					.getLocation().x, element.getLocation().y, element
					.getSize().width, element.getSize().height);

			if (region.contains(rectX, rectY) && element.getText() != null
					&& !element.getText().isEmpty()) {
				int regionSize = region.width * region.height;
				// The comparison is strict, so on equal areas the earlier element in the list
				// wins.
				if (regionSize < optimalRegionSize) {
					optimalRegionSize = regionSize;
					optimalElement = element;
				}
			}
		}

		if (optimalElement != null) {
			return optimalElement.getText();
		}

		return "";
	}
	
	/**
	 * Depth-first search that adds only childless nodes carrying a "text" attribute, in tree
	 * order. A node with an empty child list counts as a leaf.
	 */
	public static void collectLeafNodes(UiNode node, ArrayList<UiNode> retList) 
	{
		// handle node's children
		if ((node.getChildren() != null)
				&& (node.getChildren().size() != 0)) {
			for (UiNode currChild : node.getChildren()) {
				collectLeafNodes(currChild, retList);
			}
		} 
		else 
		{
			NodeAttribute textAttr = (NodeAttribute) node.getAttributes().get(
					"text");
			if (textAttr != null) 
			{
				retList.add(node);
			}
		}
	}
	/**
	 * Groups text leaves into visual rows and joins them as tab-separated cells, one line per row.
	 * With no leaves the initial empty row still yields "\n".
	 */
	public static String getLayoutText(UiNode rootNode) 
	{

		ArrayList<UiNode> leafNodes = new ArrayList<UiNode>();
		collectLeafNodes(rootNode, leafNodes);

		UiNode[] array = leafNodes.toArray(new UiNode[0]);
		Arrays.sort(array, new ElementOrderComparator());

		StringBuffer layoutTextBuffer = new StringBuffer();
		// Tracks the vertical span of the row being built; -1 marks that no leaf has been placed
		// yet.
		int firstElementOfCurrRow = -1;
		int lastElementOfCurrRow = -1;
		ArrayList<ArrayList<UiNode>> allRows = new ArrayList<ArrayList<UiNode>>();

		ArrayList<UiNode> currRowElements = new ArrayList<UiNode>();
		// The first row is added up front and is filled by the first leaf.
		allRows.add(currRowElements);
		for (UiNode currLeafNode : array) 
		{
			// If not first element
			if (firstElementOfCurrRow != -1) {
				boolean newRow = false;

				// Check if the curr location is on the same element as the
				// current row.
				Iterator<UiNode> iter = currRowElements.iterator();
				while (iter.hasNext()) 
				{
					UiNode currElement = iter.next();
					// A leaf starts a new row if any element already in the row ends at or above
					// its top (bottom < y+1). For a row element with y 10 and height 20 (bottom
					// 30), a leaf at y 31 starts a new row.
					if ((currElement.getBounds().y
							+ currElement.getBounds().height < (currLeafNode.getBounds().y + 1))) 
					{
						newRow = true;
						break;
					}
				}

				// If we are in a new row.
				if ((lastElementOfCurrRow < currLeafNode.getBounds().y || newRow)) {
					currRowElements = new ArrayList<UiNode>();
					allRows.add(currRowElements);

					firstElementOfCurrRow = currLeafNode.getBounds().y;
					lastElementOfCurrRow = currLeafNode.getBounds().y + currLeafNode.getBounds().height;
					currRowElements.add(currLeafNode);
				} 
				else 
				{
					int newLastElementOfCurrRow = (currLeafNode.getBounds().y + currLeafNode
							.getBounds().height);
					if (newLastElementOfCurrRow > lastElementOfCurrRow) {
						lastElementOfCurrRow = newLastElementOfCurrRow;
					}

					currRowElements.add(currLeafNode);
				}
			} 
			else 
			{
				// first element
				firstElementOfCurrRow = currLeafNode.getBounds().y;
				lastElementOfCurrRow = currLeafNode.getBounds().y
						+ currLeafNode.getBounds().height;
				currRowElements.add(currLeafNode);
			}
		}

		// Sort all rows.
		for (ArrayList<UiNode> currRow : allRows) 
		{
			// Rows are built from the order ElementOrderComparator gives, then reordered
			// horizontally by ElementXComparator.
			Collections.sort(currRow, new ElementXComparator());
		}

		for (ArrayList<UiNode> currRow : allRows) 
		{
			for (UiNode node : currRow) 
			{
				NodeAttribute textAttr = (NodeAttribute) node.getAttributes()
						.get("text");
				// Every cell, the last one included, is followed by a tab.
				layoutTextBuffer.append(WebDumpNode.valueWithoutIframe(textAttr, node));
				layoutTextBuffer.append("\t");
			}

			layoutTextBuffer.append("\n");
		}

		return layoutTextBuffer.toString();
	}
	
	/**
	 * Same as getTextLayout without forcing leaf-only filtering.
	 */
	public static String getVisibleText(List<WebElement> elements,
			Rectangle acceptableRegion, boolean cond,
			Rectangle disabledRegion) 
	{
		return getTextLayout(elements, acceptableRegion, cond, disabledRegion, false);
	}
	
	/**
	 * Builds row-ordered text from web elements, optionally restricted to a region. If region
	 * filtering leaves nothing in contained mode, it falls back to the single element at the
	 * region's centre.
	 */
	public static String getTextLayout(List<WebElement> elements,
			Rectangle acceptableRegion, boolean cond,
			Rectangle disabledRegion, boolean lastLevelOnly) 
	{
		ArrayList<WebElementData> elementsData2 = new ArrayList<WebElementData>();

		for (WebElement elementData : elements) 
		{
			WebElementData data = new WebElementData();
			data.webElement = elementData;
			elementsData2.add(data);
		}

		// The leafs.only application setting forces leaf filtering even when lastLevelOnly is
		// false; only the exact string "true" enables it.
		String shouldGetLeaveElements = AppSettings.getInstance().getProperties(true).getProperty("leafs.only");
		List<WebElement> filteredElements;
		if (lastLevelOnly || "true".equals(shouldGetLeaveElements)) 
		{
			filteredElements = filterLeafElements(elementsData2);
		}
		else 
		{
			// Copies the list so the filtered and unfiltered paths both hand a separate list to
			// the next step.
			List<WebElement> v = new ArrayList<WebElement>();
			for (WebElement elementData : elements) {
				v.add(elementData);
			}

			filteredElements = v;
		}

		// set for each webElement it's region.
		ArrayList<ElementData> elementsData = new ArrayList<ElementData>();

		for (WebElement elementData : filteredElements) 
		{
			String text = elementData.getText();

			// Elements without text are dropped here, so every element that reaches the rows has
			// non-empty text.
			if (text == null || text.isEmpty()) 
			{
				continue;
			}

			ElementData data = new ElementData();
			data.text = text;
			org.openqa.selenium.Point location = elementData.getLocation();
			Dimension dim = elementData.getSize();
			data.rec = new Rectangle(location.x, location.y,
					dim.width, dim.height);

			if (acceptableRegion != null) 
			{
				// With cond true, a box is kept if it touches the region and does not fully
				// enclose disabledRegion. With cond false, it must lie fully inside the region. A
				// null region keeps every box.
				if (cond) {
					if (acceptableRegion.intersects(data.rec)
							&& (disabledRegion == null || !data.rec
							.contains(disabledRegion))) {
						elementsData.add(data);
					}
				} else if (acceptableRegion.contains(data.rec)) {
					elementsData.add(data);
				}
			} 
			else 
			{
				elementsData.add(data);
			}
		}

		// The rows are grouped by the same rule as in getLayoutText: a new row starts when a top
		// lies below the row's lowest bottom or below any single row member's bottom.
		ElementData[] array = elementsData.toArray(new ElementData[0]);
		Arrays.sort(array, new ElementDataOrderComparator());

		StringBuffer layoutTextBuffer = new StringBuffer();
		int firstElementOfCurrRow = -1;
		int lastElementOfCurrRow = -1;
		ArrayList<ArrayList<ElementData>> allRows = new ArrayList<ArrayList<ElementData>>();

		boolean foundText = false;
		ArrayList<ElementData> currRowElements = new ArrayList<ElementData>();
		allRows.add(currRowElements);
		for (ElementData currLeafNode : array) 
		{
			// If not first element
			if (firstElementOfCurrRow != -1) {
				boolean newRow = false;

				// Check if the curr location is on the same element as the
				// current row.
				Iterator<ElementData> iter = currRowElements.iterator();
				while (iter.hasNext()) 
				{
					ElementData currElement = iter.next();
					if ((currElement.rec.y + currElement.rec.height < (currLeafNode.rec.y + 1))) {
						newRow = true;
						break;
					}
				}

				// If we are in a new row.
				if ((lastElementOfCurrRow < currLeafNode.rec.y || newRow)) {
					currRowElements = new ArrayList<ElementData>();
					allRows.add(currRowElements);

					firstElementOfCurrRow = currLeafNode.rec.y;
					lastElementOfCurrRow = currLeafNode.rec.y + currLeafNode.rec.height;
					currRowElements.add(currLeafNode);
				} 
				else 
				{
					int newLastElementOfCurrRow = (currLeafNode.rec.y + currLeafNode.rec.height);
					if (newLastElementOfCurrRow > lastElementOfCurrRow) {
						lastElementOfCurrRow = newLastElementOfCurrRow;
					}

					currRowElements.add(currLeafNode);
				}
			} 
			else 
			{
				// first element
				firstElementOfCurrRow = currLeafNode.rec.y;
				lastElementOfCurrRow = currLeafNode.rec.y
						+ currLeafNode.rec.height;
				currRowElements.add(currLeafNode);
			}
		}

		// Sort all rows.
		for (ArrayList<ElementData> currRow : allRows) 
		{
			Collections.sort(currRow, new ElementDataXComparator());
		}

		for (ArrayList<ElementData> currRow : allRows) 
		{
			for (ElementData node : currRow) 
			{
				layoutTextBuffer.append(node.text);
				layoutTextBuffer.append("\t");
				// Because empty texts were skipped earlier, this becomes true exactly when at
				// least one element passed the region filter.
				if (node.text != null && !node.text.isEmpty()) 
				{
					foundText = true;
				}
			}

			layoutTextBuffer.append("\n");
		}

		String layoutText = layoutTextBuffer.toString();

		// The fallback applies only when a region was given, cond is false and no element lay
		// fully inside it. It then searches the original, unfiltered elements at the region's
		// centre.
		if (foundText || acceptableRegion == null || cond) {
			return layoutText;
		} else {
			return getTextAt(elements, acceptableRegion);
		}
	}
	/**
	 * Keeps each element with text whose box contains no other element with text.
	 * Rectangle.contains is also true for equal boxes. Comparisons are O(n²), and text and box are
	 * cached on the WebElementData entries. flagged marks an entry as done or textless; flagged
	 * entries are skipped as candidates unless they were kept as leaves.
	 */
	public static ArrayList<WebElement> filterLeafElements(ArrayList<WebElementData> elements)
	{
		// Counts the containment tests performed and prints the total to standard output.
		int order = 0;
		ArrayList<WebElement> result = new ArrayList<WebElement>();
		for (WebElementData ed1 : elements)
		{
			// Text and box are computed once and stored on the entry, so later passes reuse them.
			if (ed1.text == null)
			{
				ed1.text = ed1.webElement.getText();
			}

			if (ed1.text == null || ed1.text.isEmpty()) {
				ed1.flagged = true;
				continue;
			}

			boolean isContained = false;
			if (ed1.rec == null)
				ed1.rec = new Rectangle(ed1.webElement.getLocation().x, ed1.webElement.getLocation().y, ed1.webElement.getSize().width, ed1.webElement.getSize().height);

			for (WebElementData ed2 : elements)
			{
				// Entries already rejected as containers are not used as inner boxes, so a box is
				// dropped only for containing an entry that is still pending or already kept. For
				// example, a "Menu" box at (0,0,100,100) is dropped for holding a "File" box at
				// (10,10,20,20), while "File" is kept.
				if (ed2.flagged && !result.contains(ed2.webElement))
				{
					continue;
				}

				if (ed2.text == null)
				{
					ed2.text = ed2.webElement.getText();
				}

				if (ed2.text == null || ed2.text.isEmpty()) {
					ed2.flagged = true;
					continue;
				}

				// Skips the entry equal to ed1 so an element is not rejected for containing
				// itself.
				if (ed2.equals(ed1))
					continue;

				order++;
				
				if (ed2.rec == null)
					ed2.rec = new Rectangle(ed2.webElement.getLocation().x, ed2.webElement.getLocation().y, ed2.webElement.getSize().width, ed2.webElement.getSize().height);

				if (ed1.rec.contains(ed2.rec))
				{
					// ed1 contains (at least) one other element - don't add it
					ed1.flagged = true;
					isContained = true;
					break;
				}
			}

			if (!isContained)
			{
				// ed1 doesn't contain any other element - add it to final results
				result.add(ed1.webElement);
				ed1.flagged = true;
			}
		}
		System.out.println("Order: " + order);
		return result;
	}
	/**
	 * Returns true when the condition holds. Otherwise throwInternalError throws, so false is
	 * never actually returned.
	 */
	public static boolean requireTrue(boolean condition, String errorMessage, Logger logger)
	{
		if (!condition)
		{
			throwInternalError(errorMessage, logger);
			return false;   // Will never reach here!
		}
		else
		{
			return true;
		}
	}
	/**
	 * Logs the exception with its stack trace before throwing, so the failure is recorded even if
	 * a caller swallows it.
	 */
	public static void throwInternalError(String message, Logger logger)
	{
		InternalException internalException = new InternalException(
				null, message, InternalException.INTERNAL_ERROR);
		logger.error(message, internalException);
		throw internalException;
	}

	public static void requireNotNull(Object value, String errorMessage, Logger logger)
	{
		requireTrue(value != null, errorMessage, logger);
	}

	public static void requireNull(Object value, String errorMessage, Logger logger)
	{
		requireTrue(value == null, errorMessage, logger);
	}

	/**
	 * Two nulls, or the same reference, are equal; exactly one null is unequal; otherwise
	 * first.equals decides.
	 */
	public static <T1, T2> boolean equalsNullSafe(T1 first, T2 second)
	{
		return first == second || first != null && second != null && first.equals(second);
	}
	/**
	 * Return the substring of the current string.
	 * If substring can't be found then return the full string
	 *
	 * @param pre
	 * @return
	 */
	public static String substringAfter(String str, String pre)
	{
		// Uses the first occurrence. For example, ("key=value=x", "=") gives "value=x". An empty
		// pre matches at index 0 and returns the whole string.
		final int index = str.indexOf(pre);
		if (index == -1) return str;
		return str.substring(index + pre.length());
	}
	/**
	 * Downloads the whole body of an HTTP GET as bytes, sending basic credentials. The status code
	 * is not checked, so an error page's body is returned like any other. Connection refusals and
	 * socket timeouts become an OPERATION_FAILURE InternalException; other checked exceptions
	 * propagate unchecked through SneakyThrows.
	 */
	@SneakyThrows
	public static byte[] downloadWithAuth(URL source, int port, String username, String password, boolean isHttps)
	{
		// Host and scheme come from the arguments and source's host; the URL's own port is not
		// used for the auth cache key.
		HttpHost httpHost = new HttpHost(source.getHost(), port, isHttps ? "https" : "http");

		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));

		// Putting a BasicScheme for the host in the auth cache makes the client send credentials
		// with the first request instead of waiting for a 401 challenge.
		AuthCache authCache = new BasicAuthCache();
		authCache.put(httpHost, new BasicScheme());

		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credsProvider);
		context.setAuthCache(authCache);

		try (CloseableHttpClient client = HttpClientBuilder.create().build())
		{
			CloseableHttpResponse response = client.execute(new HttpGet(source.toString()), context);
			return EntityUtils.toByteArray(response.getEntity());
		}
		catch (SocketTimeoutException | ConnectException e)
		{
			throw new InternalException(e, Messages.getString("collect.Support.cloud.notfound"), InternalException.OPERATION_FAILURE);
		}
	}
	/**
	 * Returns first of it's arguments, which is not null
	 *
	 * @param first
	 * @param other
	 * @param <T>
	 * @return
	 */
	public static <T> T firstNonNull(T first, T other)
	{
		// Returns other, even if it is null, whenever first is null.
		return first != null ? first : other;

	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored before throwing, so code higher up can still see the
			// interruption. The exception is classed as a user stop.
			Thread.currentThread().interrupt();
			throw new InternalException(e, "Sleep was interrupted", InternalException.STOP_BY_USER);
		}
	}
	/**
	 * Lazily creates the default reporter on first use. A reporter assigned to the static field
	 * earlier takes precedence.
	 */
	public static Reporter getReporter() 
	{
		if (reporter == null) 
		{
			reporter = new DefaultReporter();
		}
		return reporter;
	}

	public static void logInfo(String tag, String message) 
	{
		getReporter().info(tag, message);
	}

	public static void logDebug(String tag, String message) 
	{
		getReporter().debug(tag, message);
	}

	public static void reportError(String tag, String message) 
	{
		getReporter().reportError(tag, message);
	}
	/**
	 * Returns whatever the reporter's check decides for the message.
	 */
	public static boolean checkFlag(String tag, String message) 
	{
		return getReporter().check(tag, message);
	}
	/**
	 * The android flag is passed through to ToolbarButton.create. The mouse listener ties clicks
	 * to an InstallApplicationAction for this device.
	 */
	public static ToolbarButton createInstallButton(AbstractDevice device, boolean android) 
	{
		ToolbarButton bt = ToolbarButton.create(Messages.getString("appManager.InstallApplicationLabel.text"),
				IconLoader.getIcon("/imagestudio/resources/ico_install_app"), null,
				android);
		bt.setToolTipText(Messages.getString("appManager.InstallApplicationLabel.text"));
		InstallApplicationAction sl = new InstallApplicationAction(bt, device);
		bt.addMouseListener(new ButtonMouseListener(bt, sl));
		// Enabled state reflects whether the device is active at creation time only; it is not
		// updated afterwards.
		bt.setEnabled(device.isActive());
		return bt;
	}

	public static int compareChars(char c1, char c2)
	{
		// Negative, zero or positive by charSortKey order, not raw char order.
		return charSortKey(c1) - charSortKey(c2);
	}

	/**
	 * Interleaves cases for letters A to X: 'A'→65, 'a'→66, 'B'→67, 'b'→68, …, 'X'→111, 'x'→112.
	 * 'Y' to '`' shift up by 24 ('Y'→113, 'Z'→114), and chars below 'A' or from 'y' upward keep
	 * their own value ('y'→121).
	 */
	public static int charSortKey(char c)
	{
		if (c < 'A')
			return c;
		else if (c < 'Y')
			return 2 * c - 'A';
		else if (c < 'a')
			return c + 24;
		else if (c < 'y')
			return 2 * c - 0x80;
		else
			return c;
	}
	/**
	 * Formats the time in the default time zone
	 */
	public static String formatDate(DateTime dateTime) 
	{
		// A null time gives null rather than throwing.
		if (dateTime == null) return null;

		// "MS" selects a medium date style and a short time style, shown in the JVM's default
		// zone.
		DateTimeFormatter formatter = DateTimeFormat.forStyle("MS").withZone(DateTimeZone.getDefault());

		String res = formatter.print(dateTime);
		return res;
	}
	static public int indexOfAny(String s, char[] charArray)
	{
		// Checks only the first two entries of charArray, in array order. It returns the position
		// of the first listed char present, not the earliest of either.
		for (int i = 0; i < 2; i++)
		{
			int index = s.indexOf(charArray[i]);
			if (index != -1)
			{
				return index;
			}
		}

		return -1;
	}
	
	/**
	 * Turns a string into an XPath string literal. Without quotes it is wrapped in single quotes;
	 * otherwise each quote is emitted in the opposite quote kind inside concat(). For example,
	 * it's gives concat('it', "'", 's').
	 */
	static public String generateConcatForXPath(String s)
	{
		char[] charArray = new char[] { '\'', '\"'};

		String result = "";
		int charIndex = indexOfAny(s, charArray);

		if (charIndex == -1)
		{
			return "'" + s + "'";
		}
		else
		{
			result = "concat(";
		}

		while (charIndex != -1)
		{
			result += "'" + s.substring(0, charIndex) + "', ";
			// A single quote is emitted inside double quotes and a double quote inside single
			// quotes, so each piece is a valid literal.
			if (s.substring(charIndex, charIndex + 1).equals("'"))
			{
				result += "\"'\", ";
			}
			else
			{
				result += "'\"', ";
			}
			// Drops the text before the quote and the quote itself, then looks again in the rest.
			s = s.substring(charIndex + 1, s.length());
			charIndex = indexOfAny(s, charArray);
		}
		result += "'" + s + "')";

		return result;
	}
	public static ActionListener createDeviceLogAction(AbstractDevice device) 
	{
		ActionListener listener = new DeviceLogActionListener(device);
		return listener;
	}

	public static ActionListener createRefreshAction(AbstractDevice iDevice) 
	{
		RefreshActionListener rL = new RefreshActionListener(iDevice);
		return rL;
	}

	/**
	 * The exception's message is inserted into a localized error dialog text.
	 */
	public static void showLogError(Exception ex) 
	{
		final String dialogTitle = Messages.getString("genericScreenFrame.DeviceLogDialog.title");
		final String dialogMessage = Messages.getString("genericScreenFrame.DeviceLogDialog.message", ex.getMessage());
		Dialogs.showError(dialogMessage, dialogTitle);
	}
	/**
	 * Cross platform method. Attempts to open the given path in the OS' default file explorer (finder).
	 * Will open the path itself if it is a folder, or the parent if it is a file. In both cases, the
	 * target folder will be highlighted.
	 * @param path
	 */
	public static void openInExplorer(String path)
	{
		// Only a failure to launch the helper process triggers the fallback. A process that starts
		// but cannot show the path is not detected.
		try
		{
			File file = new File(path);

			if (OsUtils.isWindows())
			{
				// Windows XP gets the parent folder without selection; later Windows versions get
				// /select, which highlights the item.
				if (System.getProperty("os.name").toLowerCase().contains("windows xp"))
				{
					// On XP only the parent folder is opened
					new ProcessBuilder("explorer.exe", file.getParentFile().getAbsolutePath()).start();
				}
				else
				{
					new ProcessBuilder("explorer.exe", "/select," + file.getAbsolutePath()).start();
				}
			}
			else
			{
				// Any non-Windows system uses /usr/bin/open -R to reveal the item.
				new ProcessBuilder("/usr/bin/open", "-R", file.getAbsolutePath()).start();
			}
		}
		catch (IOException e1)
		{
			// The fallback opens the folder itself, or the parent of a file, through the desktop
			// API. A failure there is swallowed, so the method never throws IOException.
			File file = new File(path);
			if (!file.isDirectory())
				file = file.getParentFile();

			try
			{
				Messages.prepareDesktop();
				Desktop.getDesktop().open(file);
			}
			catch (IOException e)
			{
				// ignored
			}
		}
	}
	public static void writeFile(String fileName,String data) throws IOException
	{
		File file = new File(fileName);
		// Writes with commons-io's default-charset overload, replacing any existing content.
		org.apache.commons.io.FileUtils.write(file, data);
	}
	public static ProgressDialog createLogDialog(String title)
	{
		// The title is set right after creation, replacing the default loading title.
		ProgressDialog res = createLoadingDialog();
		res.setTitle(title);
		
		return res;
	}
	public static ProgressDialog createLoadingDialog() 
	{
		// Owned by the main application frame; the dialog is indeterminate because no progress
		// value is known.
		ProgressDialog dialog = new ProgressDialog(ApplicationController.getInstance().getFrame(), false, false);
		dialog.setTitle("Loading And Saving The Log");
		dialog.setIndeterminate(true);
		// Showing is queued on the Swing event thread, so the dialog is returned before it becomes
		// visible.
		SwingUtilities.invokeLater(new ShowDialogRunnable(dialog));
		return dialog;
	}
	/**
	 * Returns the chosen path, or null if the user cancels or closes the dialog.
	 */
	public static String chooseLogSavePath(AbstractDevice device) 
	{
		int ret = -1;
		String path = null;
		JFileChooser chooser = Messages.createFileChooser("device.log.path",null);
		Messages.prepareFileChooser(chooser);
		if (null != chooser.getCurrentDirectory()) 
		{
			// Pre-fills the device's log file name in the chooser's current folder.
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),com.torlelin.device.Device.getLogFileName(device)));
		}
		Messages.applyFileChooserSettings(chooser);
		ret = chooser.showSaveDialog(null);
		if (ret == JFileChooser.APPROVE_OPTION) 
		{
			path = chooser.getSelectedFile().toString();
		}
		return path;
	}
	/**
	 * Cross platform method. Attempts to open the given URL in the OS' default browser.
	 * @param url In the format of a web browser URL bar
	 */
	@SneakyThrows
	public static void openURL(String url)
	{
		// Invalid URLs and browser launch errors propagate unchecked through SneakyThrows.
		Messages.prepareDesktop();
		Desktop.getDesktop().browse(new URI(url));
	}
	/**
	 * Writes every image domain as a zone with its objects, between fixed utility and dynamic
	 * entries and a final ActiveDevice entry. Any parser, transformer or I/O error propagates
	 * unchecked through SneakyThrows.
	 */
	@SneakyThrows
	public static void export(File f) 
	{
		// Create empty DOM document:
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		Document doc = builder.newDocument();

		// Build minimal QTP object repository skeleton
		doc.setDocumentURI("http://www.mercury.com/qtp/ObjectRepository");
		// The root carries the repository namespace. Objects comes first, followed by empty
		// CheckpointsAndOutputs, Parameters and Metadata sections.
		Element rep = doc.createElement("qtpRep:ObjectRepository");
		rep.setAttribute("xmlns:qtpRep", "http://www.mercury.com/qtp/ObjectRepository");
		doc.appendChild(rep);

		Element objects = doc.createElement("qtpRep:Objects");
		rep.appendChild(objects);
		rep.appendChild(doc.createElement("qtpRep:CheckpointsAndOutputs"));
		rep.appendChild(doc.createElement("qtpRep:Parameters"));
		rep.appendChild(doc.createElement("qtpRep:Metadata"));

		// add special entries for STUtils, STConfig and the dynamic objects
		objects.appendChild(new RepositoryObject("STUtils", "Globals", null, new RepositoryProperty[] {
				new RepositoryProperty("micclass", false, false, "STRING", "STUtils") }).toElement(doc));

		objects.appendChild(new RepositoryObject("STConfig", "TestConfig", null, new RepositoryProperty[] {
				new RepositoryProperty("micclass", false, false, "STRING", "STConfig") }).toElement(doc));

		// One dynamic entry for each lookup kind, TEXT, NATIVE, WEB and ANY, told apart only by
		// their names and STName values.
		objects.appendChild(new RepositoryObject("STDynamic", "TEXT", null, new RepositoryProperty[] {
				new RepositoryProperty("micclass", false, false, "STRING", "STDynamic"),
				new RepositoryProperty("STName", false, false, "STRING", "TEXT") }).toElement(doc));
		objects.appendChild(new RepositoryObject("STDynamic", "NATIVE", null, new RepositoryProperty[] {
				new RepositoryProperty("micclass", false, false, "STRING", "STDynamic"),
				new RepositoryProperty("STName", false, false, "STRING", "NATIVE") }).toElement(doc));
		objects.appendChild(new RepositoryObject("STDynamic", "WEB", null, new RepositoryProperty[] {
				new RepositoryProperty("micclass", false, false, "STRING", "STDynamic"),
				new RepositoryProperty("STName", false, false, "STRING", "WEB") }).toElement(doc));
		objects.appendChild(new RepositoryObject("STDynamic", "ANY", null, new RepositoryProperty[] {
				new RepositoryProperty("micclass", false, false, "STRING", "STDynamic"),
				new RepositoryProperty("STName", false, false, "STRING", "ANY") }).toElement(doc));

		// Add all zones and their elements to the document
		ArrayList<ImageDomain> domains = DomainRepository.getInstance().getDomains();

		for (Iterator it = domains.iterator(); it.hasNext();) 
		{
			ImageDomain domain = (ImageDomain) it.next();

			String zoneName = domain.getName();
			ArrayList<RepositoryObject> elements = new ArrayList<RepositoryObject>();

			ArrayList<ImageObject> domainObjects = domain
					.getAllObjects();

			for (ImageObject obj : domainObjects) {
				// Only the first image's file name is used. With images enabled but none present,
				// the property is an empty string; with images disabled, it is "False".
				String imageFileName = "";
				if (obj.getImages().size() > 0)
					imageFileName = ((ImageEntry) obj.getImages().get(0))
					.getFile().getName();

				// native is "True" if any of the native, iOS, BB or WP flags is set. version is
				// the only property created with both boolean flags true.
				elements.add(new RepositoryObject("STElement", obj.getName(), null,
						new RepositoryProperty[] {
								new RepositoryProperty("STName", false, false, "STRING",
										obj.getName()),
								new RepositoryProperty("ContainingZone", false, false, "STRING",
										domain.getName()),
								new RepositoryProperty("web", false, false, "STRING",
										(obj.isWebEnabled() ? "True" : "False")),
								new RepositoryProperty("version", true, true, "STRING",
										""),
								new RepositoryProperty("text", false, false, "STRING",
										(obj.isTextEnabled() ? "True" : "False")),
								new RepositoryProperty("native", false, false, "STRING",
										(obj.isNativeEnabled()
												|| obj.isIosEnabled()
												|| obj.isBbEnabled() || obj.isWpEnabled()
												? "True" : "False")),
								new RepositoryProperty("micclass", false, false, "STRING",
										"STElement"),
								new RepositoryProperty("image", false, false, "STRING",
										(obj.isImagesEnabled() ? imageFileName : "False")) }));

			}
			// A zone is appended only after all its elements are built, with the element list
			// passed as its children.
			objects.appendChild(new RepositoryObject("STZone", zoneName, elements,
					new RepositoryProperty[] {
							new RepositoryProperty("STName", false, false, "STRING",
									zoneName),
							new RepositoryProperty("name", false, false, "STRING",
									zoneName),
							new RepositoryProperty("micclass", false, false, "STRING",
									"STZone") }).toElement(doc));
		}

		objects.appendChild(new RepositoryObject("STDevice", "ActiveDevice", null,
				new RepositoryProperty[] {
						new RepositoryProperty("micclass", false, false, "STRING",
								"STDevice"),
						new RepositoryProperty("STName", false, false, "STRING",
								"ActiveDevice") }).toElement(doc));
		// Save out the document to the file
		// i. Get hold of a DOM source representing the document
		DOMSource source = new DOMSource(doc);

		// The writer fixes the file encoding as UTF-8.
		OutputStreamWriter out = new OutputStreamWriter(
				new FileOutputStream(f), "UTF-8");

		// ii. Get hold of a stream result object representing the file
		StreamResult res = new StreamResult(out);

		// iii. Write the document to the file
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = tf.newTransformer();
		// Indentation is on so the exported file is readable line by line.
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(source, res);
		// The writer is closed only after the transform returns.
		out.close();
	}
}
