/*
 * Wraps a web element, addressed by web_id, so the agent can read its properties and run
 * operations on it through MAutoLib, using one JavaScript context for the device's active web view
 * that is created on first use. Property reads go through a cache that getProperties refreshes in
 * three steps: a bulk fetch, then a fetch for each requested property still missing, then
 * description properties to fill any gaps. getDisplayName builds on that cache. execute sends a
 * call either to the inherited implementation or to MAutoLib.run, depending on a MethodType prefix
 * in the method name.
 */
package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.ArgMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.FunctionMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.ITestable;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.ObjectID;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.javascript.JavaScriptUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MWebProxy extends MObject {
	/**
	 * Element handle passed to every MAutoLib call and copied into the ObjectID built by
	 * generateObjectID.
	 */
	public final long web_id;
	/**
	 * Created once and then shared by every script and property call on this element.
	 */
	JavaScriptUtils context;
	private static final Logger log = Logger.getLogger(MWebProxy.class);

	public MWebProxy(Collection<Property> props, Collection<Property> pathProps, String class_name,
			ObjectID object_id, ObjectID.InitSource source, long web_id) {
		super(props, pathProps, class_name, object_id, source);
		// Creates the JavaScript context up front; getContext does not read web_id, so it can run
		// before web_id is assigned.
		getContext();
		this.web_id = web_id;
	}

	public JavaScriptUtils getContext() {
		if (context == null) {
			// Every later MAutoLib call reuses this context, so it stays bound to whichever web
			// view was active when it was first built.
			context = getDevice().createJavaScriptContext("", getDevice().getActiveWebView(20000L, 0L), 0);
		}
		return context;
	}

	@Override
	public String getDisplayName() {
		String logicalName = null;
		try {
			// Goes through the cached getProperties, so this call can trigger a full property
			// refresh; a failure is logged and treated like a missing name.
			logicalName = (String) getProperties(new String[] { "logicalName" }).get(0);
		} catch (Exception e) {
			log.error("Failed to get logicalName", e);
		}
		// A blank or whitespace-only logicalName, including the "" that getProperties returns for
		// unknown keys, falls back to the inherited display name.
		if (logicalName != null && !logicalName.trim().isEmpty()) {
			return logicalName;
		} else {
			return super.getDisplayName();
		}
	}

	@Override
	public String getElementType() {
		// Without a micclass the element is reported as the generic web element type.
		if (micclass == null) {
			return "MWebElement";
		}
		return micclass;
	}

	@Override
	public List<Object> getProperties(String[] path) {
		List<Object> result = new ArrayList<Object>(path.length);

		// refresh the cached properties when built from a description, stale or empty
		if (getObjectID().source == ObjectID.InitSource.FROM_DESCRIPTION
				|| System.currentTimeMillis() - cachedPropsTimeStamp > 300000 || cachedRuntimeProperties.isEmpty()) {
			try {
				// putAll merges rather than replaces, so entries the bulk fetch no longer returns
				// keep their values from earlier refreshes.
				cachedRuntimeProperties.putAll(MAutoLib.getAllProperties(web_id, getContext()));
			} catch (Exception e) {
				log.error("Error while getting all runtime properties: ", e);
			}
			for (String prop : path) {
				// Keys are normalized to lowercase with spaces turned into underscores, e.g.
				// "Inner Text" becomes "inner_text"; only requested properties missing after the
				// bulk fetch are fetched one by one.
				if (!cachedRuntimeProperties.containsKey(prop.toLowerCase().replace(" ", "_")))
					try {
						Object val = MAutoLib.getProperties(web_id, new String[]{prop}, getContext())[0];
						// Null and "" values are not cached, so such a property is requested again
						// on the next refresh.
						if(val!=null && !val.equals("")) {
							cachedRuntimeProperties.put(prop.toLowerCase().replace(" ", "_"), val);
						}
					} catch (Exception e) {
						log.error("Error while getting javaScript property: " + prop, e);
					}
			}
			// The timestamp is taken after the fetches, so the 300000 ms (five minute) staleness
			// window starts when loading finished.
			cachedPropsTimeStamp = System.currentTimeMillis();
			// Description values only fill gaps and never overwrite runtime values; they are
			// stored under the raw property name, without the normalization used above.
			for (Property p : getDescriptionProperties()) {
				if (!cachedRuntimeProperties.containsKey(p.getName()))
					cachedRuntimeProperties.put(p.getName(), p.getValue());
			}
		}

		// Results keep the order of path; a name with no cached value yields "".
		for (String s : path) {
			if (cachedRuntimeProperties.containsKey(s.toLowerCase().replace(" ", "_"))) {
				result.add(cachedRuntimeProperties.get(s.toLowerCase().replace(" ", "_")));
			} else {
				result.add("");
			}
		}
		return result;
	}

	@Override
	protected ObjectID generateObjectID() {
		// Keeps the device name and init source from the inherited ID, but adds the web id and
		// sets the ID type to MOBJECT.
		ObjectID mobj = super.generateObjectID();
		return ObjectID.getObjectIDBuilder().setDeviceName(mobj.device_name).setIdType(ObjectID.IdType.MOBJECT)
				.setInitSource(mobj.source).setWebId(web_id).build();

	}

	/**
	 * This override and the next two are marked hide, so EnvironmentBuilder leaves them out of the
	 * generated environment; each returns null.
	 */
	@FunctionMeta(hide = true, description = "")
	@Override
	public Map<String, Object> count(Controller controller) {

		return null;

	}

	@FunctionMeta(hide = true, description = "")
	@Override
	public Map<String, Object> APICall(Controller controller,
			@ArgMeta(name = "Script") String script) {

		return null;

	}

	@FunctionMeta(hide = true, description = "")
	@Override
	public Map<String, Object> scrollIntoView(Controller controller
			) {

		return null;

	}



	@FunctionMeta(description = "Run JavaScript on the underlying WEB element. Reffer the element in the script by ElementName (e by default).", returnType = VariantType.Variant)
	public Map<String, Object> runScript(Controller controller, @ArgMeta(name = "JavaScript") String script_str, @ArgMeta(name = "ElementName", defaultValue = "e", isMandatory = false) String element_name) {
		
		// retKey names the map key that holds the return value, here "res"; the script refers to
		// the element by element_name, which is "e" unless given.
		final Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", "true");
		result.put("retKey", "res");
		result.put("res", MAutoLib.runOnElement(web_id, script_str, element_name, getContext()));
		return result;
		
	}

	@Override
	public List<ITestable> getChildren() {
		return super.getChildren();
	}

	@Override
	public List<ITestable> getChildren(String treeType) {
		// Web elements report no children for any tree type.
		return Collections.emptyList();
	}

	@Override
	public ITestable getParent() {
		return super.getParent();
	}

	@Override
	public Map<String, Object> execute(String methodName, Object[] values, Controller commandController) {
		// Strips a case-insensitive "<MethodType name>_" prefix, and the first match wins; e.g.
		// "gui_Click" gives type GUI and methodName "Click".
		MethodType type = null;
		for (MethodType t : MethodType.values()) {
			String prefix = t.name() + "_";
			if (methodName.toLowerCase().startsWith(prefix.toLowerCase())) {
				methodName = methodName.substring(prefix.length());
				type = t;
				break;
			}
		}

		// A non-GUI prefix goes straight to MAutoLib; a GUI prefix or no prefix tries the
		// inherited execute first.
		if (type != MethodType.GUI && type != null)
			;
		else {
			try {
				return super.execute(methodName, values, commandController);
			} catch (Exception e) {
				// A GUI call passes the failure on; an unprefixed call swallows it and falls
				// through to the MAutoLib path below.
				if (type == MethodType.GUI) {
					throw e;
				}
			}
		}

		final Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", "true");
		result.put("retKey", "result");
		// retKey "result" names the map key holding the return value; the typed overload is used
		// only when a prefix was recognized.
		if (type != null) {
			result.put("result", MAutoLib.run(web_id, getContext(), methodName, type, values));
		} else {
			result.put("result", MAutoLib.run(web_id, getContext(), methodName, values));
		}

		return result;
	}
}
