/*
 * Maps report type keys to reporter classes and builds reporter instances from a comma-separated
 * list of keys. A lazily created single instance holds the map, which the static block fills at
 * class load. Unknown keys and failed instantiations are logged and skipped. An exception is
 * thrown only when no key resolves to a class.
 */
package com.torlelin.image.agent.report;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ReporterFactory {
	
	private static Logger log = Logger.getLogger(ReporterFactory.class);
	
	
	private static ReporterFactory instance;
	
	public static ReporterFactory getInstance() {
		if (instance == null) {
			instance = new ReporterFactory();
		}
	
		return instance;
	}
	
	static {
		getInstance().register("xml", Dialogs.class);
		getInstance().register("old_xml", HtmlReportGenerator.class);
		getInstance().register("html", Dialogs.class);
		getInstance().register("pdf", PdfReporter.class);
	} 
	
	private ReporterFactory() {
		
	}
	
	private ConcurrentHashMap<String, Class<? extends Reporter>> reporters = new ConcurrentHashMap<>();
	
	private void register(String type, Class<? extends Reporter> reporterClass) {
		reporters.put(type, reporterClass);
	}
	
	public final List<Reporter> createReporters(final String rawValue) {
		final List<Reporter> result = new LinkedList<>();
		final Set<Class<? extends Reporter>> repClasses = new HashSet<>();
		// The keys are trimmed, so "pdf, html" works. Classes go into a set, so "xml,html" yields
		// a single reporter, since both keys map to the same class.
		final String[] split = rawValue.split(",");
		for (String s : split) {
			try {
			Class<? extends Reporter> cls = reporters.get(s.trim());
			if (cls == null) {
				// The message shows the whole input string, not the key that failed.
				throw new RuntimeException("Failed to find: " + rawValue + " reporter");
			}
			if (!Reporter.class.isAssignableFrom(cls)) {
				throw new RuntimeException("Class " + cls.getClass().getName() + " is not a Reporter class");
			}
			repClasses.add(cls);
			} catch (Exception e) {
				log.error(e);
			}
		}
		
		if (repClasses.isEmpty()) {
			throw new RuntimeException("No suitable reporters available for the given string: " + rawValue);
		}
		
		for (final Class<? extends Reporter> cls : repClasses) {
			try {
			// Each class needs an accessible no-argument constructor. A failure here leaves that
			// reporter out, so the returned list can still be empty.
			result.add(cls.newInstance());
			} catch (Exception e) {
				log.error(e);
			}
		}
		
		return result;
		
	}

}
