/*
 * Models an application on a device as a testable object described by up to three properties:
 * name, path and a cloud flag. forNameAndPath builds those properties from raw strings, and the
 * constructor reads the cloud flag once into a final field. getAppNameORPath chooses which string
 * identifies the app. Launch and install pass that string to the Controller, while uninstall,
 * close and clearData pass the package name taken from the name property. GetApplicationData finds
 * the matching entry in AppRepository and returns its fields as a JSON string.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.google.gson.Gson;

import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class MApplication extends AbstractTestableObject {
	/**
	 * Declares the description properties this class knows, with their variant types.
	 */
	private static Map<String,PropertyMeta> propertiesMeta;
	
	private final boolean cloudApp;
	
	static {
		propertiesMeta = new HashMap<String,PropertyMeta>();
		propertiesMeta.put("name", new PropertyMeta("name",  VariantType.String, true));
		propertiesMeta.put("path", new PropertyMeta("path",  VariantType.String, true));
		propertiesMeta.put("cloud", new PropertyMeta("cloud", VariantType.Boolean, true));
	}

	public MApplication(String name, Collection<Property> descriptionProperties) {
		super(name, descriptionProperties, null);
		
		// Boolean.TRUE.equals yields false when the cloud property is absent, null or not a
		// Boolean, so cloudApp defaults to false.
		if (Boolean.TRUE.equals(getDescriptionPropertyValue("cloud"))) {
			cloudApp = true;
		} else {
			cloudApp = false;
		}
	}
	
	@Override
	protected ObjectID generateObjectID() {
		// The ID name comes from the name property alone (preferName true), and the device name
		// from the path property alone (preferName false), so either part can be null.
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MAPPLICATION).setIdName(getAppNameORPath(getDescriptionProperties(), true)).setDeviceName(getAppNameORPath(getDescriptionProperties(), false)).build();
	}
	
	public static MApplication forNameAndPath(String appName, String path) {
		Set<Property> props = new HashSet<Property>();
		
		if (appName != null) {
			// a "cloud:" prefix marks a cloud application and is stripped from the name
			if (appName.startsWith("cloud:")) {
				props.add(new Property("cloud", true, MApplication.class));
				// Six is the length of "cloud:", so "cloud:MyApp" is stored as name "MyApp" with
				// cloud true; a null name adds no cloud property at all.
				appName = appName.substring(6);
			} else {
				props.add(new Property("cloud", false, MApplication.class));
			}
			props.add(new Property("name", appName, MApplication.class));
		}
		
		if (path != null) {
			props.add(new Property("path", path, MApplication.class));
		}
		
		// The object's own name is the stripped app name if one is given, otherwise the path.
		return new MApplication(getAppNameORPath(props), props);
	}
	
	public String getAppNameORPath() {
		return getAppNameORPath(descriptionPropMap.values());
	}
	
	public static String getAppNameORPath(Collection<Property> props) {
		return getAppNameORPath(props, null);
	}
	
	/**
	 * With preferName null, the first non-empty name is returned at once and wins over a path seen
	 * earlier; otherwise the last non-empty path is returned. true gives only a name or null, and
	 * false gives only a path. Example: name "com.a" plus path "/x.apk" gives "com.a" for null and
	 * "/x.apk" for false.
	 */
	public static String getAppNameORPath(Collection<Property> props, Boolean preferName) {
		String result = null;
		
		for (Property prop : props) {
			if (prop.getName().equals("name") && (prop.getValue() instanceof String) && !((String)prop.getValue()).isEmpty()) {
				if (preferName == null || preferName) {
					return (String)prop.getValue();
				}
			}
			
			if (prop.getName().equals("path") && (prop.getValue() instanceof String) && !((String)prop.getValue()).isEmpty()) {
				if (preferName == null || !preferName) {
					result = (String)prop.getValue();
				}
			}
		}
		
		return result;
	}
	
	public String getPackageName() {
		String name = null;
		if (getDescriptionProperty("name").getValue() != null && !getDescriptionProperty("name").getValue().toString().isEmpty()) {
			name = getDescriptionProperty("name").getValue().toString();
			// Drops an activity suffix, so "com.app/.Main" becomes "com.app".
			if (name.contains("/.")) name = name.substring(0, name.indexOf("/."));
		}
		if (name == null) throw new InternalException(null, "Cannot get package name. Application name is not specified.", InternalException.USER_INPUT_ERROR);
		else return name;
	}
	
	private AppData getApplicationObject() {
		String name = (String) getDescriptionPropertyValue("name");
		DeviceType type = getDescriptionProperty("name").getDeviceType();
		String message;
		// Names containing ':' cannot be matched against repository entries and are rejected here.
		if (name == null || name.contains(":")) throw new InternalException(null, "Can't get Application Object for this type of MApplication.", InternalException.USER_INPUT_ERROR);
		Collection<AppData> apps = (List<AppData>) (List) AppRepository.getInstance().getApplications();
		for (AppData app : apps) {
			DeviceType appType = app.getDeviceType();
			// iOS apps in the repository are treated as IOS_APP so they compare equal to the
			// device type stored on the name property.
			if (appType == DeviceType.IOS) appType = DeviceType.IOS_APP;
			// A null or UNKNOWN type on the property matches apps of any device type.
			if (type != null && type != DeviceType.UNKNOWN && type != appType) continue;
			// The first app that matches is returned, by display name, by name, or by package-name
			// prefix when the cloud flags agree.
			if (name.equals(app.getDisplayName()) || name.equals(app.getName()) || (name.startsWith(app.getPackageName()) && cloudApp == app.cloudApp)) return app;
		}
		message = "Can't get Application data for: OS: %s, name: %s, cloud: %s. Application not found in Application Manager.";
		throw new InternalException(null, String.format(message, type, name, cloudApp), InternalException.USER_INPUT_ERROR);
	}
	
	@FunctionMeta(returnType = VariantType.String, description = "Get an application data map, containing the application version, package / bundle name etc.")
	public Map<String,Object> GetApplicationData(Controller controller) {
		AppData app = getApplicationObject();
		Map<String,Object> appData = new HashMap<String, Object>();
		appData.put("version_name", app.getVersionName());
		// Concatenating with "" turns values into strings, so a null becomes the text "null".
		appData.put("version_number", app.getVersion() + "");
		appData.put("bundle_identifier", app.getBundleIdentifier());
		String mainActivity = app.getMainActivity();
		if (mainActivity != null) {
			// ".Main" is reported as "Main".
			if (mainActivity.startsWith(".")) mainActivity = mainActivity.substring(1);
		}
		appData.put("main_activity", mainActivity);
		appData.put("package_name", app.getPackageName());
		appData.put("instrumentation_file", app.getInstrumentationFile() + "");
		appData.put("product_id", app.getProductId());
		appData.put("name", app.getName() + "");
		appData.put("user_comment", null);
		appData.put("file", app.getFile() + "");
		appData.put("device_type", app.getDeviceType() + "");
		// The whole map is serialized to one JSON string and wrapped under the key "appdata".
		return QtpAddinController.buildSimpleResponseMap("appdata", new Gson().toJson(appData));
	}
	
	@FunctionMeta(returnType = VariantType.Void, description = "Launch the application or the URL on the focused device")
	public Map<String,Object> launch(Controller controller , 
			@ArgMeta(name = "Instrumented", isMandatory=false, defaultValue="true") Boolean instrument,
			@ArgMeta(name = "StopIfRunning", isMandatory=false, defaultValue="false") Boolean stopIfRunning){
		// Uses the name when present and falls back to the path.
		return controller.launch(getAppNameORPath(), instrument, stopIfRunning);
	}
	
	@FunctionMeta(returnType = VariantType.Void, description = "Install the application by package name or from the path on the focused device")
	public Map<String,Object> install(Controller controller,
			@ArgMeta(name = "Sign", isMandatory=false, defaultValue="true") Boolean sign,
			@ArgMeta(name = "Upgrade", isMandatory=false, defaultValue="false") Boolean upgrade){
		return controller.install(getAppNameORPath(), sign, upgrade);
	}
	
	public Map<String,Object> importAndInstall(Controller controller) {
		// Always installs from the path property with signing on and upgrade off.
		return controller.install((String) getDescriptionProperty("path").getValue(), true, false);
	}
	
	@FunctionMeta(returnType = VariantType.Void, description = "Uninstall the application by package name from the focused device")
	public Map<String,Object> uninstall(Controller controller){
		// getPackageName throws InternalException if no name is set, so this call never reaches
		// the controller for a path-only app.
		return controller.uninstall(getPackageName());
	}
	
	@FunctionMeta(returnType = VariantType.Void, description = "Close the application on the focused device")
	public Map<String,Object> close(Controller controller){
		String packageName = getPackageName();
		return controller.applicationClose(packageName);
	}
	
	@FunctionMeta(returnType = VariantType.Void, description = "Clear the application data from the focused device")
	public Map<String,Object> clearData(Controller controller){
		return controller.applicationClearData(getPackageName());
	}

	@Override
	public ITestable getParent() {
		// An application has no parent object.
		return null;
	}

	@Override
	public tagRECT getRectangle() {
		return null;
	}
	
	/**
	 * Returns the text after the last dot, e.g. "com.app.MainActivity" gives "MainActivity"; names
	 * without a dot come back unchanged. Pattern.quote is needed because split takes a regex, in
	 * which an unescaped "." would match any character.
	 */
	public static String getActivityFromName(String name){
		if(!name.contains(".")) return name; 
		String[] toParse = name.split(Pattern.quote("."));
		return  toParse[toParse.length-1];
		
	}
	
}
