package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The root of the object repository hierarchy (the parent of every device and container); exposes
 * the add-in's utility functions.
 */
public class MDriver extends AbstractTestableObject {
	private static Map<String, PropertyMeta> propertiesMeta = new HashMap<String, PropertyMeta>();

	private static final MDriver instance = new MDriver();

	private volatile boolean webAutoScroll = false;
	private final List<Appender> tempLogAppenders = new ArrayList<Appender>();

	private MDriver() {
		super("Driver", getDriverProperties(), null);
	}

	public static MDriver getInstance() {
		return instance;
	}

	/**
	 * The driver is one of its kind: it has no description properties.
	 */
	public static Collection<Property> getDriverProperties() {
		return new HashSet<Property>();
	}

	@Override
	protected ObjectID generateObjectID() {
		return ObjectID.getObjectIDBuilder().setIdType(ObjectID.IdType.MDRIVER).setIdName(getDisplayName()).build();
	}

	@Override
	public ITestable getParent() {
		return null;
	}

	@Override
	public tagRECT getRectangle() {
		return null;
	}

	public boolean isWebAutoScroll() {
		return webAutoScroll;
	}

	@FunctionMeta(description = "Scroll web elements into view before acting on them", returnType = VariantType.Void)
	public Map<String, Object> setWebAutoScroll(Controller controller, @ArgMeta(name = "Enable", isMandatory = true) Boolean enable) {
		webAutoScroll = enable != null && enable;
		return QtpAddinController.buildSimpleResponseMap("status", "true");
	}

	@FunctionMeta(description = "Write the agent log of this run to a file as well", returnType = VariantType.Void)
	public Map<String, Object> startLogging(Controller controller, @ArgMeta(name = "FilePath", isMandatory = true) String filePath) {
		try {
			Appender appender = new FileAppender(new PatternLayout("%d %-5p [%t] %c{1} - %m%n"), filePath, true);
			Logger.getRootLogger().addAppender(appender);
			synchronized (tempLogAppenders) {
				tempLogAppenders.add(appender);
			}
			return QtpAddinController.buildSimpleResponseMap("status", "true");
		} catch (IOException e) {
			return QtpAddinController.buildErrorMessageMap(e);
		}
	}

	/**
	 * Removes and closes the log appenders added during the run.
	 */
	public void removeTempLogAppenders() {
		synchronized (tempLogAppenders) {
			for (Appender appender : tempLogAppenders) {
				Logger.getRootLogger().removeAppender(appender);
				appender.close();
			}
			tempLogAppenders.clear();
		}
	}
}
