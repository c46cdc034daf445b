/*
 * Pulls localized string resources out of an unpacked .xap directory into a target directory as
 * .properties files. extractLanguageFiles reads AppManifest.xaml to find the entry point part and
 * any satellite parts. Each part goes through runIldasm, which disassembles it into the target
 * directory, and then runResGen, which reads a .resources file from there and writes a .txt file.
 * tidyLanguageFiles then keeps only the text output, renamed to .properties in the target root.
 * Both tools are found under the ProgramFiles environment variable, with SDK 8.1 preferred over
 * 8.0, and their outcome is read from the shared WPConnectivityUtil singleton.
 */
package com.torlelin.device.instrumentation.xap;

import com.torlelin.logging.LoggerFactory;
import com.torlelin.image.agent.wp.connectivity.WPConnectivityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XapLanguageExtractor {
	/**
	 * If ProgramFiles is unset, string concatenation makes each path start with the text null.
	 */
	private static final String ildasm81Path = System.getenv("ProgramFiles") + "\\Microsoft SDKs\\Windows\\v8.1A\\bin\\NETFX 4.5.1 Tools\\ildasm.exe";
	private static final String resgen81Path = System.getenv("ProgramFiles") + "\\Microsoft SDKs\\Windows\\v8.1A\\bin\\NETFX 4.5.1 Tools\\resgen.exe";
	private static final String ildasm80Path = System.getenv("ProgramFiles") + "\\Microsoft SDKs\\Windows\\v8.0A\\bin\\NETFX 4.0 Tools\\ildasm.exe";
	private static final String resgen80Path = System.getenv("ProgramFiles") + "\\Microsoft SDKs\\Windows\\v8.0A\\bin\\NETFX 4.0 Tools\\resgen.exe";
	private static Logger _log = LoggerFactory.getLogger(XapLanguageExtractor.class);
	
	//verify that a part name taken from the manifest is a single argument inside the given directory
	private static void checkPartName(String baseDir, String name) throws Exception {
		if (name == null || name.isEmpty()) {
			throw new Exception("Invalid assembly part name in AppManifest.xaml");
		}
		// A space or double quote would split or break the single argument that callers build by
		// plain concatenation.
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isWhitespace(c) || c == '"') {
				throw new Exception("Invalid assembly part name in AppManifest.xaml: " + name);
			}
		}
		// Canonical forms resolve .. segments, so base C:\out with the name ..\x becomes C:\x and
		// fails the prefix test below.
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Path.startsWith compares whole name elements, so C:\out2 is not inside C:\out; a name
		// like . that resolves to the base itself is also rejected.
		if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
			throw new Exception("Invalid assembly part name in AppManifest.xaml: " + name);
		}
	}
	
	
	//disassemble .dll file for search resource files
	@SneakyThrows
	private static void runIldasm(String extractDir,String outPutDir,String dllFileName){
		// The name is appended to both directories below, so it is checked against each.
		checkPartName(extractDir, dllFileName);
		checkPartName(outPutDir, dllFileName);
		// StringUtils.split drops empty tokens, so fr-FR/App.resources.dll gives two names and a
		// subfolder, while App.dll gives the output App.dll.il directly under outPutDir.
		String[] names = StringUtils.split(dllFileName, '/');
		String options;
		if (names.length != 2) { //just file
			options = extractDir+ File.separator + dllFileName + " /NOBAR /OUT=" + outPutDir + File.separator + dllFileName + ".il";
		}else{
			File dir = new File(outPutDir + File.separator + names[0]);
			// mkdir returns false when the folder already exists or cannot be made, and either
			// case aborts the run.
			if (!dir.mkdir()) {
				throw new Exception("Cannot create temp directory");
			}
			options = extractDir+ File.separator + names[0]+ File.separator + names[1] + " /NOBAR /OUT=" + outPutDir + File.separator + names[0]+ File.separator + names[1] + ".il";
		}
		String ildasm = null;
		if (new File(ildasm81Path).exists()) {
			ildasm = ildasm81Path;
		}else{
			if (new File(ildasm80Path).exists()) {
				ildasm = ildasm80Path;
			}
			else{
				_log.error("ILDasm utility not installed on current computer, Please install Microsoft Windows SDK 8.1/8.0 or Microsoft Visual Studio Express 2013");
				throw new Exception("ILDasm utility not installed on current computer, Please install Microsoft Windows SDK 8.1/8.0 or Microsoft Visual Studio Express 2013");
			} 
		}
		WPConnectivityUtil.getInstance().runUtility(ildasm, options);
		// runUtility reports only through the singleton's lastResultCode, read right after the
		// call; only the codes 999 and 4 are treated as failure.
		if (WPConnectivityUtil.getInstance().lastResultCode == 999|| WPConnectivityUtil.getInstance().lastResultCode == 4) {
			_log.error("ILDasm utility failed with parameters: "+ ildasm + options);
			throw new Exception("ILDasm utility failed with parameters: "+ ildasm + options);
		}
	}
	
	//convert the compiled resources of an assembly to a text file with ResGen
	@SneakyThrows
	private static void runResGen(String extractDir,String resFileName){
		checkPartName(extractDir, resFileName);
		String options;
		String postfixResourcesFileName = ".Resources.AppResources.resources";
		String postfixTextFileName = ".Resources.AppResources.";
		
		// A .dll name must be folder/file. For fr-FR/App.resources.dll under T, the input is
		// T\fr-FR\App.Resources.AppResources.fr-FR.resources and the output is T\fr-FR\fr-FR.txt.
		if (resFileName.endsWith(".dll")) {
			String[] names = StringUtils.split(resFileName, '/');
			options = extractDir + File.separator;
			options += names[0] + File.separator;
			// The options on the right side are read before the assignment, so the folder prefix
			// appears once before each path.
			options += names[1].replace(".resources.dll", postfixTextFileName)+ names[0]+ ".resources "  + options +  names[0] + ".txt";
		} else {
			// For an entry point name such as App, the input is
			// App.Resources.AppResources.resources and the output is values.txt, both in the root
			// of extractDir.
			options = extractDir + File.separator + resFileName + postfixResourcesFileName + " ";
			options += extractDir+ File.separator + "values.txt";
		}
		String resgenUtilityPAth = null;
		if (new File(resgen81Path).exists()) {
			resgenUtilityPAth = resgen81Path;
		} else {
			if (new File(resgen80Path).exists()) {
				resgenUtilityPAth = resgen80Path;
			} else {
				_log.error("ResGen utility not installed on current computer, Please install Microsoft Windows SDK 8.1/8.0 or Microsoft Visual Studio Express 2013");
				throw new Exception("ResGen utility not installed on current computer, Please install Microsoft Windows SDK 8.1/8.0 or Microsoft Visual Studio Express 2013");
			}
		}

		WPConnectivityUtil.getInstance().runUtility(resgenUtilityPAth, options);
		if (WPConnectivityUtil.getInstance().lastResultCode == 999 || WPConnectivityUtil.getInstance().lastResultCode == 4) 
		{
			_log.error("GenRes utility failed with parameters: "+ resgenUtilityPAth + options);
			throw new Exception("GenRes utility failed with parameters: "+ resgenUtilityPAth + options);
		}
	}
	
	
	private static void tidyLanguageFiles(File dir){
		if (!dir.isDirectory()){
			_log.warn("Error to prepare directory");
		}
		
		// A null extension filter with recursion lists every file in every subfolder.
		Collection<File> filesList = FileUtils.listFiles(dir, null, true);
		for (File f : filesList){
			// Each .txt file is moved flat into dir, so fr-FR\fr-FR.txt becomes
			// dir\fr-FR.properties; any other file is deleted.
			if(!f.getName().endsWith(".txt")){
				f.delete();
			}else {
				f.renameTo(new File(dir.getAbsoluteFile().getAbsolutePath() + File.separator + f.getName().replace(".txt", ".properties")));
			}
		}
		
		// This pass removes the emptied subfolders and any file not ending in .properties; the
		// directory filter rejects dir itself.
		filesList = FileUtils.listFilesAndDirs(dir, new NonPropertiesFileFilter(), new ExcludeRootDirFilter(dir));
		for (File f : filesList){
			f.delete();
		}
	}
	
	/*
	 * Extract all language files of an unpacked .xap directory into the target directory
	 */
	@SneakyThrows
	public static void extractLanguageFiles(File fileLocation,File targetLocation) {
		// read appmanifest
		File manifest = new File(fileLocation.getPath() + File.separator + "AppManifest.xaml");
		if (!manifest.exists()) {
			_log.error("AppManifest.xaml not exist in xap file");
			// This throw sits outside the try block, so it is neither logged a second time nor
			// wrapped.
			throw new Exception("Failed to extract language files, .XAP not contains AppManifest.xaml");
		}
		try {
			Document doc = com.torlelin.imagestudio.model.FileUtils.parseXml(manifest.getAbsolutePath(), false);
			doc.getDocumentElement().normalize();
			// EntryPointAssembly is compared with each part's x:Name, and it is later passed to
			// runResGen as a bare name without .dll.
			String entryPointAssembly = doc.getDocumentElement().getAttribute("EntryPointAssembly");
			NodeList partsList = doc.getElementsByTagName("AssemblyPart");
			String mainPartName = null;
			ArrayList<String> partsWithExtraRes = new ArrayList<String>();
			for (int i = 0; i < partsList.getLength(); i++) {
				Node node = partsList.item(i);
				// Only the first part whose x:Name matches, ignoring case, sets mainPartName; if
				// none matches, it stays null and checkPartName rejects it.
				if (mainPartName == null) {
					if (node.getAttributes().getNamedItem("x:Name").getNodeValue().equalsIgnoreCase(entryPointAssembly)) {
						mainPartName = node.getAttributes().getNamedItem("Source").getNodeValue();
					}
				}
				// A part whose only attribute is Source, and whose Source contains the entry point
				// name (for example fr-FR/App.resources.dll for App), is treated as a satellite
				// resource assembly.
				if ((node.getAttributes().getLength() == 1)&& (node.getAttributes().getNamedItem("Source").getNodeValue().contains(entryPointAssembly))) {
					partsWithExtraRes.add(node.getAttributes().getNamedItem("Source").getNodeValue());
				}
			}
			// disassemble entry point assembly
			runIldasm(fileLocation.getAbsolutePath(), targetLocation.getAbsolutePath(), mainPartName);
			
			//extract entry point assembly resources with ResGen 
			runResGen(targetLocation.getAbsolutePath(), entryPointAssembly);
			
			//handle all parts in xap with extra resources
			for (String p : partsWithExtraRes) {
				// Each satellite part is disassembled into its own folder, then its .resources
				// file is converted there.
				runIldasm(fileLocation.getAbsolutePath(), targetLocation.getAbsolutePath(), p);
				runResGen(targetLocation.getAbsolutePath(), p);
			}
			//create resources file only and remove all unnecessary files
			XapLanguageExtractor.tidyLanguageFiles(targetLocation);
		} catch (Exception e) {
			_log.error("WP8 - extractLanguageFiles failed, " + e.getMessage());
			// Any failure in the block, including a missing manifest attribute, is logged and
			// rethrown with the original as its cause; @SneakyThrows lets this checked exception
			// escape without a throws clause.
			throw new Exception(e);
		}
	}
}
