/*
 * Base for device monitors that keeps a bounded in-memory history of samples. Subclasses read and
 * record values and pass each sample to addData, which stamps the source name, appends the sample,
 * drops the oldest entry once past maxRows and remembers the sample as the last one. maxRows is
 * read from settings once per monitor.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;
import imagestudio.model.AppSettings;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class Monitor {
	private static Logger log = Logger.getLogger(MonitorManager.class.getName());

	protected AbstractDevice device;
	private MonitorData lastData = null;
	protected String sourceId = null;
	private ArrayList<MonitorData> dataList = new ArrayList<MonitorData>();

	private MonitorSource source = null;
	private Integer maxRows = 1000;

	public Monitor(AbstractDevice device, String sourceId, MonitorSource source) {
		this.device = device;
		this.sourceId = sourceId;
		this.source = source;

		try {
			// A missing setting is written back as 1000, and zero, negative or unparsable values
			// fall back to 1000.
			String maxRowsStr = AppSettings.getInstance().getProperty("MonitorsDataFile.maxRows");
			if (maxRowsStr == null) {
				this.maxRows = 1000;
				AppSettings.getInstance().setProperty("MonitorsDataFile.maxRows", this.maxRows.toString());
			} else {
				this.maxRows = Integer.parseInt(maxRowsStr);
				if (this.maxRows.intValue() <= 0) {
					log.warn("cannot define MonitorsDataFile.maxRows < 0");
					this.maxRows = 1000;
				}
			}
		} catch (Exception e) {
			log.warn("cannot read MonitorsDataFile.maxRows property", e);
			this.maxRows = 1000;
		}

		log.info("MonitorsDataFile.maxRows : " + this.maxRows);
	}

	public final void addData(MonitorData data) {
		if (source != null) {
			data.sourceName = source.getSourceName();
		}

		this.dataList.add(data);
		// With maxRows 1000, adding the 1001st sample drops the oldest, which keeps the count at
		// 1000.
		if (this.dataList.size() > this.maxRows.intValue()) {
			this.dataList.remove(0);
		}
		this.lastData = data;

		log.info("Log data was added to " + toString());
	}

	public abstract String getName();

	public abstract String getTitle();

	public abstract Object readValue();

	public abstract void recordSample(Object value, long time, long startTime);

	public abstract String group();

	public final MonitorData getLastData() {
		return this.lastData;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final ArrayList<MonitorData> getDataList() {
		return this.dataList;
	}

	public String toString() {
		// The Java literal is a single backslash, e.g. monitor: cpu\ for an empty source id.
		return "monitor: " + getName() + "\\" + this.sourceId;
	}
}
