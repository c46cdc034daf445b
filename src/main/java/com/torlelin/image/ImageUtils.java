/*
 * Static helpers for working with BufferedImage: cropping clamped to the image bounds,
 * quarter-turn rotation, scaling and aspect-keeping resizes, color masks and stretched grayscale,
 * color tallies and palettes, similarity and uniformity tests, and PNG output with or without DPI
 * metadata. Many methods draw into a newly allocated image, but applyHints shares the input's
 * raster and rotate with _0 hands back the input itself. Several methods feed others: annotate
 * crops through crop, toAutoGrayscale picks the negative flag for normalizeGrayscale, and
 * hasContrast picks two pixels for hasFarColor. getDominantBorderColor and getPalette tally colors
 * through countColor in a HashMap keyed by Color. colorDistance supplies the Euclidean RGB
 * distance used by colorMask, hasFarColor and hasFewColors. The PNG savers try PngEncoder first,
 * fall back to ImageIO when it yields null, and rethrow failures unchanged through sneakyThrow.
 */
package com.torlelin.image;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.agent.PngEncoder;
import com.torlelin.logging.LoggerFactory;

import imagestudio.ColorDiff;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.IOUtils;

public class ImageUtils {
	/**
	 * Clamps the requested rectangle to the source, then copies that area into a new ARGB image.
	 * For a 100x80 source and crop (-10,20,50,100): x becomes 0 with width 40, and y+height 120
	 * exceeds 80, so height becomes 80-20=60, giving a 40x60 result.
	 */
	public static BufferedImage crop(BufferedImage source, Rectangle crop) {
		
		Rectangle border = new Rectangle(crop.x, crop.y, crop.width, crop.height);
		if(crop.x<0) {
			border.x = 0;
			border.width=crop.width+crop.x;
		}
		if(crop.y<0) {
			border.y = 0;
			border.height = crop.height+crop.y;
		}
		// Uses border.x, which may already have been moved to 0, so a rectangle sticking out on
		// both sides gets the full source width.
		if(crop.x+crop.width>source.getWidth()) {
			border.width = source.getWidth() - border.x;
		}
		if(crop.y+crop.height>source.getHeight()) {
			border.height = source.getHeight() - border.y;
		}
		
		// Reached only when the rectangle overlaps no pixel, for example when it lies entirely to
		// the right of the source.
		if(border.width<=0 || border.height<=0) {
			throw new RuntimeException("Sub image rectangle is outside image borders");
		}

		BufferedImage dest = new BufferedImage(border.width, border.height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = dest.getGraphics();
		

		// getSubimage shares the source raster; drawing it into dest copies the pixels, so later
		// edits to the result leave the source unchanged.
		BufferedImage subimage = source.getSubimage(border.x, border.y, border.width, border.height);
		g.drawImage(subimage, 0, 0, border.width, border.height, null);
		return dest;
	}

	public static BufferedImage rotate(BufferedImage img, final Rotation rotation) {
		return rotate2(img, rotation);
	}

	/**
	 * For 90 and 270 the output canvas swaps width and height and the image is drawn through an
	 * affine transform. 180 rotates about the center on a same-size canvas, and _0 returns the
	 * input object itself rather than a copy.
	 */
	public static BufferedImage rotate2(BufferedImage img, final Rotation rotation) {
	    BufferedImage bimgOut = null;
	    int angle = 0;
	    switch(rotation) {
	    	case _270:
		        angle = 270;
		        bimgOut = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_ARGB);
		        break;
	    	case _90:
		        angle = 90;
		        bimgOut = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_ARGB);
		        break;
	    	case _180:
	    		{
			        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
			        Graphics2D g2d = out.createGraphics();
			        // The center uses integer halves, so for odd sizes the pivot sits half a pixel
			        // off the exact middle.
			        g2d.rotate(Math.toRadians(180), img.getWidth()/2, img.getHeight()/2);
			        g2d.drawImage(img, null, 0, 0);
			        g2d.dispose();
			        return out;
	    		}
	        case _0:
	        	return img;
	    	default:
	    		break;
	    }
	    int width = img.getWidth();
	    int height = img.getHeight();
	    AffineTransform at = new AffineTransform();
	    // The transforms act on points from last to first: move the image center to the origin,
	    // rotate, then move it to the center of the swapped canvas. For a 200x100 image at 90
	    // degrees, pixel (0,0) goes to (-100,-50), then (50,-100), then (100,0), which is the
	    // top-right corner of the 100x200 output.
	    at.translate(0.5 * height, 0.5 * width);
	    at.rotate(Math.toRadians(angle));
	    at.translate(-0.5 * width, -0.5 * height);
	    
	    Graphics2D g = bimgOut.createGraphics();
	    g.drawImage(img, at, null);
	    g.dispose();
	    
	    return bimgOut;
	}
	
	/**
	 * Pixels farther from rgb than error percent of the black-to-white distance become white;
	 * closer ones become gray in proportion to their distance, so exact matches are black. With
	 * error 10 the limit is (int)(0.10*441.67)=44; a pixel at distance 30 gets 30/441.67*255=17,
	 * that is 0x111111. Alpha in the input is ignored.
	 */
	public static BufferedImage colorMask(BufferedImage in, int rgb, int error, int unanti) {
		BufferedImage bi = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
		int refR = (rgb>>16)&0xff, refG = (rgb>>8)&0xff, refB = (rgb&0xff);
		double maxDist = colorDistance(255, 255, 255, 0, 0, 0);
		int maxAllowedDist = (int) (error/100.0*maxDist);
		for(int y=0;y<bi.getHeight();y++) {
			for(int x=0;x<bi.getWidth();x++) {
				int pixelInt = in.getRGB(x, y);
				int r = (pixelInt>>16)&0xff, g = (pixelInt>>8)&0xff, b=(pixelInt&0xff);
				double rgbDistance = colorDistance(refR, refG, refB, r, g, b);
				if(rgbDistance>maxAllowedDist) {
					bi.setRGB(x, y, 0xffffff);
				} else {
					double relativeDistance = rgbDistance/maxDist; 
					int y256 = (int)(relativeDistance*255) & 0xff;
					int val = (y256<<16) + (y256<<8) + y256;
					bi.setRGB(x, y, val);
				}
			}
		}
		// The mask is placed on a white canvas 10 pixels larger in each dimension, leaving a
		// 5-pixel white margin on every side.
		BufferedImage dest = new BufferedImage(in.getWidth()+10, in.getHeight()+10, BufferedImage.TYPE_INT_RGB);
		Graphics g = dest.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, dest.getWidth(), dest.getHeight());
		g.drawImage(bi, 5, 5, null);
		return dest;
	}
	
	public static BufferedImage brighten(BufferedImage in) {
		in = copy(in);
		// Works on a copy so the caller's image is not changed. Each sample becomes sample*1.2+15,
		// clamped to the type's range: 100 becomes 135, while 200 would give 255 and stays at 255.
		RescaleOp rescaleOp = new RescaleOp(1.2f, 15, null);
		rescaleOp.filter(in, in);
		return in;
	}
	
	/**
	 * Standard image types are copied through setData into a new image of the same type;
	 * TYPE_CUSTOM images get a copied raster with the source color model. If either path throws,
	 * the source is drawn onto a new ARGB image instead.
	 */
	public static BufferedImage copy(BufferedImage source) {
		// Handle null input	
		if (source == null) {
			return null;
		}
		try {
			if (source.getType() != BufferedImage.TYPE_CUSTOM) {
				BufferedImage image;
				image=new BufferedImage(source.getWidth(),source.getHeight(),source.getType());
				image.setData(source.getData());
				return image;
			}
			ColorModel cm = source.getColorModel();
			boolean alphaPremultiplied = cm.isAlphaPremultiplied();
			WritableRaster raster = source.copyData(null);
			return new BufferedImage(cm, raster, alphaPremultiplied, null);
		} catch (Exception e) {
			BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics g = image.getGraphics();
			g.drawImage(source, 0, 0, null);
			return image;
		}
	}

	/**
	 * Delegates to resizeToFit, so the aspect ratio is kept and the result can be smaller than
	 * requested along one side; the result is always TYPE_INT_RGB.
	 */
	public static BufferedImage resize(BufferedImage in, int width, int height) {
		return ImageUtils.resizeToFit(in, width, height);
	}

	/**
	 * The image scaled down by a whole factor (2 halves both sides); below 2, and for null, the
	 * image itself.
	 */
	public static BufferedImage downscale(BufferedImage image, int factor) {
		if (image == null || factor < 2) {
			return image;
		}
		// For a 101x50 image and factor 3 the target is 33x16; resizeToFit keeps the 2.02 ratio
		// and yields 32x16. A factor that makes a side 0 leads to a zero-size image, which
		// BufferedImage rejects.
		return resize(image, image.getWidth() / factor, image.getHeight() / factor);
	}

	/**
	 * The image, sharing its pixels, with the hints as its properties (see ImageHint); null for
	 * null.
	 */
	public static BufferedImage applyHints(BufferedImage image, java.util.Hashtable<String, Object> hints) {
		if (image == null) {
			return null;
		}
		return new BufferedImage(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), hints);
	}
	/**
	 * Tallies every pixel on the top and bottom rows and left and right columns with alpha
	 * removed, so each corner is counted twice. The tallies are sorted with
	 * ColorCountDescComparatorA and the first one's RGB is returned. An image with no pixels
	 * leaves the array empty and array[0] throws.
	 */
	public static int getDominantBorderColor(BufferedImage in) {
		HashMap<Color, ColorCount> counters = new HashMap<Color, ColorCount>();
		for(int x=0;x<in.getWidth();x++) {
			int rgb = in.getRGB(x, 0) & 0xffffff;
			countColor(rgb, counters);
			rgb = in.getRGB(x, in.getHeight()-1)  & 0xffffff;
			countColor(rgb, counters);
		}
		for(int y=0;y<in.getHeight();y++) {
			int rgb = in.getRGB(0, y)  & 0xffffff;
			countColor(rgb, counters);
			rgb = in.getRGB(in.getWidth()-1, y)  & 0xffffff;
			countColor(rgb, counters);
			
		}
		ColorCount[] array = counters.values().toArray(new ColorCount[] {});
		Arrays.sort(array, new ColorCountDescComparatorA());
		return array[0].color.getRGB() & 0xffffff;
		
	}
	public static BufferedImage annotate(final BufferedImage src, Rectangle cropSrc,  Rectangle srcRegion, Color regionFrame, 
			Point arrowStart, Point arrowEnd, Point arrowMid, boolean srcMid, boolean dstMid, SearchRegion... r) {
		// Handle cropSrc
		if(cropSrc==null) {
			cropSrc = new Rectangle(src.getWidth(), src.getHeight());
		}
		BufferedImage image = ImageUtils.crop(src, cropSrc);
		// Only the first region gets a frame
		SearchRegion region = r[0];
		// Calling with no SearchRegion arguments already fails at r[0]; a null first element
		// simply skips the frame.
		if (region != null) {
			Graphics regionGraphics = image.getGraphics().create();
			regionGraphics.setColor(regionFrame);
			// The region location is in source coordinates, so the crop origin is subtracted to
			// place it on the cropped image. srcRegion and the arrow points are used as given and
			// must already be in cropped coordinates.
			int x = region.data.location.x - cropSrc.x;
			int y = region.data.location.y - cropSrc.y;

			if (regionGraphics instanceof Graphics2D) {
				Graphics2D g = (Graphics2D) regionGraphics;
				BasicStroke stroke = new BasicStroke(4);
				((Graphics2D) g).setStroke(stroke);
			}
			// With a 4-pixel stroke the frame is drawn 2 pixels outside the region's top-left. A
			// region at (50,40) of size 20x10 with the crop at (30,30) gives a rectangle at (18,8)
			// of size 22x12.
			regionGraphics.drawRect(x - 2, y - 2, region.data.width + 2, region.data.height + 2);
			regionGraphics.dispose();
		}
		if(srcRegion!=null) {
			Color fromColor = Color.GREEN;
			BasicStroke stroke = new BasicStroke(4.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 4.0f, new float[] { 8 }, 0.0f);
			image = ImageStudioHelpers.drawRectangle(image, srcRegion, fromColor);
		}
		if(arrowStart!=null && arrowEnd!=null) {
			// With srcMid, two arrows are drawn, each between the integer midpoint and one end:
			// (0,0) and (10,5) give a midpoint of (5,2). With dstMid the midpoint is passed first
			// to both drawArrow calls; otherwise each end point is.
			if(srcMid) {
				Point mid = new Point((arrowStart.x+arrowEnd.x)/2, (arrowStart.y+arrowEnd.y)/2);
				if(dstMid) {
					image = ImageStudioHelpers.drawArrow(image, mid, arrowStart, false, 10, Color.RED);
					image = ImageStudioHelpers.drawArrow(image, mid, arrowEnd, false, 10, Color.RED);
				} else {
					image = ImageStudioHelpers.drawArrow(image, arrowStart, mid, false, 10, Color.RED);
					image = ImageStudioHelpers.drawArrow(image, arrowEnd, mid, false, 10, Color.RED);
				}
			} else {
				image = ImageStudioHelpers.drawArrow(image, arrowStart, arrowEnd, false, 10, Color.RED);
			}
		}
		// Draws a 4x4 red circle outline centered on arrowMid, on a copy made by
		// ImageStudioHelpers.copyImage.
		if(arrowMid!=null) {
			BufferedImage in = image;
			Color color = Color.RED;
			Point center = arrowMid;
			if(in==null) {
				image = null;
			} else {
				BufferedImage out = ImageStudioHelpers.copyImage(in);
				if(center==null) {
					image = out;
				} else {
					BasicStroke stroke = new BasicStroke(4.0f);
					Graphics2D g = out.createGraphics(); 
					g.setColor(color); 
					g.setStroke(stroke); 
					g.drawOval(center.x-2, center.y-2, 4, 4);
					image = out;
				}
			}
		}
		return image;
	}
	/**
	 * Only the low 24 bits are compared, so 0x00ff0000 and 0xffff0000 count as the same color.
	 */
	public static boolean sameRgb(int rgb1, int rgb2) {
		int a = rgb1 & 0xffffff;
		int b = rgb2 & 0xffffff;
		if(a==b) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Crops to rect, with the same clamping as crop, and tests every pixel against the top-left
	 * one with isColorClose limits of 10 per channel, 20 total and 100 for the second check. One
	 * ColorDiff is shared across all those calls.
	 */
	public static boolean isUniform(BufferedImage img, Rectangle rect) {
		try {
			img = ImageUtils.crop(img, rect);
			
			int rgb = img.getRGB(0, 0);
			ColorDiff diff = new ColorDiff();
			
			for (int x = 0; x < img.getWidth(); x++) {
				for (int y = 0; y < img.getHeight(); y++) {
					if (!isColorClose(rgb, img.getRGB(x, y), 10, 20, 100, diff)) {
						return false;
					}
				}
			}
			
			return true;
		} catch (Throwable t) {
			// Any failure, for example a rectangle outside the image making crop throw, is printed
			// and reported as not uniform.
			t.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Each channel difference must be at most dist, and their sum at most dist2. For 0x102030 and
	 * 0x182838 with dist 10 and dist2 20, each channel differs by 8, but the total 24 exceeds 20,
	 * so the result is false. When diff is null a fresh ColorDiff is used and discarded.
	 */
	public static boolean isColorClose(final int rgb1, final int rgb2, final int dist, final int dist2,final int distb2, ColorDiff diff) {
		int dr = Math.abs(((rgb1 >> 16) & 0xff) - ((rgb2 >> 16) & 0xff));	
		
		if (diff == null) {
			diff = new ColorDiff();
		}
		
		if (dr > dist) { 
			return false; 
		} 
		
		int dg = Math.abs(((rgb1 >>  8) & 0xff) - ((rgb2 >>  8) & 0xff));
		if(dg > dist) { 
			return false; 
		}
		
		int db = Math.abs(((rgb1 >>  0) & 0xff) - ((rgb2 >>  0) & 0xff));
		if(db > dist) { 
			return false; 
		}
		
		// The channel sum is stored in the caller's ColorDiff only when all three per-channel
		// checks pass.
		diff.total = (dr + dg + db);
		
		if(diff.total > dist2) { 
			return false; 
		}
	
		diff.dk += (diff.dk);
		
		if(diff.dk >distb2) { 
			return false; 
		}
		
		return true; // all constraints respected
	}
	
	/**
	 * Color equality compares RGB values, so pixels with equal RGB share one counter; alpha is
	 * masked off before the Color is built.
	 */
	private static void countColor(int rgb, HashMap<Color, ColorCount> counters) {
		Color c = new Color(rgb & 0xffffff);
		ColorCount counter = counters.get(c);
		if(counter==null) {
			counter = new ColorCount();
			counter.color = c;
			counters.put(c, counter);
		}
		counter.count++;
	}

	/**
	 * Colors absent from the border come first, in ColorCountDescComparatorB order over
	 * whole-image counts, followed by border colors in ColorCountAscComparator order. The list is
	 * cut to its first 10 entries, and a leading white entry is moved to the end.
	 */
	public static Color[] getPalette(BufferedImage in) {
		
		HashMap<Color, ColorCount> borderCount = new HashMap<Color, ColorCount>();
		for(int x=0;x<in.getWidth();x++) {
			int rgb = in.getRGB(x, 0);
			countColor(rgb, borderCount);
			rgb = in.getRGB(x, in.getHeight()-1);
			countColor(rgb, borderCount);
		}
		for(int y=0;y<in.getHeight();y++) {
			int rgb = in.getRGB(0, y);
			countColor(rgb, borderCount);
			rgb = in.getRGB(in.getWidth()-1, y);
			countColor(rgb, borderCount);
		}
	
		HashMap<Color, ColorCount> countMap = new HashMap<Color, ColorCount>();
		for(int x=0;x<in.getWidth();x++) {
			for(int y=0;y<in.getHeight();y++) {
				int rgb = in.getRGB(x, y);
				Color color = new Color(rgb & 0xffffff);
				ColorCount colorCount = countMap.get(color);
				if(colorCount==null) {
					colorCount = new ColorCount();
					colorCount.color = color;
					countMap.put(color, colorCount);
				}
				colorCount.count++;
			}
		}
		ColorCount[] descCountMap = countMap.values().toArray(new ColorCount[] {});
		Arrays.sort(descCountMap, new ColorCountDescComparatorB());
		ColorCount[] ascBorderCount = borderCount.values().toArray(new ColorCount[] {});
		Arrays.sort(ascBorderCount, new ColorCountAscComparator());
		
		ArrayList<Color> palette = new ArrayList<Color>();
		// First add all the most common colors
		for(ColorCount entry : descCountMap) {
			// Border colors also appear in countMap; this check keeps them out of the first group
			// so they are added only once, in the border group.
			if(!borderCount.containsKey(entry.color)) {
				palette.add(entry.color);
			}
		}
		// Add border colors last, so that they have low priority
		for(ColorCount entry : ascBorderCount) {
			palette.add(entry.color);
		}
		
		// The cap is 10. With 15 interior colors and 3 border colors, the 18 entries are cut to 10
		// interior ones, so border colors survive only when fewer than 10 interior colors exist.
		if(palette.size()>Math.max(10, 0)) {
			ArrayList<Color> smaller = new ArrayList<Color>();
			smaller.addAll(palette.subList(0, 10));
			palette.clear();
			palette.addAll(smaller);
		}
		// Runs after the cut, so white is moved behind the other kept colors rather than being
		// dropped.
		if(palette.get(0).equals(Color.white)) {
			palette.add(palette.remove(0));
		}
		
		return palette.toArray(new Color[] {});
	}

	/**
	 * Checks only the right and bottom edges; a negative location is not rejected here and must be
	 * checked by the caller.
	 */
	public static boolean fitsWithin(BufferedImage in, Point location, BufferedImage out) {
		if(location.x + in.getWidth()>out.getWidth()) {
			return false;
		}
		if(location.y + in.getHeight()>out.getHeight()) {
			return false;
		}		
		return true;
	}
	
	
	public static boolean isPointInImage(BufferedImage in, Point loc) {
		if(in==null) {
			return false;
		}
		if(loc.x<0 || loc.y<0) {
			return false;
		}
		// Valid coordinates run from 0 to width-1 and 0 to height-1, so x equal to the width is
		// outside.
		if(loc.x>=in.getWidth() || loc.y>=in.getHeight()) {
			return false;
		}
		return true;
	}

	/**
	 * The target box is shrunk along one side to match the image ratio. For 400x200 into 100x100,
	 * 1 < 2 sets the height to (int)(100/2)=50, giving 100x50; for 200x400 the width becomes
	 * (int)(100*0.5)=50, giving 50x100. Drawing uses bilinear interpolation into an RGB image.
	 */
	public static BufferedImage resizeToFit(Image image, int width, int height) {
	    double renderRatio = (1.0d * width) / height;
	    double imageRatio = (1.0d * image.getWidth(null)) / image.getHeight(null);

	    //we must scale the image to fit
	    if (renderRatio < imageRatio) {
	      height = (int) (width / imageRatio);
	    } else {
	      width = (int) (height * imageRatio);
	    }
	    BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g = bufferedImage.createGraphics();
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    g.drawImage(image, 0, 0, width, height, null);

	    ByteArrayOutputStream encodedImage = new ByteArrayOutputStream();
	    ImageWriter imageEncoder = ImageIO.getImageWritersByFormatName("jpeg").next();
	    ImageWriteParam param = imageEncoder.getDefaultWriteParam();
	    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	    param.setCompressionQuality(Math.max(0, Math.min(100, 100)) / 100.0f);
	    try (ImageOutputStream out = ImageIO.createImageOutputStream(encodedImage)) {
	    	imageEncoder.setOutput(out);
	    	imageEncoder.write(null, new IIOImage(bufferedImage, null, null), param);
	    } catch (IOException e) {
	    	throw new java.io.UncheckedIOException(e);
	    }
	    
	    return bufferedImage;
	}

	/**
	 * pRegion must lie inside pImage, or getSubimage throws. The result is the negation of
	 * hasFarColor with threshold 90: true when no pixel lies more than 90 from the line through
	 * the two chosen colors.
	 */
	public static boolean hasContrast(final BufferedImage pImage, final Rectangle pRegion) {
		
		final BufferedImage subimage = pImage.getSubimage(pRegion.x, pRegion.y, pRegion.width, pRegion.height);
		final Point[] crits = new Point[] {new Point(0,0), new Point(0,0)};
		final int threshold = 90;
		int lightestVal = 3*255;
		int darkestVal = 0;
		for(int y=0;y<subimage.getHeight();y++) {
			for(int x=0;x<subimage.getWidth();x++) {
				final int rgb = subimage.getRGB(x, y);
				final int r = (rgb >>16) & 0xff;
				final int g = (rgb >>8) & 0xff;
				final int b = rgb  & 0xff;
				final int val = (r+g+b);
				// Despite its name, darkestVal holds the largest channel sum seen, so crits[0]
				// tracks the brightest pixel. crits[1] is updated only when a pixel is not a new
				// maximum. For sums 300, 100, 500 in scan order, crits[0] ends on the third pixel
				// and crits[1] on the second.
				if(val>darkestVal) {
					darkestVal = val;
					crits[0].x = x;
					crits[0].y = y;
				} else {
					if(val<lightestVal) {
						lightestVal = val;
						crits[1].x = x;
						crits[1].y = y;
					}
				}
			}			
		}
		
		
		final boolean mainContrast = hasFarColor(subimage.getRGB(crits[0].x, crits[0].y), subimage.getRGB(crits[1].x, crits[1].y), subimage, threshold);
		return !mainContrast;		
	}

	/**
	 * Finds the pixels with the smallest and largest channel sums, reduces each to its gray
	 * average, then stretches every pixel's gray as (v-min)/(max-min)*255. With min 50 and max
	 * 200, gray 125 becomes 75/150*255=127, or 128 when negated. Extremes chosen by channel sum
	 * keep each gray between them, so values stay in 0..255.
	 */
	public static BufferedImage normalizeGrayscale(BufferedImage img, boolean useNegative) {
	    int valr_min = 255;
	    int valg_min = 255;
	    int valb_min = 255;
	    int valr_max = 0;
	    int valg_max = 0;
	    int valb_max = 0;
	    
	    for (int x = 0; x < img.getHeight(); x++) {
	        for (int y = 0; y < img.getWidth(); y++) {
	            int rgb = img.getRGB(y, x);
	            int r = (rgb >> 16) & 0xff;
	            int g = (rgb >> 8) & 0xff;
	            int b = rgb & 0xff;

	            if (r + g + b < valr_min + valg_min + valb_min) {
	                valr_min = r;
	                valg_min = g;
	                valb_min = b;
	            }
	            if (r + g + b > valr_max + valg_max + valb_max) {
	                valr_max = r;
	                valg_max = g;
	                valb_max = b;
	            }   
	        }
	    }
	    
	    // Because x counts rows and y counts columns, getRGB(y, x) is still in bounds; the
	    // extremes are now single gray levels.
	    valr_min = valg_min = valb_min = (valr_min + valg_min + valb_min) / 3;
	    valr_max = valg_max = valb_max = (valr_max + valg_max + valb_max) / 3;
		
		double delta = valr_max - valr_min;

	    BufferedImage newImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
	    for (int x = 0; x < img.getHeight(); x++) {
	        for (int y = 0; y < img.getWidth(); y++) {
	            int rgb = img.getRGB(y, x);
	            int r = (rgb >> 16) & 0xff;
	            int g = (rgb >> 8) & 0xff;
	            int b = rgb & 0xff;
	            int v = (r + g + b) / 3;

	            if (valr_min != 0) {
	                v -= valr_min;
	            }
	            
	            // For a single-gray image delta is 0 and every v is already 0; 0/0.0 is NaN, which
	            // casts to 0, so the output is all black, or all white with useNegative.
	            v = (int) ((v / delta) * 255);
	            if(useNegative) {
	            	v = 255-v;
	            }
	            
	   	        int rgb2 = (v << 16) + (v << 8) + v;
	            newImg.setRGB(y, x, rgb2);
	        }
	    }
	    
	    return newImg;
	}
	/**
	 * For images wider than 2 pixels, compares the mean channel sum along the border (corners
	 * counted twice) with the mean over all pixels. A border mean of 90 against an overall mean of
	 * 300 turns on the negative. Narrower images are never inverted.
	 */
	public static BufferedImage toAutoGrayscale(BufferedImage im) {
		
		boolean inverted = false;
		if(im.getWidth()>2) {
			int count = 0;
			double sum = 0;
			for(int x=0;x<im.getWidth();x++) {
				final int rgb1 = im.getRGB(x, 0);
				final int rgb2 = im.getRGB(x, im.getHeight()-1);
				sum += (rgb1 & 0xff) + ((rgb1 >> 8) & 0xff) + ((rgb1 >> 16) & 0xff);
				count++;
				sum += (rgb2 & 0xff) + ((rgb2 >> 8) & 0xff) + ((rgb2 >> 16) & 0xff);
				count++;
			}
				
			for(int y=0;y<im.getHeight();y++) {
				final int rgb1 = im.getRGB(0, y);
				final int rgb2 = im.getRGB(im.getWidth()-1, y);
				sum += (rgb1 & 0xff) + ((rgb1 >> 8) & 0xff) + ((rgb1 >> 16) & 0xff);
				count++;
				sum += (rgb2 & 0xff) + ((rgb2 >> 8) & 0xff) + ((rgb2 >> 16) & 0xff);
				count++;
			}
			double avgBorder = sum/count;	
			double avg = 0;
			for(int y=0;y<im.getHeight();y++) {
				for(int x=0;x<im.getWidth();x++) {
					final int rgb = im.getRGB(x, y);
					avg+=(rgb & 0xff) + ((rgb >> 8) & 0xff) + ((rgb >> 16) & 0xff);
				}
			}
			avg/=(im.getHeight()*im.getWidth());
			
			// Invert when the border is darker than the image average
			inverted = avgBorder<avg;
		}
		return normalizeGrayscale(im, inverted);
	}

	/**
	 * Treats the two reference colors and each pixel as a triangle in RGB space and returns true
	 * at the first pixel whose perpendicular distance to the line through the references exceeds
	 * threshold.
	 */
	private static boolean hasFarColor(int rgb1, int rgb2, BufferedImage im, final int threshold) {
		int rgb1_r = (rgb1>>16) & 0xff;
		int rgb1_g = (rgb1>>8) & 0xff;
		int rgb1_b = rgb1  & 0xff;

		int rgb2_r = (rgb2>>16) & 0xff;
		int rgb2_g = (rgb2>>8) & 0xff;
		int rgb2_b = rgb2  & 0xff;

		for(int y=0;y<im.getHeight();y++) {
			for(int x=0;x<im.getWidth();x++) {
				// Calculate height of triangle
				int rgb = im.getRGB(x, y);
				int r = (rgb >>16) & 0xff;
				int g = (rgb >>8) & 0xff;
				int b = rgb  & 0xff;
				double a = colorDistance(rgb1_r, rgb1_g, rgb1_b, r, g, b);		
				double b2 = colorDistance(rgb2_r, rgb2_g, rgb2_b, r, g, b);		
				double c= colorDistance(rgb2_r, rgb2_g, rgb2_b, rgb1_r, rgb1_g, rgb1_b);
				// (a²-b2²+c²)/(2c) is the pixel's projection from rgb1 along the line, and the
				// square root gives the remaining perpendicular side. With black and white as
				// references, pure red gives a=255, b2=360.6, c=441.7, projection 147.2 and height
				// 208.2.
				double b_ = Math.sqrt(a*a - Math.pow((a*a - b2*b2 + c*c)/(2*c), 2));
				// If both references are equal, c is 0, the height is NaN and this test is false
				// for every pixel, so the method returns false.
				if(b_>threshold) {
					return true;
				} 
			}				
		}
		return false;
	}


	/**
	 * Checks whether the image uses at most maxColors colors, where colors closer
	 * than a distance of 50 are counted as the same color.
	 * 
	 * @param im image to check
	 * @param maxColors maximum number of colors allowed
	 * @param tolerance not used
	 * @return true if image is using up to maxColors colors
	 */
	public static boolean hasFewColors(BufferedImage im, int maxColors, int tolerance) {
		HashMap<Integer, Integer> pixCountMap = new HashMap<Integer, Integer>();
		for(int y=0;y<im.getHeight();y++) {
			for(int x=0;x<im.getWidth();x++) {
				final int rgb = im.getRGB(x, y);
				// Check if hash key exists
				boolean exists = false;
				// The pixel joins the first stored key, in HashMap iteration order, whose
				// truncated distance is under 50; otherwise it becomes a new key. The keys are not
				// fixed centers: (30,30,30) is 51.96 from black and starts a new key, while
				// (20,20,20) is near both and joins whichever comes first.
				for(int key:pixCountMap.keySet()) {
					int r = (key>>16) & 0xff;
					int g = (key>>8) & 0xff;
					int b = key  & 0xff;
					int rgb2 = rgb;
					int r2 = (rgb2>>16) & 0xff;
					int g2 = (rgb2>>8) & 0xff;
					int b2 = rgb2  & 0xff;
					double dist = colorDistance(r, g, b, r2, g2, b2);
					// The stored key keeps its alpha bits, but only the RGB channels take part in
					// the distance.
					if((int)dist<50) {
						pixCountMap.put(key, pixCountMap.get(key)+1);
						exists = true;
						break;
					}
				}
				if(!exists) {
					LoggerFactory.getLogger(ImageUtils.class).warn("Found new at x=" + x + " y=" + y);
					pixCountMap.put(rgb, 1);
				}
				if(pixCountMap.size()>maxColors) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Euclidean distance in RGB; black to white gives the maximum, sqrt(3*255²)≈441.67.
	 */
	public static double colorDistance(int r, int g, int b, int r2, int g2, int b2) {
		int distSqrtR = r-r2;
		int distSqrtG = g-g2;
		int distSqrtB = b-b2;
		double dist = Math.sqrt(distSqrtR*distSqrtR + distSqrtG*distSqrtG + distSqrtB*distSqrtB);
		return dist;
	}


	/**
	 * The image with its colors inverted (alpha kept) when negative is set, else the image itself.
	 */
	public static BufferedImage applyNegative(BufferedImage image, boolean negative) {
		if (!negative) {
			return image;
		}
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// XOR with 0x00ffffff turns each channel c into 255-c and keeps the alpha byte:
				// 0x80102030 becomes 0x80efdfcf.
				out.setRGB(x, y, image.getRGB(x, y) ^ 0x00ffffff);
			}
		}
		return out;
	}

	/**
	 * Dimensions are truncated, so scale 0.5 turns 101x51 into 50x25; a scale giving a 0 side
	 * makes the BufferedImage constructor throw.
	 */
	public static BufferedImage scale(BufferedImage image, double scale) {
		BufferedImage dest = new BufferedImage((int)(image.getWidth()*scale), (int)(image.getHeight()*scale), BufferedImage.TYPE_INT_ARGB);
		Graphics g = dest.createGraphics();
		g.drawImage(image, 0, 0, dest.getWidth(), dest.getHeight(), null);
		return dest;
	}
	public static void main(String [] args)
	{

		// For every 24-bit value, adds 0x111111 with wraparound into 24 bits, subtracts it back
		// with wraparound, and prints when the round trip differs. For 0xfffff0, k wraps to
		// 0x111101 and n wraps back to 0xfffff0.
		for(int i=0;i<0xffffff+1;i++) {
			int k = i + 0x111111;
			if(k>0xffffff) {
				k= k-0xffffff-1;
				k=k & 0xffffff;
			}

			int n = k-0x111111;
			if(n<0) {
				n= (0x1000000 + n) & 0xffffff;
			}
			
			if(n!=i) {
				System.out.println("Value " + i);
				System.out.println("ERROR");
			}
		}

	}

	
	public static void saveWithDpi(File output, BufferedImage bufferedImage, int dpi) throws IOException {
		// The old file is removed first; if no PNG writer qualifies below, nothing is written and
		// the file stays deleted.
		output.delete();

		Iterator iter = ImageIO.getImageWritersByFormatName("png");
		
		while (iter.hasNext()) {
			ImageWriter writer = (ImageWriter)iter.next();

			ImageWriteParam writeParam = writer.getDefaultWriteParam();
			ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
			IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
			// Writers whose default TYPE_INT_RGB metadata cannot be edited or lacks the standard
			// format are skipped, since setDPI writes through that format.
			if (metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported()) {
				continue;
			}
			
			setDPI(metadata, dpi);
			
			ImageOutputStream stream = ImageIO.createImageOutputStream(output);
			try {
			  writer.setOutput(stream);
			  
			  writer.write(metadata, new IIOImage(bufferedImage, null, metadata), writeParam);
			} finally {
			  stream.close();
			}
			// Stops after the first writer that qualified and wrote the file.
			break;
		}
	}
	
	/**
	 * The standard metadata format stores pixel size in millimetres per pixel, so the value
	 * written is the size of one pixel rather than a density.
	 */
	private static void setDPI(IIOMetadata metadata, int dpi)
			throws IIOInvalidTreeException {

		// for the standard metadata, it's millimeters per pixel
		double dotsPerMilli = 10.0 * centimetersPerInch / dpi;

		// For example, a dpi of 100 gives 10·2.54/100 = 0.254.
		IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
		horiz.setAttribute("value", Double.toString(dotsPerMilli));

		IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
		vert.setAttribute("value", Double.toString(dotsPerMilli));

		IIOMetadataNode dim = new IIOMetadataNode("Dimension");
		dim.appendChild(horiz);
		dim.appendChild(vert);

		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
		root.appendChild(dim);

		// Merges into the writer's existing metadata, so only the Dimension pixel sizes are
		// supplied here.
		metadata.mergeTree("javax_imageio_1.0", root);

	}
	
	public static ColorName classifyColor(final int rgb) {
		// Integer.MIN_VALUE is taken as a marker for no color.
		if(rgb==Integer.MIN_VALUE) {
			return ColorName.UNKNOWN;
		}
		
		int r = (rgb >>16) & 0xff;
		int g = (rgb >>8) & 0xff;
		int b = rgb  & 0xff;
		
		// Red needs at least 100 while green and blue need 50; each on/off combination maps to a
		// name. For 0x804020: r=128, g=64, b=32, so red and green are set and the result is
		// YELLOW. Alpha is ignored.
		final int bigR=100, bigG=50, bigB=50;
		final boolean isBigR = r>=bigR;;
		final boolean isBigG = g >= bigG;
		final boolean isBigB = b >= bigB;


		if(isBigR && !isBigG && !isBigB) {
			return ColorName.RED;
		}
		
		if(!isBigR && isBigG && !isBigB) {
			return ColorName.GREEN;
		}
		
		if(!isBigR && !isBigG && isBigB) {
			return ColorName.BLUE;
		}
		
		if(isBigR && isBigG && isBigB) {
			return ColorName.WHITE;
		}
		
		if(!isBigR && !isBigG && !isBigB) {
			return ColorName.BLACK;
		}
		
		if(isBigR && isBigG && !isBigB) {
			return ColorName.YELLOW;
		}
		
		if(!isBigR && isBigG && isBigB) {
			return ColorName.CYAN;
		}
		
		if(isBigR && !isBigG && isBigB) {
			return ColorName.MAGENTA;
		}
		return ColorName.UNKNOWN;
	}

	/**
	 * Compares the contents of the given images
	 * 
	 * @param couterror tolerance in percentage. 0<=couterror<=100
	 * @return true if the images differ in no more pixels than the tolerance allows
	 */
	public static boolean isSimilar(BufferedImage image1, BufferedImage image2, int couterror) {
		if(image1==null || image2==null) {
			return false;
		}
		if(image1==image2) {
			return true;
		}
		if(!(image1.getWidth()==image2.getWidth() && image1.getHeight()==image2.getHeight())) {
			return false;
		}
		// Allowed differing pixels are (int)(w*h*couterror/100); a 100x50 pair with couterror 2
		// allows 100. Values outside 1..100 allow none, so a single differing pixel fails.
		final int maxErrorPix = (couterror>0 && couterror<=100 ? (int)(image1.getHeight()*image1.getWidth()*(couterror/100.0)) : 0);
		
		int errorPix = 0;
		for(int y=0;y<image1.getHeight();y++) {
			for(int x=0;x<image1.getWidth();x++) {
				int rgb1 = image1.getRGB(x, y);
				rgb1 = rgb1 & 0xffffff;
				int rgb2 = image2.getRGB(x, y);
				rgb2 = rgb2 & 0xffffff;
				
				boolean different = (rgb1!=rgb2);				
				if(different) {
					errorPix++;
				}
				// Returns as soon as the count passes the limit; alpha is masked off, so pixels
				// differing only in alpha count as equal.
				if(errorPix>maxErrorPix) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Read by setDPI; as a static initializer it is set when the class loads, before any method
	 * can run.
	 */
	private static double centimetersPerInch = 2.54;

	/**
	 * Rectangle.contains excludes the right and bottom edges; an empty list gives false.
	 */
	public static boolean isPointInAnyRect(final ArrayList<Rectangle> pRects, final Point pPoint) {
		for(Rectangle rect : pRects) {
			if(rect.contains(pPoint)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first containing rectangle in list order wins, and its exclusive right edge is returned:
	 * rectangle (10,0,30,20) with point (15,5) gives 40. Returns -1 when none contains the point.
	 */
	public static int getRightEdgeAt(final ArrayList<Rectangle> pRects, final Point pPoint) {
		for(Rectangle rect : pRects) {
			if(rect.contains(pPoint)) {
				return (int)(rect.getX()+rect.getWidth());
			}
		}
		return -1;
	}
	
	public static void saveImage(BufferedImage image, File dest) {
		try {
			byte[] data = new PngEncoder(image).encode();
			// A null result from PngEncoder switches to the ImageIO PNG writer.
			if(data==null) {
				ImageIO.write(image, "png", dest);
			} else {
				FileOutputStream fos= new FileOutputStream(dest); 
				try {
					IOUtils.write(data, fos);
				} finally {
					fos.close();
				}
			}
		} catch (Throwable t) {
			// Every failure, checked or not, is rethrown as the original object, so an IOException
			// can reach callers that do not declare it.
			throw ImageUtils.<RuntimeException>sneakyThrow(t);
		}
	}
	
	/**
	 * Writes the image as PNG; true once written.
	 */
	public static boolean writeImage(BufferedImage image, File dest) throws IOException {
		// true only means saveImage did not throw; the throws clause lets callers catch the
		// IOException that sneakyThrow can deliver.
		saveImage(image, dest);
		return true;
	}

	public static void saveCompressedImage(BufferedImage image, File dest) {
		try {
			// Same flow as saveImage, except that the encoder is built with extra arguments.
			byte[] data = new PngEncoder(image, false, 0, 9).encode();
			if(data==null) {
				ImageIO.write(image, "png", dest);
			} else {
				FileOutputStream fos= new FileOutputStream(dest); 
				try {
					IOUtils.write(data, fos);
				} finally {
					fos.close();
				}
			}
		} catch (Throwable t) {
			throw ImageUtils.<RuntimeException>sneakyThrow(t);
		}
	}

	// Rethrows the given throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// T is inferred as RuntimeException at the call sites and the cast is unchecked, so the
		// original throwable propagates unwrapped. The declared return type lets callers write
		// throw, which marks the catch block as ending.
		throw (T) t;
	}
}
