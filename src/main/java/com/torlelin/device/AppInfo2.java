/*
 * Holds the metadata for one app binary and fills most of it from a Java properties file. Callers
 * set propertiesFile and then call loadProperties, which sets the platform, version, identifiers
 * and names. Every field is public, so any caller can also write them directly. getPackageName
 * chooses which stored identifier to return based on the platform, so the platform must be set
 * before that call gives a meaningful answer.
 */
package com.torlelin.device;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class AppInfo2 {

	public File binaryFile = null;

	public String mainActivity = null;
	public String productId = null;
	
	public String md5 = null;
	
	public boolean watchSupport = false;
	
	public File file = null;

	public String originalName = null;
	
	public File propertiesFile = null;
	public String packageName= null;
	public String bundleIdentifier = null;
	public String appName = null;	
	public int version = 1;
	/**
	 * Defaults to ANDROID; loadProperties always overwrites it once the properties file exists.
	 */
	public DeviceType platform = DeviceType.ANDROID;
	public String versionName = null;

	public final DeviceType getPlatform() {
		return platform;
	}


	public final String getVersionName() {
		return versionName;
	}


	public final File getFile() {
		return file;
	}




	public final String getOriginalName() {
		return originalName;
	}
	

   
	public final File getPropertiesFile() {
		return propertiesFile;
	}
	

	public final File getBinaryFile() {
		return binaryFile;
	}
	
	public final String getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(String mainActivity) {
		this.mainActivity = mainActivity;
	}

	public String getProductId() {
		return productId;
	}
	
	public void setProductId(String productId) {
		this.productId = productId;
	}


	public void setMd5(String md5) {
		this.md5 = md5;
	}


	/**
	 * For WP8 the app name serves as the identifier, for both iOS types the bundle identifier
	 * does, and every other platform uses packageName.
	 */
	public String getPackageName() {
		if (platform == DeviceType.WP8) return appName;
		if (platform == DeviceType.IOS || platform == DeviceType.IOS_APP) return bundleIdentifier;
		return packageName;
	}

	
	public final int getVersion() {
		return version;
	}
	
	public String getName(){
		return appName;
	}
	

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public final void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}

	public String getAppName() {
		return appName;
	}

	public final void setAppName(String appName) {
		this.appName = appName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	
	public void setVersion(int version) {
		this.version = version;
	}


	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	
    /**
     * Precondition: propertiesFile is non-null, otherwise exists() throws. If the file is missing
     * this returns false and leaves every field unchanged.
     */
    public final boolean loadProperties() throws IOException
    {
        if (!propertiesFile.exists())
            return false;
       
        // The reader is closed in the finally block even when load throws, and the exception still
        // propagates.
        FileReader reader = new FileReader(propertiesFile);
        Properties properties = new Properties();
        try {
            properties.load(reader);
        } finally {
            reader.close();
        }
        
        // The literal "ios" must match exactly in lower case, while BB and WP8 are matched against
        // the enum's toString. A missing or unrecognised type falls back to ANDROID, and IOS_APP
        // is never chosen here.
        if ("ios".equals(properties.getProperty("type")))
        {
        	platform = DeviceType.IOS;
        }
        else if ( DeviceType.BB.toString().equals(properties.getProperty("type")) )
        {
        	platform = DeviceType.BB;
        }
        else if ( DeviceType.WP8.toString().equals(properties.getProperty("type")) )
        {
        	platform = DeviceType.WP8;
        }
        else { // default = android
        	platform = DeviceType.ANDROID;
        }
       
		// An unparsable value such as "2a" is ignored, so the earlier version (1 by default)
		// stays.
		String version = properties.getProperty("version");
		if (version != null) {
			try {
				setVersion(Integer.parseInt(version));
			} catch (Exception e) { }
		}
		
		// versionName and productId change only when present, so values set earlier survive a file
		// that omits them.
		String versionName = properties.getProperty("versionName");
		if (versionName != null) {
			setVersionName(versionName);
		}
		
		String productId = properties.getProperty("productId");
		if (productId != null) {
			setProductId(productId);
		}
		
		String tmpPropName = properties.getProperty("isWatchSupport");		
		// Only "true" in any case enables watch support; "yes", "1" or a missing key give false.
		watchSupport = tmpPropName != null ? tmpPropName.equalsIgnoreCase("true") : false;
		
		// Unlike the keys above, these always overwrite their fields and become null when the key
		// is absent.
		setPackageName(properties.getProperty("packageName"));
		setMd5(properties.getProperty("md5"));
		setMainActivity(properties.getProperty("mainActivity"));
		
		this.appName = properties.getProperty("appName");
        this.originalName = properties.getProperty("file.name");
        this.bundleIdentifier = properties.getProperty("bundleIdentifier");
        
        return true;
    }
}
