/*
 * Models one UI object that test scenarios can find in several ways. It can be found by a list of
 * reference images, by on-screen text with colour and matching options, by a web locator with
 * extra named identifiers, or by native locators for Android, iOS, BB and WP8, and each of these
 * has its own enable flag. For each platform a "method" string chooses which of that platform's
 * value fields getNativeValueFor reads and setNativeValueFor writes, and getNativeLocator joins
 * the method and that value. toXml writes a version "1" obj element, and fromXml reads both that
 * layout and the older unversioned one. Renames go through applyName, which checks the names of
 * the open domain's objects and, on an accepted change, rewrites links in the open scenario and in
 * saved scenario files.
 */
package com.torlelin.image;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.DeviceType;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.Project;
import imagestudio.scriptbuilder.CommandCatalog;
import imagestudio.scriptbuilder.ScenarioFile;
import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptFileFilter;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageObject extends NamedItem implements ObjectContainer, Cloneable {
    /**
     * Reference images in order; every entry added through the constructor or addImage gets its
     * complexObject pointed back at this object, and imageIndex picks the current one.
     */
    private ArrayList<ImageEntry> images = new ArrayList<>();

    /**
     * Shared by all instances: each construction takes the next value as its id, starting at 0.
     * copyTo then overwrites the copy's id, so a copy ends up with its source's id.
     */
    private static int objectCounter = 0;
    public int id = objectCounter++;

	/**
	 * One switch per way of finding the object; a new object has only images switched on.
	 */
	private boolean imagesEnabled = true;
	private boolean textEnabled = false;
	private boolean webEnabled = false;
    
    private String text = null;
    private boolean filter = false;
    /**
     * Default kept when the XML sensitivity attribute is missing or fails to parse.
     */
    private int sensitivity = 10;
    /**
     * Default kept when the XML color attribute is missing or fails to parse; unlike an image's
     * mainColor, this is written and read as a decimal int.
     */
    private int color = 0x7fffffff;
    private boolean ignoreCase = false;
    private boolean regexp = false;
    private String webMethod = null;
    private String webValue = null;
    /**
     * Extra web name/value pairs, each saved as a web-identifier child of the web element.
     */
    private Map<String, String> webIdentifiers = new HashMap<>();
    /**
     * Unchecked index into images; getCurrentImage gives null whenever it is out of range.
     */
    private int imageIndex = 0;
    /**
     * Android fields: nativeMethod decides which of the fields below getAndroidValue returns.
     */
    private String nativeMethod = null;
    private String nativeId = null;
    private String nativeText = null;
    private String nativeClass = null;
    private String nativeXpath = null;
    private String nativeHint = null;
    private String nativeContentDescription = null;
	private boolean nativeEnabled = false;
	/**
	 * iOS fields, shared by DeviceType.IOS and DeviceType.IOS_APP.
	 */
	private String iosMethod = null;
	private String iosAccessibilityLabel = null;
	private String iosAccessibilityId = null;
	private String iosClass = null;
	private String iosText = null;
	private String iosPlaceholder = null;
	private String iosXpath = null;
	private String iosScript = null;
	private boolean iosEnabled = false;
	/**
	 * BB fields: only class and text values exist for this platform.
	 */
	private String bbMethod = null;
	private String bbClass = null;
	private String bbText = null;
	private boolean bbEnabled = false;
	/**
	 * WP8 fields, chosen by wpMethod.
	 */
	private String wpMethod = null;
	private String wpClass = null;
	private String wpText = null;
	private String wpName = null;
	private String wpContent = null;
	private String wpXpath = null;
	private boolean wpEnabled = false;

	public String getBbMethod() {
		return bbMethod;
	}

	public void setBbMethod(String bbMethod) {
		this.bbMethod = bbMethod;
	}

	public String getBbClass() {
		return bbClass;
	}

	public void setBbClass(String bbClass) {
		this.bbClass = bbClass;
	}

	public String getBbText() {
		return bbText;
	}

	public void setBbText(String bbText) {
		this.bbText = bbText;
	}

	/**
	 * True when at least one of the text, web, Android, iOS, BB or WP flags is set; imagesEnabled
	 * is not consulted, so an object with only images on gives false.
	 */
	public boolean hasAnyEnabled() {
		return !(!textEnabled && !webEnabled && !nativeEnabled && !iosEnabled && !bbEnabled && !wpEnabled);
	}

	public ImageObject() {
	}

	/**
	 * Makes the given entry the only image and links it back to this object, the same link that
	 * addImage sets.
	 */
	public ImageObject(ImageEntry image) {
        images.clear();
        images.add(image);
        image.complexObject = this;
    }

    /**
     * Needs imageIndex to point at an existing entry; with no images getCurrentImage returns null,
     * and there is no check for that here.
     */
    public BufferedImage getImage() {
        ImageEntry image = getCurrentImage();
        return image.imageWrapper.getImage();
    }

    /**
     * name when no object of the open domain bears it; else name, separator and the first number
     * from 1 that no object there bears.
     */
    private static String uniqueName(String name, String separator) {
        ImageDomain domain = AppSettings.getInstance().currentDomain;
        if (domain == null || name == null) {
            return name;
        }
        String result = name;
        // Counts up from 1 until no object in the domain bears the candidate. For "Button" with
        // separator "_", if "Button" and "Button_1" are taken the result is "Button_2"; copyTo
        // passes "" and so gets "Button2".
        for (int i = 1; !domain.getObjectsNamed(result).isEmpty(); i++) {
            result = name + separator + i;
        }
        return result;
    }

    /**
     * Copies every setting into o and returns it. Images are cloned through cloneFor(o) so the
     * clones belong to o, and the name is made unique in the open domain before it is applied.
     */
    public ImageObject copyTo(ImageObject o) {
        // Copying onto itself changes nothing.
        if (this == o) return o;

        ArrayList<ImageEntry> images = new ArrayList<>();
        for (ImageEntry image : this.images) {
            images.add(image.cloneFor(o));
        }

        o.images = images;
        // Goes through applyName with checkParent and isTransactional set; if o already had a
        // different name, links to that old name in scenarios are rewritten as well.
        o.setName(uniqueName(getName(), "") , true, true);
        // The copy shares the source's id rather than keeping the new one it was built with.
        o.id = id;
	    o.imagesEnabled = imagesEnabled;
	    o.textEnabled = textEnabled;
	    o.webEnabled = webEnabled;
	    o.nativeEnabled = nativeEnabled;
	    o.iosEnabled = iosEnabled;
	    o.bbEnabled = bbEnabled;

	    o.wpEnabled = wpEnabled;
		o.imageIndex = imageIndex;
        o.color = color;
        o.filter = filter;
        o.ignoreCase = ignoreCase;
        o.regexp = regexp;
        o.sensitivity = sensitivity;
        o.text = text;
        o.nativeMethod = nativeMethod;
        o.nativeText = nativeText;
        o.nativeId = nativeId;
        o.nativeClass = nativeClass;
        o.nativeXpath = nativeXpath;
        o.nativeHint = nativeHint;
        o.nativeContentDescription = nativeContentDescription;
        o.iosMethod = iosMethod;
        o.iosAccessibilityLabel = iosAccessibilityLabel;
        o.iosAccessibilityId = iosAccessibilityId;
        o.iosClass = iosClass;
        o.iosScript = iosScript;
        o.iosText = iosText;
        o.iosPlaceholder = iosPlaceholder;
        o.iosXpath = iosXpath;
        o.bbMethod = bbMethod;
        o.bbText = bbText;
        o.bbClass = bbClass;
        o.wpMethod = wpMethod;
        o.wpClass = wpClass;
        o.wpContent = wpContent;
        o.wpXpath = wpXpath;
        o.wpName = wpName;
        o.wpText = wpText;
        o.webMethod = webMethod;
        o.webValue = webValue;
        // A new map, so later putWebIdentifier calls on either object do not show in the other.
        o.webIdentifiers = new HashMap<>(webIdentifiers);

        return o;
    }

    public ImageObject copy() {
        return copyTo(new ImageObject());
    }

    /**
     * Negative or too-large indexes, including any index into an empty list, give null instead of
     * throwing.
     */
    public ImageEntry getImageAt(int index) {
        if ((index >= 0) && (index < images.size())) {
            return (ImageEntry)images.get(index);
        }
        return null;
    }

    /**
     * A single object acts as a container that holds only itself; each call builds a fresh
     * one-item list.
     */
    @Override
    public List<ImageObject> getObjects() {
        ArrayList<ImageObject> list = new ArrayList<>();
        list.add(this);
        return list;
    }

    /**
     * Builds the whole obj element with its images, text, native and web children, then attaches
     * it to root last; the version "1" attribute is what fromXml checks.
     */
    public void toXml(Element root, Document doc, File projectFolder) {
        Element element = doc.createElement("obj");

		Element imgsElement = doc.createElement("images");
		element.appendChild(imgsElement);
		element.setAttribute("version","1");
        element.setAttribute("text", name);
        imgsElement.setAttribute("enable",Boolean.toString(imagesEnabled));
        for (ImageEntry image : images) {
            Element e = doc.createElement("image");
            imgsElement.appendChild(e);

            // Files under the project folder are stored relative to it with one leading separator
            // stripped, so project "/p" and image "/p/img/a.png" give "img/a.png". Any other file
            // keeps only its bare name.
            if (image.getFile().getAbsolutePath().startsWith(projectFolder.getAbsolutePath())) {
                String relFile = image.getFile().getAbsolutePath().substring(projectFolder.getAbsolutePath().length());
                if (relFile.startsWith("\\") || relFile.startsWith("/")) {
                    relFile = relFile.substring(1);
                }
                e.setAttribute("file", relFile);
            } else {
                e.setAttribute("file", image.getFile().getName());
            }

            // mainColor is saved in base 16, while the text color below is saved in base 10.
            e.setAttribute("mainColor", Integer.toString(image.getMainColor(), 16));
            e.setAttribute("scanner", image.listener.getName());
            e.setAttribute("similarity", Integer.toString(image.similarity));
            e.setAttribute("min", Integer.toString(image.min));
            e.setAttribute("max", Integer.toString(image.max));
            e.setAttribute("jump", Integer.toString(image.jump));
        }

		Element txtElement = doc.createElement("text");
		element.appendChild(txtElement);
		txtElement.setAttribute("enable",Boolean.toString(textEnabled));
		txtElement.setAttribute("text",text);
		txtElement.setAttribute("color",Integer.toString(color));
		txtElement.setAttribute("filter",Boolean.toString(filter));
		txtElement.setAttribute("sensitivity",Integer.toString(sensitivity));
		txtElement.setAttribute("ignoreCase",Boolean.toString(ignoreCase));
		txtElement.setAttribute("regexp",Boolean.toString(regexp));

		Element nativeElement = doc.createElement("native");
		element.appendChild(nativeElement);
		nativeElement.setAttribute("enable",Boolean.toString(nativeEnabled));
		nativeElement.setAttribute("method",nativeMethod);
		// Saves the Android value chosen by nativeMethod; fromXml does not read this attribute
		// back, because the value returns through the method's own field.
		nativeElement.setAttribute("value",getNativeValueFor(DeviceType.ANDROID));
		nativeElement.setAttribute("text",nativeText);
		nativeElement.setAttribute("id",nativeId);
		nativeElement.setAttribute("class",nativeClass);
		nativeElement.setAttribute("xpath",nativeXpath);
		nativeElement.setAttribute("hint",nativeHint);
		nativeElement.setAttribute("contentDescription",nativeContentDescription);

		// iOS, BB and WP settings share the native element and are told apart by attribute
		// suffixes.
		nativeElement.setAttribute("enableIOS",Boolean.toString(iosEnabled));
		nativeElement.setAttribute("methodIOS",iosMethod);
		nativeElement.setAttribute("classIOS",iosClass);
		nativeElement.setAttribute("textIOS",iosText);
		nativeElement.setAttribute("placeholderIOS",iosPlaceholder);
		nativeElement.setAttribute("xpathIOS",iosXpath);
		nativeElement.setAttribute("alIOS",iosAccessibilityLabel);
		nativeElement.setAttribute("aiIOS",iosAccessibilityId);
		nativeElement.setAttribute("scriptIOS",iosScript);

		nativeElement.setAttribute("enableBB",Boolean.toString(bbEnabled));
		nativeElement.setAttribute("methodBB",bbMethod);
		nativeElement.setAttribute("classBB",bbClass);
		nativeElement.setAttribute("textBB",bbText);

		nativeElement.setAttribute("enableWP",Boolean.toString(wpEnabled));
		nativeElement.setAttribute("methodWP",wpMethod);
		nativeElement.setAttribute("classWP",wpClass);
		nativeElement.setAttribute("textWP",wpText);
		nativeElement.setAttribute("nameWP",wpName);
		nativeElement.setAttribute("contentWP",wpContent);
		nativeElement.setAttribute("xpathWP",wpXpath);

		Element web = doc.createElement("web");
		element.appendChild(web);
		web.setAttribute("enable",Boolean.toString(webEnabled));
		web.setAttribute("method",webMethod);
		web.setAttribute("value", webValue);
        // One child per map entry; HashMap iteration order decides the child order, so it can
        // differ between saves.
        for (Map.Entry<String, String> entry : webIdentifiers.entrySet()) {
            Element idEl = doc.createElement("web-identifier");
            web.appendChild(idEl);
            idEl.setAttribute("name", entry.getKey());
            idEl.setAttribute("value", entry.getValue());
        }

		root.appendChild(element);
    }

	public ImageEntry getCurrentImage() {
        return getImageAt(imageIndex);
    }

    public int getImageCount() {
        return images.size();
    }

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so an element with no
	 * version counts as the old single-image form, the same test that fromXml uses.
	 */
	public static boolean isLegacyFormat(Element element) {
		String elVersion = element.getAttribute("version");
		return elVersion==null || elVersion.isEmpty();
	}

	/**
	 * Handles three cases: no version gives the legacy single image, "1" gives the sectioned
	 * layout, and any other version throws RuntimeException.
	 */
	public static ImageObject fromXml(Element element, File projectFolder) {
		String elVersion = element.getAttribute("version");
		if (elVersion==null || elVersion.isEmpty()) {
			// old format
			ImageEntry image = ImageEntry.fromElement(element, projectFolder);
			ImageObject obj = new ImageObject(image);
			// With checkParent false and ignoreExisting true, the stored name is taken without a
			// domain check or scenario rewrite, even if isValidName would reject it.
			obj.applyName(element.getAttribute("text"), false, true, true);
			return obj;
		} else {
			if ("1".equals(elVersion)) {
				ImageObject obj = new ImageObject();
				obj.applyName(element.getAttribute("text"), false, true, true);

				// image collection
				NodeList imgsList = element.getElementsByTagName("images");
				if (imgsList.getLength()>0) {
					Element imagesElement = (Element)imgsList.item(0);
					boolean imgEnabled = "true".equals(imagesElement.getAttribute("enable"));
					obj.imagesEnabled = imgEnabled;

					// This searches every descendant of obj, not just the children of the images
					// element.
					NodeList list = element.getElementsByTagName("image");
					for (int i=0;i<list.getLength();i++) {
						Element el = (Element)list.item(i);
						try {
							obj.addImage(ImageEntry.fromElement(el, projectFolder));
						}catch (RuntimeException e){
							if(imgEnabled){
								throw e;
							}
							// images that fail to load are skipped while images are disabled
						}
					}
				}else
					obj.imagesEnabled = false;

				// A missing text section only switches text off; the other text settings keep
				// their defaults.
				imgsList = element.getElementsByTagName("text");
				if (imgsList.getLength()>0) {
					Element imagesElement = (Element)imgsList.item(0);
					obj.textEnabled = "true".equals(imagesElement.getAttribute("enable"));
					obj.text = imagesElement.getAttribute("text");
					try{
						// A missing or non-numeric color keeps the default instead of failing the
						// load; sensitivity below is handled the same way.
						obj.color = Integer.parseInt(imagesElement.getAttribute("color"));
					}catch (Throwable ignore){}
					obj.filter = "true".equals(imagesElement.getAttribute("filter"));
					try {
						obj.sensitivity = Integer.parseInt(imagesElement.getAttribute("sensitivity"));
					} catch (Throwable e) {
					}

					obj.ignoreCase = "true".equals(imagesElement.getAttribute("ignoreCase"));

					obj.regexp = "true".equals(imagesElement.getAttribute("regexp"));
				} else {
					obj.textEnabled = false;
				}

				// Attributes absent from the file come back as empty strings, not null, which is
				// why getNativeLocator and hasNativeValue also test for empty.
				imgsList = element.getElementsByTagName("native");
				if (imgsList.getLength()>0) {
					Element nativeElement = (Element)imgsList.item(0);
					obj.nativeEnabled = "true".equals(nativeElement.getAttribute("enable"));
					obj.nativeMethod = nativeElement.getAttribute("method");
					obj.nativeText = nativeElement.getAttribute("text");
					obj.nativeId = nativeElement.getAttribute("id");
					obj.nativeClass = nativeElement.getAttribute("class");
					obj.nativeXpath = nativeElement.getAttribute("xpath");
					obj.nativeHint = nativeElement.getAttribute("hint");
					obj.nativeContentDescription = nativeElement.getAttribute("contentDescription");
					obj.iosEnabled = "true".equals(nativeElement.getAttribute("enableIOS"));
					obj.iosMethod = nativeElement.getAttribute("methodIOS");
					obj.iosClass = nativeElement.getAttribute("classIOS");
					obj.iosText = nativeElement.getAttribute("textIOS");
					obj.iosPlaceholder = nativeElement.getAttribute("placeholderIOS");
					obj.iosXpath = nativeElement.getAttribute("xpathIOS");
					obj.iosAccessibilityLabel = nativeElement.getAttribute("alIOS");
					obj.iosAccessibilityId = nativeElement.getAttribute("aiIOS");
					obj.iosScript = nativeElement.getAttribute("scriptIOS");

					obj.bbEnabled = "true".equals(nativeElement.getAttribute("enableBB"));
					obj.bbMethod = nativeElement.getAttribute("methodBB");
					obj.bbClass = nativeElement.getAttribute("classBB");
					obj.bbText = nativeElement.getAttribute("textBB");

					obj.wpEnabled = "true".equals(nativeElement.getAttribute("enableWP"));
					obj.wpMethod = nativeElement.getAttribute("methodWP");
					obj.wpClass = nativeElement.getAttribute("classWP");
					obj.wpText = nativeElement.getAttribute("textWP");
					obj.wpName = nativeElement.getAttribute("nameWP");
					obj.wpContent = nativeElement.getAttribute("contentWP");
					obj.wpXpath = nativeElement.getAttribute("xpathWP");
				} else
					obj.nativeEnabled = false;

				// A missing web section only switches web off.
				imgsList = element.getElementsByTagName("web");
				if (imgsList.getLength()>0) {
					Element webElement = (Element)imgsList.item(0);
					obj.webEnabled = "true".equals(webElement.getAttribute("enable"));
					obj.webMethod = webElement.getAttribute("method");
					obj.webValue = webElement.getAttribute("value");

					// Reuses the variable and again searches all descendants of obj for
					// identifiers.
					imgsList = element.getElementsByTagName("web-identifier");
					if (imgsList.getLength()>0) {
						for (int i=0;i<imgsList.getLength();i++) {
							Element idEl = (Element)imgsList.item(i);
							String name = idEl.getAttribute("name");
							String value = idEl.getAttribute("value");
							if (name!=null && value!=null)
								obj.putWebIdentifier(name, value);
						}
					}
				} else {
					obj.webEnabled = false;
				}

				return obj;
			} else {
				// Rejects versions this code does not know instead of guessing at their layout.
				throw new RuntimeException("Unknown element version: "+elVersion);
			}
		}
	}

    /**
     * A key that is already present has its value replaced.
     */
    public void putWebIdentifier(String key, String value) {
        webIdentifiers.put(key, value);
    }

    public String getWebIdentifier(String key) {
        return webIdentifiers.get(key);
    }

    /**
     * Sets the back-link, then appends at the end; imageIndex does not change.
     */
    public void addImage(ImageEntry image) {
        image.complexObject = this;
        images.add(image);
    }

	public boolean isImagesEnabled() {
		return imagesEnabled;
	}

	public void setImagesEnabled(boolean imagesEnabled) {
		this.imagesEnabled = imagesEnabled;
	}

	public boolean isTextEnabled() {
		return textEnabled;
	}

	public void setTextEnabled(boolean textEnabled) {
		this.textEnabled = textEnabled;
	}

	public boolean isWebEnabled() {
		return webEnabled;
	}

	public void setWebEnabled(boolean webEnabled) {
		this.webEnabled = webEnabled;
	}

	public boolean isNativeEnabled() {
		return nativeEnabled;
	}

	/**
	 * Only iOS (both device types), Android and WP8 are mapped to a flag; every other device type
	 * gives false.
	 */
	public boolean isEnabledFor(DeviceType deviceType) {
		if (deviceType == DeviceType.IOS_APP||deviceType == DeviceType.IOS) {
			return iosEnabled;
		}else if (deviceType == DeviceType.ANDROID) {
			return nativeEnabled;
		}else if (deviceType == DeviceType.WP8) {
			return wpEnabled;
		}

		return false;
	}

	public void setNativeEnabled(boolean nativeEnabled) {
		this.nativeEnabled = nativeEnabled;
	}

	/**
	 * Whether native identification is enabled for the platform and gives a value there.
	 */
	public boolean hasNativeValue(DeviceType platform) {
		// Testing the flag first gives false for unmapped device types before getNativeValueFor
		// could throw for them.
		if (!isEnabledFor(platform)) {
			return false;
		}
		String value = getNativeValueFor(platform);
		return value != null && !value.isEmpty();
	}

	/**
	 * Whether web identification is enabled and has a value.
	 */
	public boolean hasWebValue() {
		return webEnabled && webValue != null && !webValue.isEmpty();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public boolean isRegexp() {
		return regexp;
	}

	public void setRegexp(boolean regexp) {
		this.regexp = regexp;
	}

	public String getWebMethod() {
		return webMethod;
	}

	public void setWebMethod(String webMethod) {
		this.webMethod = webMethod;
	}

	public String getWebValue() {
		return webValue;
	}

	public void setWebValue(String webValue) {
		this.webValue = webValue;
	}

	public String getNativeMethod() {
		return nativeMethod;
	}

	/**
	 * IOS_APP and IOS share one field; unmapped types throw RuntimeException.
	 */
	public String getNativeMethodFor(DeviceType platform){
		if(platform==DeviceType.IOS_APP||platform==DeviceType.IOS){
			return iosMethod;
		}else if(platform==DeviceType.ANDROID){
			return nativeMethod;
		}else if(platform==DeviceType.BB){
			return bbMethod;
		}else if(platform==DeviceType.WP8){
			return wpMethod;
		}
		throw new RuntimeException("Native is not supported for "+platform);
	}

	/**
	 * Changing the method changes which value field getNativeValueFor reads; values already stored
	 * in the other fields stay as they are.
	 */
	public void setNativeMethodFor(String value, DeviceType platform){
		if(platform==DeviceType.IOS_APP||platform==DeviceType.IOS){
			iosMethod = value;
		}else if(platform==DeviceType.ANDROID){
			nativeMethod = value;
		}else if(platform==DeviceType.BB){
			bbMethod=value;
		}else if(platform==DeviceType.WP8){
			wpMethod=value;
		}else {
			throw new RuntimeException("Native is not supported for "+platform);
		}
	}

	public void setNativeMethod(String nativeMethod) {
		this.nativeMethod = nativeMethod;
	}

	/**
	 * Method names are compared ignoring case: "text" and "partial_text" both read nativeText, and
	 * a null or unknown method gives null.
	 */
	public String getAndroidValue(){
		if ("text".equalsIgnoreCase(nativeMethod) || "partial_text".equalsIgnoreCase(nativeMethod)) {
			return nativeText;
		} else if ("id".equalsIgnoreCase(nativeMethod)) {
			return nativeId;
		} else if ("class".equalsIgnoreCase(nativeMethod)) {
			return nativeClass;
		} else if ("hint".equalsIgnoreCase(nativeMethod)) {
			return nativeHint;
		} else if ("contentDescription".equalsIgnoreCase(nativeMethod)) {
			return nativeContentDescription;
		} else if ("xpath".equalsIgnoreCase(nativeMethod)) {
			return nativeXpath;
		}
		return null;
	}

	/**
	 * Sends the request to the getter for that platform, using the same mapping as
	 * getNativeMethodFor.
	 */
	public String getNativeValueFor(DeviceType platform){
		if(platform==DeviceType.IOS_APP||platform==DeviceType.IOS){
			return getIosValue();
		}else if(platform==DeviceType.ANDROID){
			return getAndroidValue();
		}else if(platform==DeviceType.BB){
			return getBbValue();
		}else if(platform==DeviceType.WP8){
			return getWpValue();
		}
		throw new RuntimeException("Native is not supported for "+platform);
	}

	/**
	 * "text" and "partial_text" both read iosText; a null or unknown method gives null.
	 */
	public String getIosValue(){
		if ("text".equalsIgnoreCase(iosMethod) || "partial_text".equalsIgnoreCase(iosMethod)) {
			return iosText;
		} else if ("accessibilityLabel".equalsIgnoreCase(iosMethod)) {
			return iosAccessibilityLabel;
		} else if ("accessibilityIdentifier".equalsIgnoreCase(iosMethod)) {
			return iosAccessibilityId;
		} else if ("class".equalsIgnoreCase(iosMethod)) {
			return iosClass;
		} else if ("script".equalsIgnoreCase(iosMethod)) {
			return iosScript;
		} else if ("placeholder".equalsIgnoreCase(iosMethod)) {
			return iosPlaceholder;
		} else if ("xpath".equalsIgnoreCase(iosMethod)) {
			return iosXpath;
		}
		return null;
	}

	/**
	 * Unlike getIosValue, any method not listed, null included, writes iosText; with iosMethod
	 * null, a set followed by a get therefore gives null.
	 */
	public void setIosValue(String value){
		if ("accessibilityLabel".equalsIgnoreCase(iosMethod)) {
			iosAccessibilityLabel=value;
		} else if ("accessibilityIdentifier".equalsIgnoreCase(iosMethod)) {
			iosAccessibilityId=value;
		} else if ("class".equalsIgnoreCase(iosMethod)) {
			iosClass=value;
		} else if ("script".equalsIgnoreCase(iosMethod)) {
			iosScript=value;
		} else if ("placeholder".equalsIgnoreCase(iosMethod)) {
			iosPlaceholder=value;
		} else if ("xpath".equalsIgnoreCase(iosMethod)) {
			iosXpath=value;
		}else{
			iosText=value;
		}
	}

	/**
	 * Only "text", "partial_text" and "class" give a value.
	 */
	public String getBbValue(){
		if ("text".equalsIgnoreCase(bbMethod) || "partial_text".equalsIgnoreCase(bbMethod)) {
			return bbText;
		} else if ("class".equalsIgnoreCase(bbMethod)) {
			return bbClass;
		}
		return null;
	}

	/**
	 * Any method other than "class", null included, writes bbText.
	 */
	public void setBbValue(String value){
		if ("class".equalsIgnoreCase(bbMethod)) {
			bbClass=value;
		}else{
			bbText=value;
		}
	}

	public String getWpValue(){
		if ("text".equalsIgnoreCase(wpMethod) || "partial_text".equalsIgnoreCase(wpMethod)) {
			return wpText;
		} else if ("class".equalsIgnoreCase(wpMethod)) {
			return wpClass;
		} else if ("name".equalsIgnoreCase(wpMethod)) {
			return wpName;
		} else if ("content".equalsIgnoreCase(wpMethod)) {
			return wpContent;
		} else if ("xpath".equalsIgnoreCase(wpMethod)) {
			return wpXpath;
		}
		return null;
	}

	/**
	 * Only the five listed methods store the value; a null or other method leaves every WP field
	 * unchanged.
	 */
	public void setWpValue(String value){
		if ("class".equalsIgnoreCase(wpMethod)) {
			wpClass=value;
		} else if ("name".equalsIgnoreCase(wpMethod)) {
			wpName=value;
		} else if ("text".equalsIgnoreCase(wpMethod)) {
			wpText=value;
		} else if ("content".equalsIgnoreCase(wpMethod)) {
			wpContent=value;
		} else if ("xpath".equalsIgnoreCase(wpMethod)) {
			wpXpath=value;
		}
	}

	/**
	 * Uses the same platform mapping as getNativeValueFor and throws for unmapped types.
	 */
	public void setNativeValueFor(String value,DeviceType platform){
		if(platform==DeviceType.IOS_APP||platform==DeviceType.IOS){
			setIosValue(value);
		}else if(platform==DeviceType.ANDROID){
			setAndroidValue(value);
		}else if(platform==DeviceType.BB){
			setBbValue(value);
		}else if(platform==DeviceType.WP8){
			setWpValue(value);
		}else {
			throw new RuntimeException("Native is not supported for "+platform);
		}
	}

	/**
	 * "text", "partial_text", null and any unknown method all fall through to nativeText.
	 */
	public void setAndroidValue(String value){
		if ("id".equalsIgnoreCase(nativeMethod)) {
			nativeId=value;
		} else if ("class".equalsIgnoreCase(nativeMethod)) {
			nativeClass=value;
		} else if ("xpath".equalsIgnoreCase(nativeMethod)) {
			nativeXpath=value;
		} else if ("hint".equalsIgnoreCase(nativeMethod)) {
			nativeHint=value;
		} else if ("contentDescription".equalsIgnoreCase(nativeMethod)){
			nativeContentDescription=value;
		}else {
			nativeText=value;
		}
	}

	public int getSensitivity() {
        return sensitivity;
    }

	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	@Override
	public boolean setName(String name, boolean checkParent, boolean isTransactional) {
		return applyName(name, checkParent, isTransactional, false);
	}

	/**
	 * Central rename path. The name is accepted when isValidName approves it or ignoreExisting is
	 * set; with ignoreExisting an otherwise invalid non-null name is also recorded in
	 * NamedItem.registry. With checkParent false the name is stored and nothing else is
	 * checked.
	 */
	public boolean applyName(String name, boolean checkParent, boolean isTransactional, boolean ignoreExisting) {
		if (isValidName(name) || ignoreExisting) {
            // With ignoreExisting set, a non-null name that isValidName rejects is still recorded
            // in the registry before it is stored.
            if (ignoreExisting && !isValidName(name)) {
                if (name != null) {
                    NamedItem.registry.put(name, true);
                }
            }
			String oldName = this.name;
			this.name = name;

			// With checkParent false the name is kept at once, without the duplicate check or any
			// scenario rewrite.
			if (!checkParent) return true;

			// Looks for another object in the open domain with the same name; equals is
			// case-sensitive, and this object itself is skipped.
			List<ImageObject> list = AppSettings.getInstance().currentDomain.getAllObjects();
			boolean have = false;
			for (ImageObject o : list) {
				if (name.equals(o.getName()) && (o!=this)) {
					have = true;
					break;
				}
			}

			// A duplicate is allowed only when isTransactional is set. In that case the name is
			// kept but the !have test below skips the scenario rewrite.
			if (!have || isTransactional) {
				//fixing all scripts
				if (oldName != null && name!=null && !oldName.equals(name) && checkParent && !have) {
					ScenarioUpdater updater = ScenarioUpdater.getInstance();
					String zoneName = AppSettings.getInstance().currentDomain.getName();
					Project project = AppSettings.getInstance().getProject();
					File scenariosFolder = new File(project.getProjectDir(), "scenarios");

					// load every saved scenario from the project folder
					ArrayList<ScenarioFile> scenarios = new ArrayList<>();
					if (scenariosFolder.exists()) {
						ArrayList<File> files = new ArrayList<>();
						// Gathers the files that ScriptFileFilter accepts; a file that fails to
						// load is reported and left out, and the others are still processed.
						FileUtils.collectFiles(scenariosFolder, new ScriptFileFilter(updater), files);
						for (File file : files) {
							try {
								ScenarioFile scenario = new ScenarioFile();
								scenario.load(file);
								scenarios.add(scenario);
							} catch (Exception e) {
								ErrorReporter.getInstance().report(e);
							}
						}
					}

					// the scenario currently open in the editor
					boolean currentChanged = false;
					// The scenario open in the editor is fixed in memory and marked modified, but
					// it is not saved here.
					ScenarioFile current = updater.scenario;
					for (ScriptStep step : (ArrayList<ScriptStep>) (ArrayList) current.steps) {
						if (ScenarioUpdater.fixLink(step, zoneName, oldName, name)) {
							currentChanged = true;
							updater.scenario.modified = true;
						}
					}
					if (currentChanged) {
						// The selected row is read before the table refresh and selected again
						// afterwards, so the user keeps the same row.
						int selectedRow = updater.table.getSelectedRow();
						updater.fireTableDataChanged();
						if (selectedRow != -1) {
							updater.table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
						}
						CommandCatalog.getInstance().refreshView();
					}

					// Saved scenarios are written back only when at least one step link changed.
					for (ScenarioFile scenario : scenarios) {
						boolean changed = false;
						for (ScriptStep step : (ArrayList<ScriptStep>) (ArrayList) scenario.steps) {
							if (ScenarioUpdater.fixLink(step, zoneName, oldName, name)) {
								changed = true;
								scenario.modified = true;
							}
						}
						if (changed) {
							scenario.save();
						}
					}
				}

				return true;
			} else {
				// Restores the old name, since another object already bears the new one.
				this.name = oldName;
				ImageStudioHelpers.logInfo("Object with the same already exists in zone, the name wasn't changed.", "Object Name change");
				return false;
			}
		} else {
			// An invalid name is refused and leaves the current name as it was.
			return false;
		}
	}

	/**
	 * Returns the live list: changes made through it affect this object, and entries added this
	 * way get no back-link.
	 */
	public ArrayList<ImageEntry> getImages() {
		return images;
	}

	/**
	 * Not range-checked; an out-of-range index makes getCurrentImage return null.
	 */
	public void setImageIndex(int imageIndex) {
		this.imageIndex = imageIndex;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	/**
	 * Lays the images side by side with 1px of margin on each side and centres each one
	 * vertically. For a 10x20 and a 30x5 image the canvas is 44x22; the first is drawn at (1,1)
	 * and the second at (13,8). With no images the result is null.
	 */
	public BufferedImage renderPreview(Color c) {
		if (images.size()==0) return null;
		int width = 0;
		int height = 0;
		for (ImageEntry ie : images) {
			width += 2; // 1px spacing from either side
			width += ie.getWidth();
			height = Math.max(height, ie.getHeight());
		}

		BufferedImage res = new BufferedImage(width, height + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics g = res.getGraphics();

		// A null colour means a white background; an entry whose image is null leaves its slot in
		// that colour.
		if (c == null) c = Color.white;
		g.setColor(c);
		g.fillRect(0,0,res.getWidth(),res.getHeight());

		int x = 1;
		for (ImageEntry ie : images) {
			BufferedImage img = ie.imageWrapper.getImage();
			if (img != null) {
                g.drawImage(img, x, 1 + (height - ie.getHeight()) / 2, null);
            }
			x += 2 + ie.getWidth();
		}

		return res;
	}

	/**
	 * Removes the current entry and steps the index back one unless it is already 0. With index 2
	 * of 3 the third entry goes and the index becomes 1; removing at 0 leaves 0, which now points
	 * at the former second entry. Out of range, nothing changes.
	 */
	public void removeCurrentImage() {
		if ((imageIndex >= 0) && (imageIndex < images.size())) {
            images.remove(imageIndex);
            if (imageIndex > 0) imageIndex--;
        }
	}

	public String getNativeId() {
		return nativeId;
	}

	public void setNativeId(String nativeId) {
		this.nativeId = nativeId;
	}

	public String getNativeText() {
		return nativeText;
	}

	public void setNativeText(String nativeText) {
		this.nativeText = nativeText;
	}

	public String getNativeClass() {
		return nativeClass;
	}

	public void setNativeClass(String nativeClazz) {
		this.nativeClass = nativeClazz;
	}

	/**
	 * Returns null when the platform's method is unset (null, or empty as read back from a file).
	 * Otherwise it joins the platform's method and value, e.g. "id" and "login" give "id=login".
	 */
	public String getNativeLocator(DeviceType platform){
		// Unmapped device types throw here, before the empty-method check is reached.
		String method = getNativeMethodFor(platform);
		if(method==null || method.isEmpty()) return null;
		String res = getNativeMethodFor(platform)+"="+getNativeValueFor(platform);
		return res;
	}

	/**
	 * Delegates to copy() instead of Object.clone, so the clone gets cloned images, a unique name
	 * in the open domain and its source's id.
	 */
	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * Read only directly; isEnabledFor and hasNativeValue do not look at this flag.
	 */
	public boolean isBbEnabled() {
		return bbEnabled;
	}

	public void setBbEnabled(boolean bbEnabled) {
		this.bbEnabled = bbEnabled;
	}

	public boolean isIosEnabled() {
		return iosEnabled;
	}

	public void setIosEnabled(boolean iosEnabled) {
		this.iosEnabled = iosEnabled;
	}

	public String getIosMethod() {
		return iosMethod;
	}

	public void setIosMethod(String iosMethod) {
		this.iosMethod = iosMethod;
	}

	public String getIosAccessibilityLabel() {
		return iosAccessibilityLabel;
	}

	public void setIosAccessibilityLabel(String iosAccessibilityLabel) {
		this.iosAccessibilityLabel = iosAccessibilityLabel;
	}

	public String getIosAccessibilityId() {
		return iosAccessibilityId;
	}

	public void setIosAccessibilityId(String iosAccessibilityId) {
		this.iosAccessibilityId = iosAccessibilityId;
	}

	public String getIosClass() {
		return iosClass;
	}

	public void setIosClass(String iosClass) {
		this.iosClass = iosClass;
	}

	public String getIosText() {
		return iosText;
	}

	public void setIosText(String iosText) {
		this.iosText = iosText;
	}

	public String getIosScript() {
		return iosScript;
	}

	public void setIosScript(String iosScript) {
		this.iosScript = iosScript;
	}

	public String getIosPlaceholder() {
		return iosPlaceholder;
	}

	public void setIosPlaceholder(String iosPlaceholder) {
		this.iosPlaceholder = iosPlaceholder;
	}

	public boolean isWpEnabled() {
		return wpEnabled;
	}

	public void setWpEnabled(boolean wpEnabled) {
		this.wpEnabled = wpEnabled;
	}

	public String getWpClass() {
		return wpClass;
	}

	public void setWpClass(String wpClass) {
		this.wpClass = wpClass;
	}

	public String getWpText() {
		return wpText;
	}

	public void setWpText(String wpText) {
		this.wpText = wpText;
	}

	public String getWpName() {
		return wpName;
	}

	public void setWpName(String wpName) {
		this.wpName = wpName;
	}

	public String getWpContent() {
		return wpContent;
	}

	public void setWpContent(String wpContent) {
		this.wpContent = wpContent;
	}

	public String getWpMethod() {
		return wpMethod;
	}

	public void setWpMethod(String wpMethod) {
		this.wpMethod = wpMethod;
	}

	/**
	 * Returned by getIosValue when iosMethod is "xpath".
	 */
	public String getIosXpath() {
		return iosXpath;
	}

	public void setIosXpath(String x) {
		this.iosXpath = x;
	}

	/**
	 * Returned by getAndroidValue when nativeMethod is "xpath".
	 */
	public String getNativeXpath() {
		return nativeXpath;
	}

	public void setNativeXpath(String nativeXpath) {
		this.nativeXpath = nativeXpath;
	}

	public String getWpXpath() {
		return wpXpath;
	}

	public void setWpXpath(String wpXpath) {
		this.wpXpath = wpXpath;
	}

	/**
	 * Returned by getAndroidValue when nativeMethod is "hint".
	 */
	public String getNativeHint() {
		return nativeHint;
	}

	public void setNativeHint(String nativeHint) {
		this.nativeHint = nativeHint;
	}

	/**
	 * Returned by getAndroidValue when nativeMethod is "contentDescription", compared ignoring
	 * case.
	 */
	public String getNativeContentDescription() {
		return nativeContentDescription;
	}

	public void setNativeContentDescription(String nativeContentDescription) {
		this.nativeContentDescription = nativeContentDescription;
	}
}
