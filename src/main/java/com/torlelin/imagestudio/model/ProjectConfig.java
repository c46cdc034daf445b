/*
 * Declares the project settings that Project implements: version and directories, named properties
 * kept through storeProperty and saveProject, typed options keyed by ProjectProperty, tool paths,
 * mobile mode and the last test and zone.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.LanguageProperties;

import java.io.File;
import java.util.Properties;

public interface ProjectConfig {
	
	public int getVersion();

	public File getProjectDir();

	public String getLastTest();

	public LanguageProperties getLanguageProperties();

	public String getProperty(String name);

	public String getApplicationName();

	public String getAdbPath();

	public boolean getBooleanOption(ProjectProperty setting);

	public int getIntegerOption(ProjectProperty setting);

	public String getLastZone();

	public void storeProperty(String name, String value);
	
	/**
	 * In Project this returns a copy, so changes to it are not saved; storeProperty is the way to
	 * persist a value.
	 */
	public Properties getProperties();

	public void saveProject();

	public void setLastZone(String lastZone);

	public String getRelativePath(File file);

	public String getStringOption(ProjectProperty setting);

	public boolean hasApplicationName();

	public void setApplicationName(String applicationName);

	public boolean isMobileMode();

	public void setLastTest(String lastTest);

	public void setMobile(boolean mobile);

	public String getDescription();

	public void setDescription(String description);

	public String getSdkPath();
}
