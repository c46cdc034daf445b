/*
 * Holds the version and revision parsed from adb's version output so RemoteDebugManager can
 * compare local and remote adb; null or blank input is rejected with IllegalArgumentException.
 */
package com.torlelin.device.remotedebug;

class AdbVersion
  {
	final RemoteDebugManager owner;

	private String version;
	private String revision;

	public AdbVersion(RemoteDebugManager owner, String param)
	  {
		this.owner = owner;
		version = "";
		revision = "";

		if ((param == null) || (param.trim().isEmpty() == true))
		  {
			throw new IllegalArgumentException("parameter=" + param);
		  }

		// picks the words following "version" and "revision" in the adb version output
		param = param.trim();
		// Splitting on single whitespace characters means a later keyword overwrites an earlier
		// one, and a double space after a keyword yields an empty value; e.g. tool Version 1.0
		// revision r2 gives version 1.0 and revision r2.
		String[] arr = param.split("\\s");
		for (int i = 0; i < arr.length; i++)
		  {
			if ("version".equalsIgnoreCase(arr[i]) ==  true)
			  {
				if ((i + 1) < arr.length)
				  {
					version = arr[i + 1].trim();
				  }
			  }

			if ("revision".equalsIgnoreCase(arr[i]) == true)
			  {
				if ((i + 1) < arr.length)
				  {
					revision = arr[i + 1].trim();
				  }
			  }
		  }
	  }

	@Override
	public String toString()
	  {
		return String.format("version=%s revision=%s", version, revision);
	  }

	@Override
	public boolean equals(Object o)
	  {
		if (o instanceof AdbVersion == false)
		  {
			return false;
		  }

		AdbVersion adbVersion = (AdbVersion) o;
		// Version compares ignoring case, revision exactly.
		return ((version.equalsIgnoreCase(adbVersion.version) == true) &&
				  (revision.equals(adbVersion.revision) == true));
	  }
  }
