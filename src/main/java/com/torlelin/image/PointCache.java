/*
 * Remembers, for each image entry name, the points where that entry was found, and stores them in
 * a properties file named cache.tmp. Opening a project reloads the cache from its directory, and
 * onSave writes every non-empty list back, overwriting the file. getInstance lazily creates the
 * single shared instance.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.Project;
import imagestudio.model.ProjectListener;
import imagestudio.model.ProjectModel;

import com.torlelin.utils.Callback;

import java.awt.Point;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public final class PointCache
		implements ProjectListener
{
	private static PointCache instance = null;
	private File cacheDirectory = AppSettings.getDataDirectory();

	private PointCache()
	{
	}

	public static PointCache getInstance()
	{
		if (instance == null) {
			instance = new PointCache();
		}
		return instance;
	}

	public final void loadCache(File cacheDirectory)
	{
		// The in-memory cache is replaced before reading, so a missing file leaves it empty.
		// Pieces without exactly one comma are skipped. A non-numeric coordinate throws and is
		// reported, and keys loaded before it are kept. For example, "3,4;10,20;" gives (3,4) and
		// (10,20).
		this.cacheDirectory = cacheDirectory;
		this.cache = new HashMap();
		try {
			File cacheFile = new File(this.cacheDirectory, "cache.tmp");
			if (!cacheFile.exists()) {
				return;
			}
			FileReader fileReader = new FileReader(cacheFile);
			Properties props = new Properties();
			try {
				props.load(fileReader);
			}
			finally {
				fileReader.close();
			}
			for (Object key : props.keySet()) {
				String values = props.getProperty(key.toString());
				if (values != null) {
					String[] tmpVals = values.split(";");
					ArrayList points = new ArrayList();
					for (String tmpVal : tmpVals) {
						String[] pointBuffer = tmpVal.split(",");
						if (pointBuffer.length == 2) {
							Point point = new Point(Integer.parseInt(pointBuffer[0]), Integer.parseInt(pointBuffer[1]));
							points.add(point);
						}
					}
					this.cache.put(key.toString(), points);
				}
			}
		}
		catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}
	}

	/**
	 * Keys are entry names. Each list keeps insertion order and holds no duplicate points.
	 */
	HashMap<String, List<Point>> cache = new HashMap();

	/**
	 * This and the other empty listener methods ignore their events; only projectOpened and onSave
	 * act.
	 */
	public final void nameChanged(String key) {}

	/**
	 * The points where the entry was found before, relative to the searched region; null if none.
	 */
	public final synchronized Point[] getPoint(ImageEntry entry)
	{
		List<Point> points = this.cache.get(entry.getName());
		return points == null ? null : points.toArray(new Point[0]);
	}

	public final synchronized void add(ImageEntry entry, Point point)
	{
		// The list is created on first use. A point already present is not added again.
		List<Point> points = this.cache.get(entry.getName());
		if (points == null) {
			points = new ArrayList<Point>();
			this.cache.put(entry.getName(), points);
		}
		if (!points.contains(point)) {
			points.add(point);
		}
	}

	public final void projectOpened(Project projectSettings, Callback closeCallback)
	{
		// A null project leaves the current cache and directory unchanged.
		if (projectSettings == null) {
			return;
		}
		loadCache(projectSettings.getProjectDir());
	}

	public final void domainRemoved(ImageDomain imageDomain) {}

	public final void domainAdded(ImageDomain imageDomain) {}

	public final void projectModelChanged(ProjectModel projectModel) {}

	public final synchronized boolean onSave(boolean needSave)
	{
		// Each list is written as "x,y;" pairs, so (3,4),(10,20) becomes "3,4;10,20;". needSave is
		// ignored, and true is returned even when writing fails and the error is reported.
		Properties props = new Properties();
		for (String key : this.cache.keySet()) {
			List<Point> points = (List) this.cache.get(key);
			if ((points != null) && (!points.isEmpty())) {
				StringBuffer pointsStr = new StringBuffer();

				for (Point point : points) {
					pointsStr.append(point.x);
					pointsStr.append(",");
					pointsStr.append(point.y);
					pointsStr.append(";");
				}
				props.setProperty(key, pointsStr.toString());
			}
		}
		try {
			if (!this.cacheDirectory.exists()) {
				this.cacheDirectory.mkdirs();
			}
			FileWriter out = new FileWriter(new File(this.cacheDirectory, "cache.tmp"), false);
			try {
				props.store(out, null);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			ErrorReporter.getInstance().report(e);
		}
		return true;
	}

	public final void objectsChanged(ImageObject[] objs) {}
}
