/*
 * Keeps a newest-first list of test records for one report folder, capped at maxSize and saved to
 * reports.properties in that folder. Each record is stored under keys test.<position>.<field>, and
 * loading rebuilds the list from those keys. For the default reports folder, the constructor first
 * moves an older properties file from the app data folder if the folder has none yet. Reading and
 * writing the file lock on the class.
 */
package com.torlelin.image.agent.report;

import imagestudio.model.AppSettings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class TestRecordHistory implements Iterable<TestRecord> {

	private static final Logger log = Logger.getLogger(TestRecordHistory.class);
	private static final String sizeProperty = AppSettings.getInstance().getProperty("reports.q.size");
	/**
	 * If the reports.q.size setting is missing or not a number, the cap is 500.
	 */
	private static final int maxSize = NumberUtils.toInt(sizeProperty, 500);
	List<TestRecord> delegate = Collections.synchronizedList(new ArrayList<TestRecord>());
	
	private File dir;
	
	public TestRecordHistory(File reportDir) {
		dir = reportDir;
		try {
			File oldProperties;
			// Migration runs only for the default reports folder, only if the old file exists, and
			// only if the new one does not yet.
			if (dir.equals(ReportSession.getReportsDir()) && (oldProperties = new File(AppSettings.getDataDir(), "reports.properties")).exists() && !new File(dir, "reports.properties").exists()) {
				dir = oldProperties.getParentFile();
				// Records are loaded from the old location and saved into the new folder before
				// dir is restored.
				loadProperties();
				dir = reportDir;
				saveProperties();
				// delete the old properties file if it wasn't in the same dir
				if (!dir.equals(oldProperties.getParent())) {
					oldProperties.delete();
				}
			}
		} catch (Exception e) {
			log.error("Failed to load information from report properties file", e);
		} finally {
			// The list is cleared and reloaded from the final folder, so migrated records are not
			// counted twice.
			dir = reportDir;
			delegate.clear();
			loadProperties();
		}
	}
	
	private File getPropertiesFile() {
		File propertiesFile = new File(dir, "reports.properties");
		// A missing file is created empty, so a fresh folder loads with no records and saving has
		// a target.
		if (!propertiesFile.exists()) {
            try {
            	propertiesFile.getParentFile().mkdirs();
                propertiesFile.createNewFile();
            } catch (IOException e) {
           	 log.error(e);
            }
		}
		return propertiesFile;
	}
	
	boolean addRecord(TestRecord rec, boolean logAddition) {
		delegate.add(0, rec);
		if (logAddition) {
			log.debug("Test added: " + rec.name + " , " + rec.location);
		}
		// Only one record can be over the cap after a single prepend. With a cap of 500, the 501st
		// add removes index 500, the oldest.
		if (delegate.size() > maxSize) {
			delegate.remove(maxSize);
		}
		return true;
	}
	
	final void saveProperties() {
		synchronized (TestRecordHistory.class) {
			final Properties prop = new Properties();

			for (final TestRecord record : delegate) {
				// TestRecord does not override equals, so this is the record's own position in the
				// list, and that position becomes its key number.
				final int counter = delegate.indexOf(record);
				// Records lacking a name or location are not written, which leaves a gap in the
				// numbering.
				if (record.name != null && record.location != null) {
					prop.setProperty("test." + counter, record.name);
					prop.setProperty("test." + counter + ".location",
							record.location);
					// The text start is written only when there are no milliseconds. Otherwise
					// loading rebuilds it from startDate.
					if (record.startMillis == 0) {
						prop.setProperty("test." + counter + ".start",
								record.startText != null ? record.startText
										: "");
					}
					prop.setProperty("test." + counter + ".startDate", String.valueOf(record.startMillis));
					prop.setProperty("test." + counter + ".time",
							record.time != null ? record.time : "");
					prop.setProperty("test." + counter + ".status",
							String.valueOf(record.status));
				}
			}

			try (final FileWriter out = new FileWriter(getPropertiesFile())) {
				prop.store(out, null);
			} catch (final IOException e) {
				log.error(e);
			}
		}
	}
	
	private void loadProperties() {
		synchronized (TestRecordHistory.class) {
			final Properties prop = new Properties();

			final File propertiesFile = getPropertiesFile();
			if (!propertiesFile.isFile()) {
				return;
			}
			try (FileReader fr = new FileReader(propertiesFile)) {
				prop.load(fr);
			} catch (IOException e) {
				log.error(e);
			}

			final Map<Integer, TestRecord> recordsMap = new HashMap<>();
			for (Map.Entry<Object, Object> e : prop.entrySet()) {
				final String key = e.getKey().toString();
				// "test.3.location" splits into test, 3 and location. A plain "test.3" has no
				// field part and falls through to the name branch.
				final String[] split = key.split("\\.");
				// Keys with no dot are ignored, and a non-numeric second part is logged and
				// skipped.
				if (split.length < 2) {
					continue;
				}
				int counter = -1;
				try {
					counter = Integer.parseInt(split[1]);
				} catch (NumberFormatException ex) {
					log.error("Can't get test number from " + e.getKey(), ex);
					continue;
				}

				final String value = e.getValue().toString();

				TestRecord record = null;
				// The last segment picks the field. Any unrecognised suffix is stored as the name.
				if ("location".equals(split[split.length - 1])) {
					if (recordsMap.containsKey(counter)) {
						record = recordsMap.get(counter);
					} else {
						record = new TestRecord();
					}
					record.location = value;
				} else if ("status".equals(split[split.length - 1])) {
					if (recordsMap.containsKey(counter)) {
						record = recordsMap.get(counter);
					} else {
						record = new TestRecord();
					}
					try {
						record.status = Boolean.parseBoolean(value);
					} catch (Exception ex) {
						log.error(ex);
					}
				} else if ("start".equals(split[split.length - 1])) {
					if (recordsMap.containsKey(counter)) {
						record = recordsMap.get(counter);
					} else {
						record = new TestRecord();
					}
					// Entry order is unordered, so a non-zero startDate wins over start regardless of
					// which is read first.
					if (record.startMillis == 0)
						record.startText = value;
				} else if ("startDate".equals(split[split.length - 1])) {
					if (recordsMap.containsKey(counter)) {
						record = recordsMap.get(counter);
					} else {
						record = new TestRecord();
					}
					try {
						// A non-zero startDate replaces any start text with the formatted date.
						record.startMillis = Long.parseLong(value);
						if (record.startMillis != 0)
							record.startText = Dialogs.dateFormat.format(new Date(record.startMillis));
					} catch (NumberFormatException ex) {
						log.error("could not get the test startDate", ex);
					}
				} else if ("time".equals(split[split.length - 1])) {
					if (recordsMap.containsKey(counter)) {
						record = recordsMap.get(counter);
					} else {
						record = new TestRecord();
					}
					record.time = value;
				} else {
					if (recordsMap.containsKey(counter)) {
						record = recordsMap.get(counter);
					} else {
						record = new TestRecord();
					}
					record.name = value;
				}
				recordsMap.put(counter, record);
			}
			// addRecord prepends, so walking from the highest index down leaves index 0 first.
			// Indexes 0 through the highest saved index are visited.
			for (int counter = recordsMap.isEmpty() ? -1 : Collections.max(recordsMap.keySet()); counter >= 0; counter--) {
				if (recordsMap.containsKey(counter)) {
					addRecord(recordsMap.get(counter), false);
				}
			}
		}
	}

	@Override
	public Iterator<TestRecord> iterator() {
		return delegate.iterator();
	}
}
