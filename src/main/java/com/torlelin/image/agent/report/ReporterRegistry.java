package com.torlelin.image.agent.report;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The report types that a reporter request may name, each mapped to the class that writes it.
 * "xml" and "html" are the same report (it writes both index.html and report.xml); "dummy" keeps
 * nothing.
 */
public class ReporterRegistry {

	private static final Logger log = Logger.getLogger(ReporterRegistry.class);

	private static final ReporterRegistry instance = new ReporterRegistry();

	private final Map<String, Class<? extends ReportSink>> reporterTypes = new ConcurrentHashMap<>();

	private ReporterRegistry() {
		register("xml", HtmlReport.class);
		register("html", HtmlReport.class);
		register("json", JsonReport.class);
		register("dummy", NullReport.class);
	}

	public static ReporterRegistry getInstance() {
		return instance;
	}

	private void register(String type, Class<? extends ReportSink> reporterClass) {
		reporterTypes.put(type, reporterClass);
	}

	public Map<String, Class<? extends ReportSink>> getReporterTypes() {
		return Collections.unmodifiableMap(reporterTypes);
	}

	/**
	 * Splits the request on commas and makes one report of each class named, in the order named.
	 * Unknown names are logged and skipped; it throws only when none is known.
	 */
	public List<ReportSink> createReporters(String rawValue) {
		Set<Class<? extends ReportSink>> classes = new LinkedHashSet<>();
		if (rawValue != null) {
			for (String type : rawValue.split(",")) {
				Class<? extends ReportSink> cls = reporterTypes.get(type.trim().toLowerCase());
				if (cls == null) {
					log.error("Failed to find: " + type + " reporter");
				} else {
					classes.add(cls);
				}
			}
		}
		if (classes.isEmpty()) {
			throw new RuntimeException("No suitable reporters available for the given string: " + rawValue);
		}
		List<ReportSink> result = new LinkedList<>();
		for (Class<? extends ReportSink> cls : classes) {
			try {
				result.add(cls.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				log.error("Failed to create reporter " + cls.getName(), e);
			}
		}
		return result;
	}
}
