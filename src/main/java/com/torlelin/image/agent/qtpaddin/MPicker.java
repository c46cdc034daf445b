/*
 * Drives a picker control on an iOS device: every operation first rejects devices that are not an
 * InjectorContext, then finds the picker node through getSearchElement, casts the device to
 * ExtendedDevice and calls one of its getWeb or setWeb methods on that node. Each result goes back
 * as a single-entry response map built by QtpAddinControllerHelper. pick turns its value argument
 * into a row index before setting it. The column count from getWebIndex limits pick's column
 * index.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.ExtendedDevice;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.InjectorContext;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.image.xpath.ElementLocator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MPicker extends MObject {

	public MPicker(Collection<Property> propsCol, Collection<Property> nativeProps, String className,
            ObjectID objectID, ObjectID.InitSource initSource) {
        super(propsCol, nativeProps, className, objectID, initSource);
    }
	
    private static Map<String,PropertyMeta> propertiesMeta;
	static{
		// asSubclass makes class initialization fail with ClassCastException unless MObject is an
		// AbstractTestableObject; the inherited metadata is copied into a new HashMap, so adding
		// value leaves the map returned by getPropsMeta unchanged.
		Class<?> osClass = MPicker.class.getSuperclass();
		propertiesMeta = new HashMap<String,PropertyMeta>(AbstractTestableObject.getPropsMeta(osClass.asSubclass(AbstractTestableObject.class)));
		propertiesMeta.put("value", new PropertyMeta("value",VariantType.String,false));
	}

	/**
	 * The picker's node in a dump of the device at most 0 ms old (waiting up to 10 s for one),
	 * found by the object's XPath and index.
	 */
	private ViewNode getSearchElement() {
		// Element 0 is the XPath string and element 1 the Integer occurrence index; both casts
		// below depend on that layout.
		Object[] xpathAndIndex = getXPathAndIndex();
		ViewNode[] found = ElementLocator.getInstance().findElements((String) xpathAndIndex[0],
				getDevice().captureScreenshot(0, 10000), false, false);
		int index = (Integer) xpathAndIndex[1];
		// An index at or past the number of matches, including zero matches, is reported as an
		// identification failure; e.g. index 1 with a single match throws here.
		if (index >= found.length) {
			throw new InternalException(null, "Element not found: " + xpathAndIndex[0], InternalException.ELEMENT_IDENTIFICATION);
		}
		return found[index];
	}
  
	@FunctionMeta(description="Pick a value or index in this picker. If the same value repeats, specify OrdinalIndexOfValue.\n"
	+ "The value parameter can also specify a zero-based index to pick, for instance '#2' will pick the 3'rd row.\n"
	+ "In case the picker has multiple columns (components), specify the ColumnIndex parameter.",
	returnType = VariantType.String)
	public Map<String,Object> pick( ControllerInterface ci, 
		@ArgMeta(name="ValueToPick",isMandatory = true) String value,
		@ArgMeta(name="ColumnIndex",isMandatory = false,defaultValue = "0") Integer componentIndex,
		@ArgMeta(name="OrdinalIndexOfValue", isMandatory = false,defaultValue = "0") Integer ordinalValueIndex)
	{
		// Only InjectorContext devices pass this check; the later casts to ExtendedDevice throw
		// ClassCastException if the device is not also that type.
		if(!(getDevice() instanceof InjectorContext)){
			throw new InternalException(null,"Pick is currently only supported for iOS UIPickers.",
					"INTERNAL_ERROR");
		}
		ViewNode searchElement = getSearchElement();
		int selectedIndex = -1;
	    // The getWebIndex count acts as the number of columns, so componentIndex must run from 0
	    // to count minus one; e.g. a count of 2 accepts 0 and 1 and rejects 2 or -1.
	    int maxNumbers = ((ExtendedDevice)getDevice()).getWebIndex(searchElement);
	    if(componentIndex < 0 || componentIndex >= maxNumbers){
			throw new InternalException(new ArrayIndexOutOfBoundsException(),
					"Component index: " + componentIndex +" is out of bound in picker: " + searchElement,
					"USER_INPUT_ERROR");
	    }
	    // Both the index lookup and the value lookup below resolve against this column's item
	    // array.
	    String[] list = ((ExtendedDevice)getDevice()).getWebItems(searchElement, componentIndex);
		// "#n" picks by index; a leading "##" stands for a literal '#' in the value
		if(value.startsWith("#") && !value.startsWith("##")){
			// The text after '#' must parse as an int, so '#' alone or '#x' throws
			// NumberFormatException; '#-1' parses but fails the range check.
			selectedIndex = Integer.parseInt(value.substring(1));
	    	if(selectedIndex < 0 || selectedIndex >= list.length){
	    		throw new InternalException(new ArrayIndexOutOfBoundsException(),
						"Index: " + selectedIndex +" is out of bound in picker: " + searchElement + " component: " + componentIndex,
						"USER_INPUT_ERROR");
	    	}
		}else{
			if(value.startsWith("##")){
				// One '#' is dropped, so '##5' is searched as the literal '#5'.
				value = value.substring(1);
			}
			boolean ok = false;
			// selectedIndex starts at -1 and is incremented before each test, so it always equals
			// the current item's position; each earlier match decrements ordinalValueIndex. For
			// items A,B,A with value A and ordinal 1, position 0 lowers the ordinal to 0 and
			// position 2 is chosen.
			for (String item : list) {
				selectedIndex++;
				// Null items never match.
				if(item != null && item.equals(value)){
					if(ordinalValueIndex == 0){
						ok = true;
						break;
					}else{
						ordinalValueIndex--;
					}
				}
			}
			// ok stays false when the column is empty, the value is absent, or it occurs fewer
			// times than ordinalValueIndex requires.
			if(!ok){
				throw new InternalException(null,
						"Value: " + value +" not found in picker: " + searchElement + " component: "
						+ componentIndex,
						"USER_INPUT_ERROR");
			}
		}
		((ExtendedDevice)getDevice()).setWebValue(searchElement, componentIndex, selectedIndex);
		// The response carries the column's text as read back by getWebTextAt after the index is
		// set, not the requested value.
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked",
				((ExtendedDevice)getDevice()).getWebTextAt(searchElement, componentIndex));
	}
	
	@FunctionMeta(description="Pick a date in the date picker.\n" + 
			"Should only be used with elements of UIDatePicker class.\n"
			+ "The date should have the format: dd.mm.yyyy",
			returnType = VariantType.String)
	public Map<String,Object> pickDate(ControllerInterface ci,
		@ArgMeta(name="Date",isMandatory = true) String date){
		if(!(getDevice() instanceof InjectorContext)){
			throw new InternalException(null,"PickDate is only supported for iOS UIDatePickers.",
					"INTERNAL_ERROR");
		}
		// The date string goes unchanged to getWebAttribute, and whatever that returns becomes the
		// picked entry; no format check happens here.
		ViewNode searchElement = getSearchElement();
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked", 
				((ExtendedDevice)getDevice()).getWebAttribute(searchElement, date));		
	}

	@FunctionMeta(description="Pick a time in the date picker.\n" + 
			"Should only be used with elements of UIDatePicker class.\n"
			+ "The time should have the format: hh.mm",
			returnType = VariantType.String)
	public Map<String,Object> pickTime(ControllerInterface ci,
		@ArgMeta(name="Time",isMandatory = true) String time){
		if(!(getDevice() instanceof InjectorContext)){
			throw new InternalException(null,"PickTime is only supported for iOS UIDatePickers.",
					"INTERNAL_ERROR");
		}
		// The time string goes unchanged to getWebProperty, and its result is returned as picked.
		ViewNode searchElement = getSearchElement();
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked", 
				((ExtendedDevice)getDevice()).getWebProperty(searchElement, time));		
	}
	
	@FunctionMeta(description="Pick a datetime in the date picker.\n" + 
			"Should only be used with elements of UIDatePicker class.\n"
			+ "The datetime should have the format: dd.mm.yyyy hh.mm",
			returnType = VariantType.String)
	public Map<String,Object> pickDateTime(ControllerInterface ci,
		@ArgMeta(name="DateTime",isMandatory = true) String dateTime){
		if(!(getDevice() instanceof InjectorContext)){
			throw new InternalException(null,"PickDate is only supported for iOS UIDatePickers.",
					"INTERNAL_ERROR");
		}
		// The datetime string goes unchanged to getWebValue, and its result is returned as picked.
		ViewNode searchElement = getSearchElement();
		return QtpAddinControllerHelper.buildSimpleResponseMap("picked", 
				((ExtendedDevice)getDevice()).getWebValue(searchElement, dateTime));		
	}
	
	@FunctionMeta(description="Get the number of columns (components) in this picker.", 
			returnType = VariantType.Integer)
	public Map<String,Object> GetColumnCount(ControllerInterface ci){
		if(!(getDevice() instanceof InjectorContext)){
			throw new InternalException(null,"GetColumnCount is currently only supported for iOS UIPickers.",
					"INTERNAL_ERROR");
		}
		ViewNode searchElement = getSearchElement();
		// This is the same getWebIndex call that pick uses to limit its column index.
		int ccount = ((ExtendedDevice)getDevice()).getWebIndex(searchElement);
		return QtpAddinControllerHelper.buildSimpleResponseMap("count", ccount);
	}	

	@FunctionMeta(description="Get the number of rows in this picker."
			+ "In case the picker has multiple columns (components), specify the ColumnIndex parameter.", 
			returnType = VariantType.Integer)
	public Map<String,Object> GetRowCount(ControllerInterface ci,
		@ArgMeta(name="ColumnIndex",isMandatory = false,defaultValue="0") Integer componentIndex){
		if(!(getDevice() instanceof InjectorContext)){
			throw new InternalException(null,"GetRowCount is currently only supported for iOS UIPickers.",
					"INTERNAL_ERROR");
		}
		ViewNode searchElement = getSearchElement();
		// The row count is the length of the column's item array from getWebItems.
		int lcount = ((ExtendedDevice)getDevice()).getWebItems(searchElement,componentIndex).length;
		return QtpAddinControllerHelper.buildSimpleResponseMap("count", lcount);
	}	
	
	@FunctionMeta(description="Get a list of values in this picker. Returns a list seperated by ';'." +
			"In case the picker has multiple columns (components), specify the ColumnIndex parameter.", 
			returnType = VariantType.String)
	public Map<String,Object> GetAllValues(ControllerInterface ci,
			@ArgMeta(name="ColumnIndex",isMandatory = false,defaultValue="0") Integer componentIndex){
		if(!(getDevice() instanceof InjectorContext)){
			throw new InternalException(null,"GetAllValues is currently only supported for iOS UIPickers.",
					"INTERNAL_ERROR");
		}
		ViewNode searchElement = getSearchElement();
		String[] items = ((ExtendedDevice)getDevice()).getWebItems(searchElement,componentIndex);
		String ret = "";
		// Items are joined with ';' and no trailing separator: a, b, c gives a;b;c, an empty
		// column gives an empty string, and a null item appears as the text null.
		for (int i = 0; i < items.length; i++) {
			ret += i == 0 ? "" : ";";
			ret += items[i];
		}
		return QtpAddinControllerHelper.buildSimpleResponseMap("values", ret);
	}
	
	@FunctionMeta(description="Get the selected values in this picker."
			+ "In case the picker has multiple columns (components), specify the ColumnIndex parameter.", 
			returnType = VariantType.String)
	public Map<String,Object> GetSelectedValue(ControllerInterface ci,
		@ArgMeta(name="ColumnIndex",isMandatory = false,defaultValue="0") Integer componentIndex){
		if(!(getDevice() instanceof InjectorContext)){
			throw new InternalException(null,"GetSelectedValue is currently only supported for iOS UIPickers.",
					"INTERNAL_ERROR");
		}
		ViewNode searchElement = getSearchElement();
		// getWebTextAt is the same read that pick uses for its response.
		return QtpAddinControllerHelper.buildSimpleResponseMap("value",
				((ExtendedDevice)getDevice()).getWebTextAt(searchElement, componentIndex));
	}

	
	@FunctionMeta(description="Get the selected zero-based index in this picker.In case the picker has multiple columns (components), specify the ColumnIndex parameter.", 
			returnType = VariantType.Integer)
	public Map<String,Object> GetSelectedIndex(ControllerInterface ci,
		@ArgMeta(name="ColumnIndex",isMandatory = false,defaultValue="0") Integer componentIndex){
		if(!(getDevice() instanceof InjectorContext)){
			throw new InternalException(null,"GetSelectedIndex is currently only supported for iOS UIPickers.",
					"INTERNAL_ERROR");
		}
		ViewNode searchElement = getSearchElement();
		// The selected position comes from getWebCount and is returned under the key index.
		return QtpAddinControllerHelper.buildSimpleResponseMap("index",
				((ExtendedDevice)getDevice()).getWebCount(searchElement, componentIndex));
	}
}
