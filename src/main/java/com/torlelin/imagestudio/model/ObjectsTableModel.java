/*
 * Backs a Swing table that lists the objects of the current image domain, one row per object left
 * after an optional text filter, with a name column, an object column and a preview or
 * settings-summary column. A single lazily created instance listens to ProjectController for
 * project and zone changes and to a ListSelectionModel for row selection, and turns selected rows
 * into objects that it sends back to ProjectController. currentObjIndex holds the current filtered
 * row. disableSelectNotification silences valueChanged while the model moves the selection itself.
 * setSelectionModel must be called before the methods that use the selection model directly, such
 * as next, prev, up, down and clearSelection.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ObjectContainer;
import com.torlelin.image.ImageEntry;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.MessageBundle;
import imagestudio.model.AppSettings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ObjectsTableModel extends AbstractTableModel implements ProjectChangeListener, ListSelectionListener {

	private static final long serialVersionUID = 7472787778711904723L;
	public static final Set<ObjectContainer> NO_OBJECT_CONTAINERS = Collections.emptySet();
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ObjectsTableModel manager = null;
	/**
	 * Row index into the filtered object list, or -1 when no row is current.
	 */
	private int currentObjIndex = -1;
	private ListSelectionModel selectionModel = null;
	private String filterString = null;
	private static String[] columns = MessageBundle.getStringArray("objectsTable.ColumnNames[]");
	/**
	 * Domain whose objects fill the table; while it is null the table has no rows.
	 */
	private ImageDomain currentZone = null;
	/**
	 * While true, valueChanged returns at once, so a selection change made by this model is not
	 * sent on as a user selection.
	 */
	private boolean disableSelectNotification = false;

	/**
	 * Starts from the domain in AppSettings and registers for ProjectController events.
	 */
	private ObjectsTableModel() {
		currentZone = AppSettings.getInstance().currentDomain;
		ProjectController.getInstance().addListener(this);
	}

	public static ObjectsTableModel getInstance() {
		if (manager == null) {
			manager = new ObjectsTableModel();
		}
		return manager;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public int getRowCount() {
		if (currentZone == null) {
			return 0;
		}
		// The row count is the size of the same filtered list that getValueAt indexes, so rows and
		// values stay aligned.
		return filterObjects(getFilterObjects()).size();
	}

	// Matches by name prefix first, then by name substring, then by reference originator.
	private ArrayList<ImageObject> filterObjects(ArrayList<ImageObject> objects) {
		// A null or empty filter returns the input list unchanged, with every object in it.
		if (filterString == null || filterString.isEmpty()) {
			return objects;
		}
		// Each pass removes its matches from the input list, so later passes never add an object
		// twice. For filter "ab", an object named "Abc" comes first, then "xab", then an object
		// whose image originator name contains "ab".
		ArrayList<ImageObject> filtered = new ArrayList<>();
		// The loop runs over a copy because the body removes entries from the list it is reading.
		for (ImageObject object : new ArrayList<>(objects)) {
			if (object.getName().toLowerCase().startsWith(filterString.toLowerCase())) {
				filtered.add(object);
				objects.remove(object);
			}
		}

		for (ImageObject object : new ArrayList<>(objects)) {
			if (object.getName().toLowerCase().contains(filterString.toLowerCase())) {
				filtered.add(object);
				objects.remove(object);
			}
		}

		for (ImageObject object : new ArrayList<>(objects)) {
			for (ImageEntry ref : object.getImages()) {
				if (ref.originator.name().toLowerCase()
					.contains(filterString.toLowerCase())) {
					filtered.add(object);
					objects.remove(object);
					// One matching image is enough, and the break stops the same object from being
					// removed and added again.
					break;
				}
			}
		}
		return filtered;
	}

	private ArrayList<ImageObject> getFilterObjects() {
		// Filters the domain's full object list with the current filter string.
		return filterObjects(currentZone.getAllObjects());
	}

	@Override
	public String getColumnName(int col) {
		return columns[col];
	}

	/**
	 * Returns the object's row in the filtered list by equals, or -1 when the object is null or
	 * hidden by the filter.
	 */
	public int getObjectIndex(ImageObject obj) {
		if (obj == null) {
			return -1;
		}
		ArrayList<ImageObject> objects = getFilterObjects();
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).equals(obj)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (currentZone == null) {
			return null;
		}
		ImageObject obj = filterObjects(getFilterObjects()).get(row);
		if (col == 0) {
			return obj.getName();
		}
		if (col == 1) {
			return obj;
		}
		if (col == 2) {
			// An object with images shows a rendered preview. Otherwise the cell shows text with
			// one line for the object's text and one line for each enabled platform method, such
			// as "label" + method + "=" + value, or an empty string when nothing is enabled.
			if (obj.getImageCount() > 0) {
				return obj.renderPreview((Color) null);
			}
			StringBuffer buffer = new StringBuffer();
			if (obj.isTextEnabled() && obj.getText() != null && !obj.getText().isEmpty()) {
				buffer.append(
					MessageBundle.getString("objectsTable.textColumn") + obj.getText() + "\n");
			}
			if (obj.isNativeEnabled()) {
				buffer.append(MessageBundle.getString("objectsTable.nativeColumn") + obj.getNativeMethod()
					+ "=" + obj.getAndroidValue() + "\n");
			}
			if (obj.isIosEnabled()) {
				buffer.append(MessageBundle.getString("objectsTable.nativeIosColumn") + obj.getIosMethod()
					+ "=" + obj.getIosValue() + "\n");
			}
			if (obj.isBbEnabled()) {
				buffer.append(MessageBundle.getString("objectsTable.nativeBbColumn") + obj.getBbMethod()
					+ "=" + obj.getBbValue() + "\n");
			}
			if (obj.isWpEnabled()) {
				buffer.append(MessageBundle.getString("objectsTable.nativeWpColumn") + obj.getWpMethod()
					+ "=" + obj.getWpValue() + "\n");
			}
			if (obj.isWebEnabled()) {
				buffer.append(MessageBundle.getString("objectsTable.webColumn") + obj.getWebMethod() + "="
					+ obj.getWebValue() + "\n");
			}
			return buffer.toString();
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		// Only a non-empty value in column 0 renames anything. The row update is fired in every
		// case, even when the rename is refused.
		if ((col == 0) && (value != null) && (!value.toString().isEmpty())) {
			ArrayList<ImageObject> objects = filterObjects(getFilterObjects());
			// A row past the end of the filtered list returns without firing an update.
			if (objects.size() <= row) {
				return;
			}
			ImageObject obj = objects.get(row);
			// The other listeners are told only when setName accepts the new name. The zone is
			// marked changed and the object is announced as both changed and selected.
			if (obj.setName(value.toString(), true, false)) {
				currentZone.setChanged(true);
				ProjectController.getInstance().zoneChanged(currentZone);
				SelectionController.getInstance().objectChanged(obj);
				SelectionController.getInstance().objectSelected(obj);
			}
		}
		fireTableRowsUpdated(row, row);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		if (col == 0) {
			return String.class;
		}
		if (col == 1) {
			return ImageObject.class;
		}
		if (col == 2) {
			return Object.class;
		}
		// Columns past index 2 have no class.
		return null;
	}

	private void setObjects(ImageDomain zone) {
		this.currentZone = zone;
		currentObjIndex = -1;
		// The table redraw may reset its selection, so notifications are turned off while it
		// happens and the new domain starts with no current row.
		disableSelectNotification = true;
		fireTableDataChanged();
		disableSelectNotification = false;
	}

	public boolean isObjEditable(ImageObject obj) {
		// True only when the object equals one of the zone's direct children.
		for (ObjectContainer location : currentZone.getChildren()) {
			if (obj.equals(location)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	public ObjectContainer getCurrentObjectContainer() {
		if ((currentObjIndex == -1) || (currentZone == null)) {
			return null;
		}
		// Maps the current filtered row to the zone child that holds its object.
		ImageObject obj = filterObjects(getFilterObjects()).get(currentObjIndex);
		int index = currentZone.indexOfChild(obj);
		return currentZone.getChildren().get(index);
	}

	public Set<ObjectContainer> getCurrentlySelectedObjectContainers() {
		if ((currentObjIndex == -1) || (currentZone == null)) {
			return NO_OBJECT_CONTAINERS;
		}
		// Needs selectionModel to be set. Only rows from the minimum to the maximum selected index
		// that are actually selected are collected.
		int minObjIndex = selectionModel.getMinSelectionIndex();
		int maxObjIndex = selectionModel.getMaxSelectionIndex();

		if (minObjIndex == -1) {
			return NO_OBJECT_CONTAINERS;
		}
		// A set, so objects that resolve to the same child give one entry.
		Set<ObjectContainer> containers = new HashSet<>();

		ArrayList<ImageObject> objects = getFilterObjects();
		for (int i = minObjIndex; i <= maxObjIndex; i++) {
			if (selectionModel.isSelectedIndex(i)) {
				ImageObject obj = objects.get(i);
				if (obj != null) {
					int index = currentZone.indexOfChild(obj);
					if (index > -1) {
						containers.add(currentZone.getChildren().get(index));
					}
				}
			}
		}

		return containers;
	}

	public ImageObject getCurrentObj() {
		if (currentObjIndex == -1) {
			return null;
		}
		return getFilterObjects().get(currentObjIndex);
	}

	/**
	 * Puts obj into the current object's slot among the zone's children, then selects the same row
	 * again.
	 */
	public void replaceCurrentObj(ImageObject obj) {
		int indexOf = currentZone.getChildren().indexOf(getCurrentObj());
		currentZone.getChildren().remove(getCurrentObj());
		currentZone.getChildren().add(indexOf, obj);
		fireTableDataChanged();
		if (selectionModel != null) {
			selectionModel.setSelectionInterval(currentObjIndex, currentObjIndex);
		}
	}

	public void setSelection(final int index) {
		// Negative indexes and indexes past the filtered list are ignored, and currentObjIndex
		// does not change.
		if (index >= 0) {
			if (index >= getFilterObjects().size()) {
				return;
			}
			currentObjIndex = index;
			ProjectController.getInstance().setSelectedObjects(getFilterObjects().get(currentObjIndex));
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (disableSelectNotification) {
			return;
		}
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		// The lead index decides the current row. A lead past the filtered list, which can happen
		// after rows shrink, clears the whole selection.
		int fidx = lsm.getLeadSelectionIndex();
		if (fidx == -1) {
			return;
		}
		else if (fidx >= getFilterObjects().size()) {
			lsm.clearSelection();
			return;
		}
		// ProjectController is only told when the lead row changes, so repeated events for the
		// same lead send nothing.
		if (fidx != currentObjIndex) {
			currentObjIndex = fidx;
			ProjectController.getInstance().setSelectedObjects(
				calculateSelectedObjects(getFilterObjects(), e));
		}
	}

	// The lead (current) object is placed first in the returned array.
	private ImageObject[] calculateSelectedObjects(ArrayList<ImageObject> objects,
		ListSelectionEvent e) {
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		LinkedList<ImageObject> list = new LinkedList<>();
		// Every selected row between the model's min and max selection index is collected.
		for (int i = lsm.getMinSelectionIndex(); i <= lsm.getMaxSelectionIndex(); i++) {
			if (lsm.isSelectedIndex(i)) {
				ImageObject obj = objects.get(i);
				if (obj != null) {
					// For example, with rows 1, 2 and 4 selected and row 2 current, the result is
					// [obj2, obj1, obj4].
					if (currentObjIndex == i) {
						list.addFirst(obj);
					}
					else {
						list.addLast(obj);
					}
				}
			}
		}
		return list.toArray(new ImageObject[list.size()]);
	}

	private boolean isFilter() {
		return (filterString != null) && !filterString.isEmpty();
	}

	public boolean hasUp() {
		// Moving is off while a filter is active, because filtered row numbers do not match
		// positions in the zone.
		if ((currentObjIndex < 0) || (isFilter())) {
			return false;
		}
		ImageObject obj = currentZone.getAllObjects().get(currentObjIndex);
		int index = currentZone.indexOfChild(obj);
		return index > 0;
	}

	public boolean hasDown() {
		if ((currentObjIndex < 0) || (isFilter())) {
			return false;
		}
		ImageObject obj = currentZone.getAllObjects().get(currentObjIndex);
		int index = currentZone.indexOfChild(obj);
		// True unless the object's container is already the last child of the zone.
		return index < (currentZone.getChildren().size() - 1);
	}

	/**
	 * Moves the whole container that holds the current object one place earlier among the zone's
	 * children. The container's index must be above 0, which hasUp reports. currentObjIndex is
	 * then worked out again from the object's new position.
	 */
	public void up() {
		ImageObject selectedObj = currentZone.getAllObjects().get(currentObjIndex);
		int index = currentZone.indexOfChild(selectedObj);
		ObjectContainer location = currentZone.getChildren().get(index);
		List<ImageObject> objects = location.getObjects();
		int lastIndex = currentZone.indexOfObject(objects.get(objects.size() - 1));
		currentZone.getChildren().remove(index);
		currentZone.getChildren().add(index - 1, location);
		currentObjIndex = currentZone.indexOfObject(selectedObj);
		currentZone.setChanged(true);
		ProjectController.getInstance().zoneChanged(currentZone);
		// Rows are refreshed and the moved container's rows are selected with notifications off,
		// and then the original object is announced by itself as the selection.
		disableSelectNotification = true;
		fireTableRowsUpdated(currentZone.indexOfObject(objects.get(0)), lastIndex);
		int movedFirstIndex = currentZone.indexOfObject(location.getObjects().get(0));
		int movedLastIndex = currentZone.indexOfObject(objects.get(objects.size() - 1));
		selectionModel.setSelectionInterval(movedFirstIndex, movedLastIndex);
		disableSelectNotification = false;
		ProjectController.getInstance().setSelectedObjects(selectedObj);
	}

	/**
	 * Mirror of up. The container's index must be below the last child, which hasDown reports, and
	 * its first row is recorded before the move so the refreshed range covers the old and the new
	 * position.
	 */
	public void down() {
		ImageObject selectedObj = currentZone.getAllObjects().get(currentObjIndex);
		int index = currentZone.indexOfChild(selectedObj);
		ImageObject firstObj = currentZone.getChildren().get(index).getObjects().get(0);
		int firstIndex = currentZone.indexOfObject(firstObj);
		ObjectContainer location = currentZone.getChildren().remove(index);
		List<ImageObject> objects = location.getObjects();
		currentZone.getChildren().add(index + 1, location);
		currentObjIndex = currentZone.indexOfObject(selectedObj);
		currentZone.setChanged(true);
		disableSelectNotification = true;
		ProjectController.getInstance().zoneChanged(currentZone);
		fireTableRowsUpdated(firstIndex, currentZone.indexOfObject(objects.get(objects.size() - 1)));
		int movedFirstIndex = currentZone.indexOfObject(location.getObjects().get(0));
		int movedLastIndex = currentZone.indexOfObject(objects.get(objects.size() - 1));
		selectionModel.setSelectionInterval(movedFirstIndex, movedLastIndex);
		disableSelectNotification = false;
		ProjectController.getInstance().setSelectedObjects(selectedObj);
	}

	@Override
	public void projectChange(Project project, ProgressReporter progressReporter) {
		// A new project leaves no current row. The domain itself changes through
		// currentZoneChanged.
		currentObjIndex = -1;
	}

	@Override
	public void sceneChanged(Scene scene) {
	}

	@Override
	public void zoneChanged(ImageDomain zone) {
	}

	@Override
	public void currentZoneChanged(ImageDomain zone) {
		setObjects(zone);
	}

	@Override
	public void objectSelectionChanged(ImageObject[] selectedObject) {
		// A null or empty selection clears the current row. Other selections leave the index
		// unchanged.
		if ((selectedObject == null) || (selectedObject.length == 0)) {
			currentObjIndex = -1;
		}
	}

	public void setSelectionModel(ListSelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}

	/**
	 * Stepping through rows is only offered when the filter leaves more than one object.
	 */
	public boolean canSelect() {
		return (getFilterObjects().size() > 1);
	}

	public void next() {
		// Steps one row while the current row is not the last filtered row, otherwise wraps to row 0.
		if (currentObjIndex < getFilterObjects().size() - 1) {
			currentObjIndex += 1;
		}
		else {
			currentObjIndex = 0;
		}
		disableSelectNotification = true;
		selectionModel.setSelectionInterval(currentObjIndex, currentObjIndex);
		disableSelectNotification = false;

	}

	public void prev() {
		// Index 0 or -1 wraps to the last filtered row, for example 4 when there are 5 rows. The
		// selection moves with notifications off, so nothing is sent to ProjectController.
		if (currentObjIndex > 0) {
			currentObjIndex -= 1;
		}
		else {
			currentObjIndex = getFilterObjects().size() - 1;
		}
		disableSelectNotification = true;
		selectionModel.setSelectionInterval(currentObjIndex, currentObjIndex);
		disableSelectNotification = false;

	}

	@Override
	public void zoneSaveAll() {
	}

	/**
	 * A null or empty filter shows every object. The table is refreshed at once, but
	 * currentObjIndex is left as it is.
	 */
	public void updateFilter(String filterString) {
		this.filterString = filterString;
		this.fireTableDataChanged();
	}

	@Override
	public boolean closeProject(boolean save) {
		return true;
	}

	@Override
	public void testChanged(String diffString) {
	}

	public void clearSelection() {
		selectionModel.clearSelection();
	}
}
