/*
 * Holds one reference image used in matching, together with its matcher, a cached scan result,
 * data about the scene it was cut from, and values derived lazily from the image. A width or
 * height of -1 and a mainColor of Integer.MAX_VALUE mean "not computed yet"; setImage and
 * normalizeImage reset these caches. The file location is resolved from the owning domain, or else
 * the current zone, under the project images directory. setFile reads a .properties sidecar with
 * the originator data and save writes it back. fromElement builds an entry from XML attributes,
 * and buildVariants uses cloneFor to make scaled copies when the size tolerance matcher is set.
 */
package com.torlelin.image;

import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.matcher.ColorGridMatcher;
import com.torlelin.image.matcher.ContrastMatcher;
import com.torlelin.image.matcher.SimilarityMatcher;
import com.torlelin.image.matcher.SizeToleranceMatcher;
import com.torlelin.image.matcher.StrictMatcher;

import com.torlelin.imagecache.SoftCachedImage;

import imagestudio.model.AppSettings;
import imagestudio.model.DomainRepository;
import imagestudio.model.DeviceState;
import com.torlelin.imagestudio.model.FileUtils;
import imagestudio.model.ProjectModel;
import imagestudio.model.ProjectModelRepository;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.io.output.StringBuilderWriter;
import org.w3c.dom.Element;

public final class ImageEntry
{
    /**
     * Matcher that builds the scan result in getScanResult and decides whether size variants are
     * built.
     */
    public Matcher2 listener;
    /**
     * jump, max and min are percentages: the scale step and the shrink and grow limits used by
     * buildVariants.
     */
    public int jump;
    public int max;
    public int min;
    public String customName;
    public String originatorName;
    public DeviceState originator;
    int originatorWidth;
    int originatorHeight;
    /**
     * Defaults to 97 and may be overridden by the similarity attribute in fromElement.
     */
    public int similarity;
    public int originatorX;
    public int originatorY;
    /**
     * Cleared whenever the image is replaced or normalized.
     */
    public Object cachedData;
    public Object cachedResult;
    public SoftCachedImage imageWrapper;
    public File file;
    private ArrayList<ImageEntry> variants;
    /**
     * Integer.MAX_VALUE marks the colour as not yet computed.
     */
    public int mainColor;
    /**
     * width and height use -1 to mean not yet read from the image.
     */
    public int width;
    public int height;
    boolean usesSizeTolerance;
    public ImageObject complexObject;
    
    public ImageEntry() {
        this.listener = null;
        this.jump = 1;
        this.max = 0;
        this.min = 0;
        this.originatorName = null;
        this.originator = DeviceState.b;
        this.originatorWidth = -1;
        this.originatorHeight = -1;
        this.similarity = 97;
        this.originatorX = -1;
        this.originatorY = -1;
        this.file = null;
        this.variants = null;
        this.mainColor = Integer.MAX_VALUE;
        this.width = -1;
        this.height = -1;
        this.complexObject = null;
        this.customName = null;
        this.usesSizeTolerance = false;
    }
    
    public final int getMainColor() {
        // The colour is the first palette entry of the image. With no image wrapper, 0 is returned
        // without being cached, so a later call can still compute it.
        if (this.mainColor == Integer.MAX_VALUE) {
            if (this.imageWrapper == null) {
                return 0;
            }
            this.mainColor = ImageUtils.getPalette(this.imageWrapper.getImage())[0].getRGB();
        }
        return this.mainColor;
    }
    
    public final File getFile() {
        // On the first call the path is resolved and stored through setFile, which also loads any
        // sidecar; later calls return the stored file.
        if (this.file == null) {
            final String name = this.getName();
            ImageDomain ownerDomain = null;
            if (this.complexObject != null) {
                final DomainRepository domainListModel = DomainRepository.getInstance();
                final ImageObject complexObject = this.complexObject;
                // The labelled break stops at the first domain whose objects contain this entry's
                // object by equals.
                search:
                for (final ImageDomain imageDomain : domainListModel.getDomains()) {
                    final Iterator<ImageObject> iterator = imageDomain.getAllObjects().iterator();
                    while (iterator.hasNext()) {
                        if (complexObject.equals(iterator.next())) {
                            ownerDomain = imageDomain;
                            break search;
                        }
                    }
                }
            }
            ImageDomain selectedDomain = ownerDomain;
            if (selectedDomain == null) {
                selectedDomain = DomainRepository.getInstance().getCurrentZone();
            }
            if (selectedDomain != null) {
                // The domain name is sanitized before and after trimming; if nothing is left, the
                // image goes straight into the images directory.
                final String trimmed = FileUtils.sanitizeFileName(FileUtils.sanitizeFileName(selectedDomain.getName()).trim());
                if (!trimmed.isEmpty()) {
                    // The file name is the entry name with ".PNG" appended, e.g. "login" becomes
                    // login.PNG inside the domain's folder.
                    this.setFile(FileUtils.resolveFile(new File(AppSettings.getInstance().getProject().imagesDirectory, trimmed), String.valueOf(name) + ".PNG"));
                    return this.file;
                }
            }
            this.setFile(FileUtils.resolveFile(AppSettings.getInstance().getProject().imagesDirectory, String.valueOf(name) + ".PNG"));
            return this.file;
        }
        return this.file;
    }
    
    public final int getWidth() {
        // Read once from the image and cached; an image must be set before the first call.
        if (this.width == -1) {
            this.width = this.imageWrapper.getImage().getWidth();
        }
        return this.width;
    }
    
    public final int getHeight() {
        if (this.height == -1) {
            this.height = this.imageWrapper.getImage().getHeight();
        }
        return this.height;
    }
    
    public final BufferedImage getOriginatorImage() {
        // Null when there is no originator name or no project model is found for it.
        if (this.originatorName == null) {
            return null;
        }
        final ProjectModel a = ProjectModelRepository.getInstance().find(this.originatorName);
        if (a == null) {
            return null;
        }
        return a.getImage();
    }
    
    public final boolean cropToOriginator() {
        final BufferedImage originatorImage = this.getOriginatorImage();
        if (originatorImage == null) {
            return false;
        }
        // Cuts out this entry's current width and height at the stored offset; with originatorX 10
        // and a width of 50, columns 10 to 59 are taken. The region must lie inside the originator
        // image.
        this.setImage(originatorImage.getSubimage(this.originatorX, this.originatorY, this.getWidth(), this.getHeight()));
        return true;
    }
    
    public final String getName() {
        // A custom name takes precedence; without one the complex object must be set.
        if (this.customName != null) {
            return this.customName;
        }
        return this.complexObject.getName();
    }
    
    /**
     * Synchronized so concurrent callers prepare the result only once; setListener, setImage and
     * normalizeImage clear the cache.
     */
    public final synchronized Object getScanResult() {
        if (this.cachedResult == null) {
            this.cachedResult = this.listener.prepare(this);
        }
        return this.cachedResult;
    }
    
    public final void setOriginatorName(final String originatorName) {
        this.originatorName = originatorName;
        // The originator state and size are overwritten only when a project model is found; a null
        // name keeps the previous values.
        if (originatorName != null) {
            final ProjectModel a = ProjectModelRepository.getInstance().find(originatorName);
            if (a != null) {
                this.originator = a.deviceState;
                this.originatorWidth = a.width;
                this.originatorHeight = a.height;
            }
        }
    }
    
    public final ImageEntry cloneFor(final ImageObject complexObject) {
        final ImageEntry imageEntry = new ImageEntry();
        imageEntry.complexObject = complexObject;
        imageEntry.customName = this.customName;
        // The file is copied only if it is already resolved, so an unresolved one stays lazily
        // resolved for the new object.
        if (this.file != null) {
            imageEntry.setFile(this.getFile());
        }
        imageEntry.mainColor = this.getMainColor();
        imageEntry.cachedData = this.cachedData;
        imageEntry.similarity = this.similarity;
        imageEntry.usesSizeTolerance = this.usesSizeTolerance;
        imageEntry.originatorX = this.originatorX;
        // setImage resets width and height to -1, which is why the size is copied only at the end.
        imageEntry.setImage(this.imageWrapper.getImage());
        imageEntry.setListener(this.listener);
        // The explicit assignments after this call override whatever the model lookup set, so the
        // clone matches the source.
        imageEntry.setOriginatorName(this.originatorName);
        imageEntry.originatorY = this.originatorY;
        imageEntry.originator = this.originator;
        imageEntry.originatorHeight = this.originatorHeight;
        imageEntry.originatorWidth = this.originatorWidth;
        // The clone shares the same variants list object, and calling getVariants here may build
        // the source's variants first.
        imageEntry.variants = this.getVariants();
        imageEntry.min = this.min;
        imageEntry.max = this.max;
        imageEntry.jump = this.jump;
        imageEntry.width = this.getWidth();
        imageEntry.height = this.getHeight();
        return imageEntry;
    }
    
    public final void buildVariants() {
        // Variants are built only when a tolerance range is set and the matcher is the size
        // tolerance matcher; otherwise the list stays null.
        if (this.min != 0 || this.max != 0) {
            if (SizeToleranceMatcher.getInstance().equals(this.listener)) {
                this.variants = new ArrayList<ImageEntry>();
                // Scale factors start at 1 - min/100 and rise by jump/100 while below 1 + max/100;
                // with min 10, max 10 and jump 5 they run 0.90, 0.95, 1.00, 1.05. jump must be
                // positive for the loop to end.
                for (double n = 1.0 - this.min / 100.0; n < 1.0 + this.max / 100.0; n += this.jump / 100.0) {
                    final ImageEntry cloneFor = this.cloneFor(this.complexObject);
                    cloneFor.setImage(ImageUtils.scale(this.imageWrapper.getImage(), n));
                    this.getVariants().add(cloneFor);
                }
                this.usesSizeTolerance = true;
            }
        }
    }
    
    public final ArrayList<ImageEntry> getVariants() {
        // When buildVariants leaves the list null, it runs again on every call.
        if (this.variants == null) {
            this.buildVariants();
        }
        return this.variants;
    }
    
    public final void setFile(final File file) {
        this.file = file;
        if (file != null) {
            final String name = file.getName();
            // The last four characters, the extension with its dot, are swapped for ".properties",
            // so button.PNG pairs with button.properties.
            final File sidecarFile = new File(file.getParentFile(), String.valueOf(name.substring(0, name.length() - 4)) + ".properties");
            if (sidecarFile.exists()) {
                try {
                    final Properties properties = new Properties();
                    final FileReader in = new FileReader(sidecarFile);
                    properties.load(in);
                    in.close();
                    if (properties.containsKey("scene.originator.name")) {
						// The name is applied first so the explicit sidecar values that follow
						// override what the model lookup set.
						setOriginatorName(properties.getProperty("scene.originator.name"));
						// Once a name is present, originator.x and originator.y are required; a
						// missing or bad value is swallowed by the outer catch and the later
						// fields are not read.
						this.originatorX = Integer.parseInt(properties.getProperty("originator.x"));
						this.originatorY = Integer.parseInt(properties.getProperty("originator.y"));
						if (properties.containsKey("originator")) {
							try {
								final String property = properties.getProperty("originator");
								// Each optional field has its own catch, so a bad value leaves
								// that field unchanged and the rest are still read.
								this.originator = DeviceState.valueOf(property);
							} catch (Throwable t) { }
						}
						if (properties.containsKey("originator.width")) {
							try {
								final String property = properties.getProperty("originator.width");
								this.originatorWidth = Integer.valueOf(property);
							}
							catch (Throwable t) { }
						}
						if (properties.containsKey("originator.height")) {
							try {
								final String property = properties.getProperty("originator.height");
								this.originatorHeight = Integer.valueOf(property);
							}
							catch (Throwable t) {}
						}
					}
				}
				catch (Exception ex) {}
			}
		}
	}
	
	public final void setListener(final Matcher2 listener) {
		// The cached result was prepared by the previous matcher, so it is dropped.
		this.cachedResult = null;
        this.listener = listener;
        if (SizeToleranceMatcher.getInstance().equals(this.listener)) {
            this.usesSizeTolerance = true;
        }
        else {
            this.usesSizeTolerance = false;
        }
    }
    
    /**
     * Both caches and the size derive from the image, so they are cleared.
     */
    public final void setImage(final BufferedImage image) {
        this.cachedResult = null;
        this.cachedData = null;
        this.width = -1;
        this.height = -1;
        // A wrapper is created even for a null image.
        this.imageWrapper = new SoftCachedImage(image);
        if (image != null) {
            new StringBuilder("0x").append(Integer.toString(image.getRGB(0, 0), 16));
        }
    }
    
    public final void normalizeImage() {
        // Works on a copy converted to grayscale, so the main colour and both caches are reset.
        this.imageWrapper = new SoftCachedImage(ImageUtils.toAutoGrayscale(ImageUtils.copy(this.imageWrapper.getImage())));
        this.cachedResult = null;
        this.cachedData = null;
        this.mainColor = Integer.MAX_VALUE;
    }
    
    public final void save() {
        if (this.getFile() == null) {
            return;
        }
        // The old image and sidecar paths are captured before any rename so they can be removed
        // afterwards.
        boolean saveRenamedImage = false;
        final File renamed = this.getFile();
        final String name = this.getFile().getName();
        final File file = new File(this.getFile().getParentFile(), String.valueOf(name.substring(0, name.length() - 4)) + ".properties");
        // Files named "tmp..." or "element..." are re-resolved from the entry's real name:
        // clearing file makes getFile compute a new path.
        if (name.startsWith("tmp") || (name.startsWith("element") && !this.getName().startsWith("element"))) {
            System.out.println("should change element name");
            saveRenamedImage = true;
            this.file = null;
            this.getFile();
        }
        // 46 is the dot character; the extension after it selects PNG saving through ImageUtils
        // or, for anything else, ImageIO with the extension as format name.
        final int lastIndex = this.getFile().getName().lastIndexOf(46);
        final String substring = this.getFile().getName().substring(lastIndex + 1);
        try {
            this.getFile().getParentFile().mkdirs();
            if (substring.equalsIgnoreCase("png")) {
                ImageUtils.saveImage(this.imageWrapper.getImage(), this.getFile());
            }
            else {
                ImageIO.write(this.imageWrapper.getImage(), substring, this.getFile());
            }
            System.out.println("Save image file: " + this.getFile());
            // The sidecar is written only when the entry has an originator.
            if (this.originatorName != null) {
                final Properties properties = new Properties();
                properties.setProperty("scene.originator.name", this.originatorName);
                properties.setProperty("originator.x", Integer.toString(this.originatorX));
                properties.setProperty("originator.y", Integer.toString(this.originatorY));
                properties.setProperty("originator", this.originator.name());
                properties.setProperty("originator.width", String.valueOf(this.originatorWidth));
                properties.setProperty("originator.height", String.valueOf(this.originatorHeight));
                final String fileName = this.getFile().getName();
                final File sidecarFile = new File(this.getFile().getParentFile(), String.valueOf(fileName.substring(0, fileName.length() - 4)) + ".properties");
                final StringBuilderWriter out = new StringBuilderWriter();
                properties.store(out, null);
                String sidecarText = out.toString();
                // 10 is the newline; Properties.store begins with a timestamp comment line, and
                // only the text after that first line is written.
                final int index = sidecarText.indexOf(10);
                if (index >= 0) {
                    sidecarText = sidecarText.substring(index + 1);
                }
                final FileWriter fileWriter = new FileWriter(sidecarFile);
                fileWriter.write(sidecarText);
                fileWriter.close();
            }
        }
        catch (IOException thrown) {
            // An I/O failure leaves the old files in place and is rethrown unchecked.
            throw new RuntimeException(thrown);
        }
        // The old image and sidecar are deleted only after a save to a different path has
        // succeeded.
        if (saveRenamedImage && !renamed.equals(this.getFile())) {
            renamed.delete();
            file.delete();
        }
    }
    
    public static ImageEntry fromElement(final Element complexObject, final File file) {
        final ImageEntry imageEntry = new ImageEntry();
        // The DOM returns an empty string for a missing attribute; that case and any unknown name
        // fall through to the strict matcher. "font" selects the contrast matcher and "default"
        // the strict one.
        final String attribute = complexObject.getAttribute("scanner");
        final Matcher2 matcher;
        if (attribute == null) {
            matcher = StrictMatcher.getInstance();
        }
        else if (attribute.equals("font")) {
            matcher = ContrastMatcher.getInstance();
        }
        else if (attribute.equals("default")) {
            matcher = StrictMatcher.getInstance();
        }
        else {
            // each matcher instance is obtained before its scanner name is compared
            ContrastMatcher.getInstance();
            if (attribute.equals("Contrast")) {
                matcher = ContrastMatcher.getInstance();
            }
            else {
                StrictMatcher.getInstance();
                if (attribute.equals("Strict")) {
                    matcher = StrictMatcher.getInstance();
                }
                else {
                    SimilarityMatcher.getInstance();
                    if (attribute.equals("Similarity")) {
                        matcher = SimilarityMatcher.getInstance();
                    }
                    else {
                        AdvanceSimilarityMatcher.getInstance();
                        if (attribute.equals("Advance Similarity")) {
                            matcher = AdvanceSimilarityMatcher.getInstance();
                        }
                        else {
                            ColorGridMatcher.getInstance();
                            if (attribute.equals("ColorGrid")) {
                                matcher = ColorGridMatcher.getInstance();
                            }
                            else {
                                SizeToleranceMatcher.getInstance();
                                if (attribute.equals("Size Tolerance")) {
                                    matcher = SizeToleranceMatcher.getInstance();
                                }
                                else {
                                    matcher = StrictMatcher.getInstance();
                                }
                            }
                        }
                    }
                }
            }
        }
        imageEntry.setListener(matcher);
        // Both slash kinds become the platform separator, and the path is resolved relative to the
        // given directory.
        final String replace = complexObject.getAttribute("file").replace("\\", File.separator).replace("/", File.separator);
        imageEntry.setFile(new File(file, replace));
        final String imageType = complexObject.getAttribute("imageType");
        // imageType is parsed as an integer, or -1 when absent.
        final BufferedImage loadImage = ImageDomain.loadImage(file, replace, (imageType != null && !imageType.isEmpty()) ? Integer.parseInt(imageType) : -1);
        imageEntry.setImage(loadImage);
        final String mainColor = complexObject.getAttribute("mainColor");
        if (mainColor != null && !mainColor.isEmpty()) {
            // The colour is hexadecimal, so "ff0000" gives 16711680; a non-numeric value throws
            // NumberFormatException, as do the numeric attributes below.
            imageEntry.mainColor = Integer.parseInt(mainColor, 16);
        }
        final String similarity = complexObject.getAttribute("similarity");
        if (similarity != null && !similarity.isEmpty()) {
            imageEntry.similarity = Integer.parseInt(similarity);
        }
        final String min = complexObject.getAttribute("min");
        if (min != null && !min.isEmpty()) {
            imageEntry.min = Integer.parseInt(min);
        }
        final String max = complexObject.getAttribute("max");
        if (max != null && !max.isEmpty()) {
            imageEntry.max = Integer.parseInt(max);
        }
        final String jump = complexObject.getAttribute("jump");
        if (jump != null && !jump.isEmpty()) {
            imageEntry.jump = Integer.parseInt(jump);
        }
        return imageEntry;
    }
}
