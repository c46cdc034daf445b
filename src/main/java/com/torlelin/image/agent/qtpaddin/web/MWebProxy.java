/*
 * Represents one element inside a device web view. The element is reached through a JavaScript
 * context plus the numeric web_id. getContext resolves the context once, from a fresh screen dump
 * and the parent MWebView's locator, and every MAutoLib call reuses it. getProperties fills the
 * inherited runtime property cache from JavaScript and then answers from that cache. execute
 * strips an optional GUI_ or FORCE_ prefix, optionally auto-scrolls, and either runs the inherited
 * method or sends the call to MAutoLib.
 */
package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.ITestable;
import com.torlelin.image.agent.qtpaddin.MDriver;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MWebView;
import com.torlelin.image.agent.qtpaddin.ObjectID;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type;
import com.torlelin.javascript.JavaScriptUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MWebProxy extends MObject {

	/**
	 * Element identifier passed to every MAutoLib call; updateID replaces it without resetting the
	 * cached context.
	 */
	public long web_id;

	/**
	 * Resolved lazily by getContext; once set it is never reset here, so later calls reuse the
	 * same context.
	 */
	JavaScriptUtils context;

	private static final Logger log = Logger.getLogger(MWebProxy.class);

	public MWebProxy(
			final Collection<Property> description_props,
			final Collection<Property> runtime_props,
			final String name, 
			final ObjectID object_id,
			final ObjectID.InitSource source,
			final long web_id) {
		super(description_props, runtime_props, name, object_id, source);
		// getContext runs before web_id is assigned, which works because it reads only the device
		// and the parent, not web_id.
		this.getContext();
		this.web_id=web_id;
	}

	public JavaScriptUtils getContext() {
		if (context==null) {
			String jsonViewHierarchy=null;
			ITestable parent=getParent();
			// Default locator of a null string and index 0, used when the parent is not an
			// MWebView; slot 0 must be a String and slot 1 an Integer for the casts below.
			Object[] locator={null,0};
			// A new dump is taken on each resolution, bounded by the helper's overdue time and
			// timeout.
			ViewNode screenshot=getDevice().captureScreenshot(
					QtpAddinControllerHelper.getInstance().getDumpOverdueTime(),
					QtpAddinControllerHelper.getInstance().getDumpTimeout()
					);
			if (parent instanceof MWebView) {
				MWebView webView=(MWebView)parent;
				locator=webView.getLocator();
			}
			context=getDevice().findElement((String)locator[0], screenshot, (int)locator[1]);
		}
		return context;
	}

	@Override
	public String getDisplayName() {
		String display_name=null;
		try {
			// Any exception, including a failed cast of a non-String value, is logged and leaves
			// display_name null.
			display_name=(String)getProperties(new String[]{"logicalName"}).get(0);
		} catch (final Exception ex) {
			log.error("Failed to get logicalName",ex);
		}
		// A null, empty or whitespace-only logicalName falls back to the inherited display name.
		if (display_name!=null && !display_name.trim().isEmpty()) return display_name;
		else return super.getDisplayName();  
	}

	@Override
	public String getElementType(){
		return micclass==null?"MWebElement":micclass;
	};

	@Override
	public List<Object> getProperties(final String[] ppNames) {
		final List<Object> values=new ArrayList<Object>(ppNames.length);
		// The cache is reloaded when the object was built from a description, when the entry has
		// passed PROPERTIES_EXPIRE_TIME, or when the cache is empty; otherwise only cached values
		// are returned.
		if (
				getObjectID().source == ObjectID.InitSource.FROM_DESCRIPTION ||
				System.currentTimeMillis()-cachedPropsTimeStamp > PROPERTIES_EXPIRE_TIME || 
				cachedRuntimeProperties.isEmpty()
				) {
			//Get all props from Java Script
			try {
				// putAll merges the new values into the cache, so keys missing from a newer result
				// keep their older values.
				cachedRuntimeProperties.putAll(MAutoLib.getAllProperties(web_id, getContext()));
			} catch (final Exception ex) {
				log.error("Error while getting all runtime properties: ",ex);
			}

			//Try to get props that are not in all props
			for (final String ppName : ppNames) {
				// Cache keys are normalised to lower case with spaces as underscores, e.g. "Inner
				// Text" becomes "inner_text".
				if (!cachedRuntimeProperties.containsKey(ppName.toLowerCase().replace(" ", "_"))) {
					try {
						final Object result=MAutoLib.getProperties(web_id, new String[]{ppName}, getContext())[0];
						// Null or empty results are not cached, so that name keeps coming back as
						// "" and is fetched again on the next reload.
						if (result==null || result.equals("")) continue;
						cachedRuntimeProperties.put(ppName.toLowerCase().replace(" ", "_"), result);
					} catch (final Exception ex) {
						log.error("Error while getting javaScript property: "+ppName,ex);
					}
				}
			}

			// The timestamp is updated even when the JavaScript calls above failed.
			cachedPropsTimeStamp=System.currentTimeMillis();

			//Add props that were loaded from descripton && not loaded on running
			for (final Property p : getDescriptionProperties()) {
				// Description properties are keyed by their raw name, not the normalised one, and
				// only fill keys still missing after the runtime fetch.
				if (!cachedRuntimeProperties.containsKey(p.getName()))
					cachedRuntimeProperties.put(p.getName(), p.getValue());
			}
		}

		// The result has one entry per requested name, in request order, with "" for anything not
		// found.
		for (final String name : ppNames) {
			if (cachedRuntimeProperties.containsKey(name.toLowerCase().replace(" ", "_"))) values.add(cachedRuntimeProperties.get(name.toLowerCase().replace(" ", "_")));
			else {
				values.add("");
			}
		}
		return values;
	}

	@Override
	public ObjectID generateObjectID() {
		// Keeps the default ID's device name and source but forces the MOBJECT type and attaches
		// web_id.
		final ObjectID default_id=super.generateObjectID();
		return  ObjectID.getObjectIDBuilder().
				setDeviceName(default_id.device_name).
				setIdType(ObjectID.IdType.MOBJECT).
				setInitSource(default_id.source).
				setWebId(web_id).
				build();
	}


	@Override
	@AbstractTestableObject.FunctionMeta(description = "", override = true)
	public Map<String, Object> count(final Controller controller){
		return null;
	}



	@Override
	@AbstractTestableObject.FunctionMeta(description = "", override = true)
	public Map<String, Object> APICall(final Controller controller,
			@AbstractTestableObject.ArgMeta(name="Script") String script) {
		return null;
	}

	@Override
	@AbstractTestableObject.FunctionMeta(description = "Make this element visible on it's container", override = true,hide = false)
	public Map<String, Object> scrollIntoView(final Controller controller) {
		return null;

	}


	@AbstractTestableObject.FunctionMeta(description = "Run JavaScript on the underlying WEB element. Reffer the element in the script by ElementName (e by default).",
			returnType = Type.VariantType.Variant
			)
	public Map<String, Object> runScript(final ControllerInterface controller,
			@AbstractTestableObject.ArgMeta(name="JavaScript") final String script,
			@AbstractTestableObject.ArgMeta(name="ElementName", isMandatory = false, defaultValue = "e") final String name
			) {

		final Map<String, Object> res=new HashMap<String, Object>();
		res.put("status","true");
		res.put("retKey","res");
		// The script result is stored under "res", the key named by retKey.
		res.put("res", MAutoLib.runOnElement(web_id, script,name,getContext()));
		return res;
	}	

	@Override
	public List<ITestable> getChildren(final String name) {
		// Lookup of children by name always returns an empty list for a web element.
		return Collections.emptyList();
	}

	@Override
	public List<ITestable> getChildren() {

		return super.getChildren();
	}

	@Override
	public ITestable getParent() {
		return super.getParent();
	}

	public void updateID(final long web_id) {
		this.web_id=web_id;
	}

	private void scrollIfNeeded() {
		if (MDriver.getInstance().isWebAutoScroll()) {
			try {
				// Any failure of the scroll call is logged as a warning and does not stop the
				// action that follows.
				MAutoLib.run(web_id, getContext(), "undefined");
			} catch (final Exception ex) {
				log.warn("Failed to autoScroll");
			}
		}
	}

	public enum MethodType {GUI, FORCE};

	@Override
	public Map<String, Object> execute(String methodName, final Object[] args, final Controller controller) {
		// Prefixes match without regard to case, e.g. "gui_Click" gives type GUI and methodName
		// "Click"; the first matching enum value wins.
		MethodType type=null;
		for (final MethodType mt : MethodType.values()) {
			final String prefix=mt.name()+"_";
			if (methodName.toLowerCase().startsWith(prefix.toLowerCase())) {
				methodName=methodName.substring(prefix.length());
				type=mt;
				break;
			}
		}


		// GUI calls have no fallback, so any exception from the inherited execute propagates.
		if (type==MethodType.GUI) {
			scrollIfNeeded();
			return super.execute(methodName, args, controller);
		}



		if (type==null) {
			scrollIfNeeded();
			try {
				return super.execute(methodName, args, controller);
			} catch (final InternalException ex) {

				// Only an InvalidParameterException or NoSuchMethodException cause lets the call
				// fall through to MAutoLib; every other cause is rethrown.
				if (!(ex.getCause() instanceof InvalidParameterException) &&
						!(ex.getCause() instanceof NoSuchMethodException)
						) {
					throw ex;
				}
				//OK. Run it on MAutoLib
			}
		}

		final Map<String, Object> res=new HashMap<String, Object>();
		res.put("status","true");
		res.put("retKey","result");
		// FORCE calls reach this point directly, skipping both auto-scroll and the inherited
		// execute, and pass their type to MAutoLib; unprefixed fallbacks use the overload without
		// a type.
		if (type!=null) {
			res.put("result", MAutoLib.run(web_id, getContext(), methodName, type, args));	
		} else {
			res.put("result", MAutoLib.run(web_id, getContext(), methodName, args));
		}
		return res;
	}

}
