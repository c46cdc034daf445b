/*
 * Turns the element selected in the captured UI tree into an ImageObject. It picks locator fields
 * and a locating method according to the device state, crops the element's picture from the
 * screenshot, and gives the object a unique name. An import dialog then lets the user do one of
 * two things. The first saves the capture as a new object after editing it in a properties dialog.
 * The second merges it into the first selected existing object: the image is added only if that
 * object does not already match it, and the platform fields are copied. All inputs come from the
 * CaptureContext given at construction.
 */
package com.torlelin.image;

import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;
import com.torlelin.recorder.RecordingConverter;
import com.torlelin.recorder.TouchTiming;

import imagestudio.ImageStudioApp;
import imagestudio.ImportDialog;
import imagestudio.RegionDetector;
import imagestudio.Messages;
import imagestudio.model.AppSettings;
import imagestudio.model.DeviceState;
import imagestudio.model.ObjectRepository;
import com.torlelin.imagestudio.model.ObjectsTableModel;
import imagestudio.panels.PropertiesDialog;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

public final class ElementCapture
{
	private CaptureContext context;

	public ElementCapture(CaptureContext context)
	{
		this.context = context;
	}

	/**
	 * Does nothing when no tree node is selected. Each later dialog that is cancelled ends the
	 * method without saving anything.
	 */
	public final void captureElement()
	{
		UiNode selected = this.context.tree.getSelected();
		if (selected == null) {
			return;
		}
		ImageObject imageObject = new ImageObject();
		String name = null;
		// For encoded nodes, the first attribute whose type is text, id or name sets the web
		// method and value. Which attribute comes first depends on the attribute map's iteration
		// order. Attributes of any other type are skipped by the continue.
		if (selected.isEncoded()) {
			for (NodeAttribute attr : selected.getAttributes().values()) {
				if ("text".equals(attr.type)) {
					imageObject.setWebMethod("text");
				}
				else if ("id".equals(attr.type)) {
					imageObject.setWebMethod("id");
				}
				else if ("name".equals(attr.type)) {
					imageObject.setWebMethod("name");
				}
				else {
					continue;
				}
				// Only the chosen attribute names the object, and its value is trimmed for the
				// name but stored untrimmed as the web value.
				name = attr.value.trim();
				imageObject.setWebValue(attr.value);
				imageObject.setWebEnabled(true);
				break;
			}

			// Every attribute, including the chosen one, is also recorded as a web identifier;
			// only text values are trimmed.
			for (NodeAttribute attr : selected.getAttributes().values()) {
				if ("text".equals(attr.type)) {
					imageObject.putWebIdentifier(attr.type, attr.value.trim());
				}
				else {
					imageObject.putWebIdentifier(attr.type, attr.value);
				}
			}
		}
		else if (this.context.state == DeviceState.IOS) {
			// The flag className is set by an accessibilityLabel property, not by class. The
			// method priority is placeholder, then text, then accessibilityLabel, then
			// accessibilityIdentifier, with class as the fallback.
			boolean text = false;
			boolean className = false;
			boolean accessibilityIdentifier = false;
			boolean placeholder = false;
			for (NodeAttribute property : selected.getAttributes().values()) {
				if ("text".equals(property.type)) {
					imageObject.setIosText(property.value);
					text = true;
				}
				else if ("class".equals(property.type)) {
					imageObject.setIosClass(property.value);
				}
				else if ("accessibilityLabel".equals(property.type)) {
					imageObject.setIosAccessibilityLabel(property.value);
					className = true;
				}
				else if ("accessibilityIdentifier".equals(property.type)) {
					imageObject.setIosAccessibilityId(property.value);
					accessibilityIdentifier = true;
				}
				else if ("placeholder".equals(property.type)) {
					imageObject.setIosPlaceholder(property.value);
					placeholder = true;
				}
				// The name comes from the first property iterated, whatever its type, including
				// types that set no field.
				if (name == null) {
					name = property.value;
				}
			}
			if (placeholder) {
				imageObject.setIosMethod("placeholder");
			}
			else if (text) {
				imageObject.setIosMethod("text");
			}
			else if (className) {
				imageObject.setIosMethod("accessibilityLabel");
			}
			else if (accessibilityIdentifier) {
				imageObject.setIosMethod("accessibilityIdentifier");
			}
			else {
				imageObject.setIosMethod("class");
			}
			imageObject.setIosEnabled(true);
		}
		else if (this.context.state == DeviceState.BLACKBERRY) {
			boolean text = false;
			for (NodeAttribute property : selected.getAttributes().values()) {
				// A label property fills the same text field as text. Either one makes text the
				// method; otherwise class is used.
				if (("text".equals(property.type)) || ("label".equals(property.type))) {
					imageObject.setBbText(property.value);
					text = true;
				}
				else if ("class".equals(property.type)) {
					imageObject.setBbClass(property.value);
				}
				if (name == null) {
					name = property.value;
				}
			}
			if (text) {
				imageObject.setBbMethod("text");
			}
			else {
				imageObject.setBbMethod("class");
			}
			imageObject.setBbEnabled(true);
		}
		else if (this.context.state == DeviceState.WINDOWS_PHONE) {
			boolean text = false;
			boolean name1 = false;
			boolean content = false;
			boolean className = false;
			for (NodeAttribute property : selected.getAttributes().values()) {
				if ("text".equals(property.type)) {
					imageObject.setWpText(property.value);
					text = true;
				}
				else if ("content".equals(property.type)) {
					imageObject.setWpContent(property.value);
					content = true;
				}
				else if ("name".equals(property.type)) {
					imageObject.setWpName(property.value);
					name1 = true;
				}
				else if ("class".equals(property.type)) {
					imageObject.setWpClass(property.value);
					className = true;
				}
				if (name == null) {
					name = property.value;
				}
			}
			// Windows Phone priority is name, then text, then content. Class is the fallback even
			// when no class property was present.
			if (name1) {
				imageObject.setWpMethod("name");
			}
			else if (text) {
				imageObject.setWpMethod("text");
			}
			else if (content) {
				imageObject.setWpMethod("content");
			}
			else {
				imageObject.setWpMethod("class");
			}
			imageObject.setWpEnabled(true);
		}
		else {
			String id = selected.getPropertyValue("id");
			// An id of NO_ID, in any case, counts as no id.
			if ((id != null) && (id.equalsIgnoreCase("NO_ID"))) {
				id = null;
			}
			String text = selected.getPropertyValue("text");
			String className = selected.getPropertyValue("class");
			imageObject.setNativeText(text);
			imageObject.setNativeId(id);
			imageObject.setNativeClass(className);
			imageObject.setNativeEnabled(true);
			// Non-empty text wins over id. With neither, the class method is used and name stays
			// null, so the object is left unnamed further down.
			if ((text != null) && (!text.isEmpty())) {
				imageObject.setNativeMethod("text");
				name = text;
			}
			else if (id != null) {
				imageObject.setNativeMethod("id");
				name = id;
			}
			else {
				imageObject.setNativeMethod("class");
			}
		}
		ImageEntry entry = new ImageEntry();
		int x = selected.getBounds().x;
		int y = selected.getBounds().y;
		// The bounds are clipped to the screenshot and then turned back into a width and height.
		// For example, x=-10 and width=50 on a 30-pixel-wide image gives x=0, a right edge of 40
		// clipped to 30, and width 30.
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		int width = selected.getBounds().x + selected.getBounds().width;
		int height = selected.getBounds().y + selected.getBounds().height;
		if (width > this.context.image.getWidth()) {
			width = this.context.image.getWidth();
		}
		if (height > this.context.image.getHeight()) {
			height = this.context.image.getHeight();
		}
		width -= x;
		height -= y;
		Rectangle initialSquare = new Rectangle(x, y, width, height);
		// Region detection always uses the Android touch timing values, whatever the device state.
		TouchTiming defaultTouchTiming = TouchTiming.forType(DeviceState.ANDROID);
		RegionDetector square = new RegionDetector(this.context.image, new Rectangle(x, y, width, height),
				defaultTouchTiming.holdTimeout, defaultTouchTiming.minDistance, defaultTouchTiming.maxDistance, defaultTouchTiming.maxGap);
		if (square.detect(true)) {
			Rectangle calculatedSquare = square.getRegion();
			// The detected region replaces the clipped bounds only if its area is strictly smaller
			// and above 25. For example, 4x6=24 is rejected, while 5x6=30 is accepted if it is
			// smaller than the bounds.
			if ((calculatedSquare.width * calculatedSquare.height < initialSquare.width * initialSquare.height) && (calculatedSquare.width * calculatedSquare.height > 25)) {
				initialSquare = calculatedSquare;
			}
		}
		// Rectangle.intersects is false when either side has zero or negative size, so a node
		// lying fully outside the image gets no entry. In that case the object is marked as having
		// images disabled.
		if (initialSquare.intersects(new Rectangle(this.context.image.getWidth(), this.context.image.getHeight()))) {
			BufferedImage capture = ImageUtils.copy(this.context.image).getSubimage(initialSquare.x
					, initialSquare.y, initialSquare.width, initialSquare.height);
			entry.setImage(capture);
			entry.setListener(AdvanceSimilarityMatcher.getInstance());
			// The entry records its origin for later matching: the source file path, the device
			// state, the full image size and the crop's top-left corner.
			entry.setOriginatorName(this.context.absolutePath);
			entry.originator = this.context.state;
			entry.originatorWidth = this.context.image.getWidth();
			entry.originatorHeight = this.context.image.getHeight();
			entry.originatorX = initialSquare.x;
			entry.originatorY = initialSquare.y;
			imageObject.addImage(entry);
		}
		else {
			imageObject.setImagesEnabled(false);
		}
		if (name != null) {
			// The name is made unique among the current domain's image objects before it is set.
			name = RecordingConverter.uniqueImageName(AppSettings.getInstance().currentDomain.getImageObjects(), name);
			imageObject.setName(name, true, true);
		}
		ImportDialog dlg = new ImportDialog(ImageStudioApp.getInstance().getMainFrame(), true, false, null);
		dlg.setLocationRelativeTo(ImageStudioApp.getInstance().getMainFrame());
		dlg.setTitle(Messages.getString("scenesPanel.ImportDialog.title", new Object[0]));
		dlg.setVisible(true);
		if (dlg.isCanceled()) {
			return;
		}
		// New-object path: the properties dialog edits imageObject. If it is not cancelled, the
		// edits are applied, the entry's cached result is cleared, and the object is saved under
		// the current domain's name.
		if (dlg.newObjectButton.isSelected()) {
			ImageStudioApp.getInstance().getMainFrame();
			PropertiesDialog prop = new PropertiesDialog(imageObject, (byte) 0);
			prop.setTitle(Messages.getString("scenesPanel.PropertiesDialog.title", new Object[0]));
			prop.setLocationRelativeTo(ImageStudioApp.getInstance().getMainFrame());
			prop.setVisible(true);
			if (prop.isCanceled()) {
				return;
			}
			System.out.println("Dialog object was update");
			prop.applyTo(imageObject);
			entry.cachedResult = null;
			ObjectRepository.getInstance().saveObject(AppSettings.getInstance().currentDomain.getName(), imageObject);
			ObjectsTableModel.getInstance().fireTableDataChanged();
		}
		else if (!dlg.isCanceled()) {
			// Existing-object path: only the first selected object is used, and an empty selection
			// changes nothing.
			List objects = dlg.getSelectedObjects();
			if (objects.size() > 0) {
				ImageObject obj = (ImageObject) objects.get(0);
				BufferedImage img = entry.imageWrapper.getImage();
				// The existing object's images are searched over the whole captured picture. A
				// result under its name means the capture duplicates an image already stored, so
				// it is not added.
				ImageSearch search = new ImageSearch(img, new Rectangle(0, 0, entry.imageWrapper.getImage().getWidth(), entry.imageWrapper.getImage().getHeight()));
				ImageDomain.searchZone(obj.getImages(), search, new Point(0, 0), null, true, false);
				boolean exist = search.getResult(obj.getName(), 0) != null;
				if (!exist) {
					obj.addImage(entry);
					entry.save();
				}
				// Any state other than ANDROID, WINDOWS_PHONE or BLACKBERRY copies the iOS fields.
				if (this.context.state == DeviceState.ANDROID) {
					obj.setNativeEnabled(imageObject.isNativeEnabled());
					obj.setNativeClass(imageObject.getNativeClass());
					obj.setNativeId(imageObject.getNativeId());
					obj.setNativeMethod(imageObject.getNativeMethod());
					obj.setNativeText(imageObject.getNativeText());
					obj.setAndroidValue(imageObject.getAndroidValue());
				}
				else if (this.context.state == DeviceState.WINDOWS_PHONE) {
					obj.setWpEnabled(imageObject.isWpEnabled());
					obj.setWpClass(imageObject.getWpClass());
					obj.setWpContent(imageObject.getWpContent());
					obj.setWpName(imageObject.getWpName());
					obj.setWpText(imageObject.getWpText());
					obj.setWpValue(imageObject.getWpValue());
				}
				else if (this.context.state == DeviceState.BLACKBERRY) {
					// The BlackBerry and iOS branches always enable the target, while the Android
					// and Windows Phone branches copy the capture's enabled flag.
					obj.setBbEnabled(true);
					obj.setBbClass(imageObject.getBbClass());
					obj.setBbText(imageObject.getBbText());
					obj.setBbMethod(imageObject.getBbMethod());
				}
				else {
					obj.setIosEnabled(true);
					obj.setIosAccessibilityLabel(imageObject.getIosAccessibilityLabel());
					obj.setIosAccessibilityId(imageObject.getIosAccessibilityId());
					obj.setIosClass(imageObject.getIosClass());
					obj.setIosPlaceholder(imageObject.getIosPlaceholder());
					obj.setIosScript(imageObject.getIosScript());
					obj.setIosText(imageObject.getIosText());
					obj.setIosValue(imageObject.getIosValue());
					obj.setIosMethod(imageObject.getIosMethod());
				}
				// The domain is marked changed and saved so the merged fields persist, then the
				// objects table is refreshed.
				ImageDomain dm = AppSettings.getInstance().currentDomain;
				dm.setChanged(true);
				AppSettings.getInstance().saveDomain(dm);
				ObjectsTableModel.getInstance().fireTableDataChanged();
			}
		}
	}
}
