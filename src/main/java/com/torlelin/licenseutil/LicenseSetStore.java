/*
 * Keeps a set of license strings in two places as semicolon-separated text: a file named system.1
 * in the product directory and a DATA value under a per-program registry key. mergeLicenses loads
 * both, adds an optional new entry, writes the union back to any side that lacked entries, and
 * returns the union. Registry access runs the Windows reg command.
 */
package com.torlelin.licenseutil;

import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class LicenseSetStore
{
	private static Logger _log = Logger.getLogger(LicenseSetStore.class);
	private static LicenseSetStore instance = new LicenseSetStore();
	
	public static LicenseSetStore getInstance() {
		return instance;
	}
	
	private File systemFile;
	
	private LicenseSetStore() {
		systemFile = new File(TempFileManager.getInstance().getProductDir(), "system.1");
	}
	
	public Set<String> loadFromFile()
	{
		try
		{
			return parseSet(FileUtils.read(new FileInputStream(systemFile)));
		}
		catch (Throwable e)
		{
			return new HashSet<String>();
		}
	}
	
	public Set<String> parseSet(String text)
	{
		try
		{
			// E.g. " a; b;;c; " gives {a, b, c}: pieces are trimmed, blanks dropped and duplicates
			// collapsed; null text throws inside the try and yields an empty set.
			String[] splits = text.split(";");
			Set<String> ret = new HashSet<String>();
			for (String split : splits)
			{
				if (split.trim().isEmpty())
					continue;
				ret.add(split.trim());
			}
			return ret;
		}
		catch (Throwable e)
		{
			return new HashSet<String>();
		}
	}
	
	public Set<String> loadFromRegistry()
	{
		try
		{
			return parseSet(readRegistryValue("DATA"));
		}
		catch (Throwable e)
		{
			return new HashSet<String>();
		}
	}
	
	public Set<String> mergeLicenses(String addedLicense)
	{
		Set<String> fileLicenses = loadFromFile();
		Set<String> regLicenses = loadFromRegistry();
		Set<String> ret = new HashSet<String>();
		StringBuffer newText = new StringBuffer();
		boolean shouldSaveReg = false;
		boolean shouldSaveFile = false;
		
		// A new license forces both stores to be rewritten, even if it was already in them.
		if (addedLicense != null)
		{
			fileLicenses.add(addedLicense);
			shouldSaveFile = true;
			shouldSaveReg = true;
		}
				
		for (String val : fileLicenses)
		{
			newText.append(val);
			newText.append(";");
			ret.add(val);
			if (!regLicenses.contains(val))
				shouldSaveReg = true;
		}
		
		// Only registry entries missing from the file are appended, so newText lists each value
		// once.
		for (String val : regLicenses)
		{
			if (!fileLicenses.contains(val))
			{
				newText.append(val);
				newText.append(";");
				ret.add(val);
				shouldSaveFile = true;
			}
		}
		
		// Update the registry and file if need be 
		if (shouldSaveReg)
		{
			try
			{
				// Write failures are swallowed; the returned union does not depend on either write
				// succeeding.
				writeRegistryValue("DATA", newText.toString());
			}
			catch (Throwable e) {}
		}
		
		if (shouldSaveFile)
		{
			try
			{
				try (FileWriter writer = new FileWriter(systemFile))
				{
					writer.write(newText.toString());
					writer.flush();
				}
			}
			catch (Exception e) {}
		}
		return ret;
	}
	
	public static void writeRegistryValue(String name, String value)
	{
		try
		{
			// The process is started but not waited for, so the value may not be stored yet when
			// this returns; /f overwrites an existing value without prompting.
			Runtime.getRuntime().exec(
					new String[] { "reg", "add",
							"HKLM\\Software\\ExampleVendor\\" + 
							ImageStudioConfiguration.getProgramName() + "\\V1" , "/f",
							"/v", name, "/t", "REG_SZ", "/d", value });
		}
		catch (IOException e)
		{
			_log.error("Got an exception.", e);
		}
	}
	
	public static String readRegistryValue(String name)
	{
		try
		{
			Process p = Runtime.getRuntime().exec(
					new String[] { "reg", "query", 
							"HKLM\\Software\\ExampleVendor\\" + 
							ImageStudioConfiguration.getProgramName() + "\\V1", "/v", 
								name });
			StreamCollector seCol = new StreamCollector(p.getInputStream());
			seCol.start();
			p.waitFor();
			seCol.join();
			// A successful query prints the key path, then name, type and data, exactly four
			// whitespace-separated tokens, and the data token is returned; data containing spaces
			// or a missing value gives another count and thus null.
			String[] lines = seCol.getResult().trim().split("\\s+");
			if (lines.length != 4)
				return null;
			else
				return lines[3];
		}
		catch (Exception e)
		{
			_log.error("Got an exception.", e);
			return null;
		}
	}
	

}
