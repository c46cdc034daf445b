/*
 * Instruments an Android APK for testing: it reads the app's package and launch activity, re-signs
 * the app, and builds a companion APK from the adb tag file whose manifest carries the app's
 * package name, then writes a properties file describing both. process drives the flow and, unless
 * the app is a watch app, calls buildApk, which fills signedApk and prefixedApk from the fields
 * process has just set, so process must run first. main offers a command-line bundle build with a
 * supplied keystore, and a -fix mode that patches, signs and aligns one APK through ApkPatcher.
 * convertValuesToProperties separately turns strings.xml resources into per-language properties
 * files.
 */
package com.torlelin.device.instrumentation.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.file.FileAlreadyExistsException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.torlelin.config.AppConfig;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.utils.Callback;

public class AndroidInstrumentation {

	private static Logger 			  	     log = Logger.getLogger(AndroidInstrumentation.class);
    /**
     * Format number written into every output file name and into the properties file as "version";
     * e.g. 2 gives names ending in ".2.apk".
     */
    private static int                       version = 2;
    
    public String                            packageName = null;
    private File                             apkFile = null;
    public String                            mainActivity = null;
    public File                              signedApk = null;
    public File                              prefixedApk = null;
    /**
     * Written to the properties file only when non-null; process resets it to null before each
     * build.
     */
    private String                           applicationVersion = null;
    private boolean                          watchSupport = false;
    
    // Bundle properties
    private String                           storePass = null;
    private String                           keyPass = null;
    private String                           alias = null;
    private String                           keystorePath = null;
    private String                           bundleName = null;
    /**
     * Set only by the bundle constructor; it makes process work in a temporary directory that is
     * zipped into bundleName and deleted, and, unless internalKeystore is also set, makes buildApk
     * sign with the supplied keystore.
     */
    private boolean                          bundleMode = false;
    /**
     * True when main was given __INTERNAL__ as the keystore; buildApk then signs as in a normal
     * build, with the debug or configured keystore, overwriting the credentials passed in.
     */
    private boolean                          internalKeystore = false;

    /**
     * Fails fast with IOException when the path does not exist, so later steps can rely on apkFile
     * being present.
     */
    public AndroidInstrumentation(String application) throws IOException {
       apkFile = new File(application);
       if (apkFile.exists() == false) {
          throw new IOException("File not found: " + application);
       }
    }
    
    /**
     * Bundle-mode constructor used by main; the credentials stored here are used for signing only
     * while internalKeystore stays false.
     */
    private AndroidInstrumentation(String application, String keystorePath, String storePass, 
                                   String keyPass, String alias, String bundleName, String jarsigner) throws IOException {
       this(application);
       this.keystorePath = keystorePath;
       this.storePass = storePass;
       this.keyPass = keyPass;
       this.alias = alias;
       this.bundleName = bundleName;
       this.bundleMode = true;
    }

    public static void main(String[] args) {
    	final String usage = "instrument.exe <applicationApk> <keystore> <storepass> <keypass> <alias> <bundleFile> <jarsigner>"
    	   		 + "\n"
    	   		 + "applicationApk - the target application apk file path\n"
    	   		 + "keystore       - the keystore file used to sign the apk\n"
    	   		 + "storepass      - the password for the keystore\n"
    	   		 + "keypass        - the password for the used key\n"
    	   		 + "alias          - the alias used in keystore\n"
    	   		 + "bundleFile     - the bundle file (please send this file to the QA)\n"
    	   		 + "jarsigner      - JDK jarsigner file\n"
    	   		 + "Or\n"
    	   		 + "instrument.exe -fix <applicationApk> <outApk> [-c]\n";
    	if (args == null || args.length == 0) {
    		 System.err.println("Error in processing input.\n" + usage);
    		 System.exit(1);
    	 }
    	 // Installs an empty default config so the AppConfig.getInstance().getProperty lookups in
    	 // buildApk have an instance to call.
    	 if (AppConfig.getInstance() == null) {
    		 AppConfig.setInstance(new DefaultInstrumentationConfig());
    	 }
    	 if ("-fix".equals(args[0])) {
    		 boolean changePackage = false;
    		 // Accepts exactly three arguments, or four when the last is -c; e.g. "-fix in.apk
    		 // out.apk -c" sets changePackage, while "-fix in.apk out.apk x" falls through to the
    		 // length check and exits.
    		 if (args.length == 4 && "-c".equalsIgnoreCase(args[3])) {
    			 changePackage = true;
    		 } else if (args.length != 3){
    			 System.err.println("Error in processing input.\n" + usage);
        		 System.exit(1);
    		 }
    		 try {
    			 File inputFile = new File(args[1]);
    			 if (!inputFile.exists()) {
    				 System.err.println("File not found: " + args[1]);
    				 System.exit(1);
    			 }
    			 File outputFile = new File(args[2]);
    			 File tmpFile = ApkPatcher.patchManifest(inputFile, true, true, true, changePackage);
    			 File tmpKeystore = new File(ApkBuildTools.getApkDir(), "local.keystore");
    			 String storepass = "android";
    		  	 String keypass = "android";
    		  	 String alias = "androiddebugkey";
    		  	 ApkBuildTools.signApk(tmpFile.getAbsolutePath(), tmpKeystore, storepass, keypass, alias);
    		  	 log.info("state 8");
    		  	 ApkBuildTools.zipAlign(tmpFile.getAbsolutePath(), outputFile.getAbsolutePath());
    		 } catch (Exception e) {
    			 e.printStackTrace();
    			 System.exit(1);
    		 }
    	 } 
    	 else {
    		 if (args.length != 7) {
	    		 System.err.println("Error in processing input.\n" + usage);
	    		 System.exit(1);
	    	 }
	    	 String bundleFile = args[5];
	    	 File apkFile = new File(args[0]);
	    	 if (!apkFile.exists()) {
	    		 System.err.println("Error: file not found: " + args[0]);
	    		 System.exit(1);
	    	 }
	    	 File keystoreFile = new File(args[1]);
	    	 boolean internalKeystore = false; 
	    	 // The literal __INTERNAL__ selects the shared local.keystore in the APK directory,
	    	 // creating a debug keystore there on first use instead of requiring a file from the
	    	 // user.
	    	 if ("__INTERNAL__".equals(args[1])) {
	    	   internalKeystore = true;
	    	   keystoreFile = new File(ApkBuildTools.getApkDir(), "local.keystore");
	    	   if (!keystoreFile.exists()) {
	    	      ApkBuildTools.createDebugKeystore(keystoreFile);
	    	   }
	    	 } else if (!keystoreFile.exists()) {
	    		 System.err.println("Error: file not found: " + args[1]);
	    		 System.exit(1);
	    	 }
	    	 // Keeps the real stdout for the progress dots and the final message, then swaps
	    	 // System.out for a throwaway buffer so anything printed there during the build is
	    	 // hidden; status text goes to stderr instead.
	    	 PrintStream out = System.out;
	         System.setOut(new PrintStream(new ByteArrayOutputStream()));
	    	 
	    	 String storepass = args[2];
	    	 String keypass = args[3];
	    	 String alias = args[4];
	    	 String jarsigner = args[6];
	    	 System.err.println("Verify keystore/storepass/keypass/alias ...");
	    	 try {
	    		File jarsignerPath = new File(jarsigner).getParentFile();
	    		// Called after the Verify message and before any build work, so an exception it
	    		// throws ends the run through the catch below before instrumenting starts.
	    		ApkBuildTools.createCertRequest(keystoreFile, storepass, keypass, alias);
	    		AndroidInstrumentation test = new AndroidInstrumentation(apkFile.getAbsolutePath(),
	    		   keystoreFile.getAbsolutePath(), storepass, keypass, alias, bundleFile, jarsigner);
	    		test.internalKeystore = internalKeystore;
	    		Callback listener = new DotProgressListener(out);
	    		// process also returns true when the listener aborts, but DotProgressListener
	    		// never aborts, so here true means the run completed.
	    		if (test.process(listener, false, null)) {
	    		   out.println("Success!");
	    		}
	    	 }
	    	 catch (Exception e) {
		        e.printStackTrace();
		        System.exit(1);
		     }
	      	 System.exit(0);
    	}
   }
    

    /**
     * Converts all string values found under the res folder to properties files
     * @param decompiledDir
     * @param outputDir
     */
    public static void convertValuesToProperties(File decompiledDir, File outputDir) 
    {
    	File resFolder = new File(decompiledDir, "res");
    	if (resFolder.exists()) {
    		File[] files = resFolder.listFiles();
        	for (File f: files) {
        		// Any entry whose name contains values is taken; the language key is the text
        		// after the last hyphen, so values-fr gives fr.properties and values-zh-rCN gives
        		// rCN.properties, while the plain values folder gives values.properties.
        		if (f.getName().contains("values")) {
        			String language = null;
        			if (f.getName().contains("values-")) {
        				language = f.getName().substring(f.getName().lastIndexOf('-') + 1, f.getName().length());
        			} else if (f.getName().equals("values")) {
        				language = "values";
        			}
        			Properties properties = new Properties();
        			// Directories are searched recursively; a plain file is handed straight to the
        			// parser, which ignores it unless its name ends in strings.xml.
        			if (f.isDirectory()) {
        				collectStringFiles(f, properties);
        			} else {
        				parseStringsXml(properties, f);
        			}
        			// Folders that yield no strings produce no output file; a write failure is
        			// logged and the scan goes on with the next entry.
        			if (!properties.isEmpty()) {
        				// Found strings
        				File outputFile = new File(outputDir ,language + ".properties");
        				try {
        					FileWriter writer = new FileWriter(outputFile);
        					properties.store(writer, null);
        					writer.close();
        				} catch (Exception e) {
        					log.warn("Could not store file " + outputFile, e);
        				}
        			}
        		}
        	}
    	} else {
    		log.warn("Could not find 'res' folder: " + resFolder.getAbsolutePath());
    	}
    }

    /**
     * Depth-first walk offering every file below dir to parseStringsXml; all entries go into one
     * Properties, so a later duplicate name overwrites an earlier one.
     */
    private static void collectStringFiles(File dir, Properties properties) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child: children) {
				if (child.isFile()) {
					parseStringsXml(properties, child);
				} else {
					// Go recursive
					collectStringFiles(child, properties);
				}
			}
		}
	}

	private static void parseStringsXml(Properties properties, File f) {
		// Filter out unwanted files here
		if (f.getName().endsWith("strings.xml")) {
			// We will parse strings xml only 
			try {
				// Read and decoded as UTF-8, then re-encoded and wrapped in a UTF-8 reader so the
				// parser never falls back to the platform default charset.
				String xml = FileUtils.readFileToString(f, "UTF-8");
				Document doc;
				try {
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					// Resource files come from foreign APKs, keep external entities out
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					InputSource is = new InputSource(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"));
					doc = dBuilder.parse(is);
				} catch(Exception e) {
					log.error("Cannot parse xml data", e);
					// Rethrown unchecked so the outer catch logs a warning and skips only this
					// file, letting the rest of the scan continue.
					throw new RuntimeException(e);
				}
				Element docElement = doc.getDocumentElement();
				NodeList rootElementNodes = docElement.getChildNodes();

				// Only direct children of the root element are examined, so string elements nested
				// deeper are not collected.
				for (int childIndex = 0; childIndex < rootElementNodes.getLength(); childIndex++) {
					Node nodeToProcess = rootElementNodes.item(childIndex);

					if (nodeToProcess instanceof Element) {
						Element elementToProcess = (Element) nodeToProcess;
						if (elementToProcess.getNodeName().equals("string") && 
								elementToProcess.hasAttribute("name")) {
							String name = elementToProcess.getAttribute("name");
							String value = elementToProcess.getTextContent();
							// Entries with an empty name or empty text, e.g. <string name="x"/>,
							// are left out; getTextContent flattens any child markup into plain
							// text.
							if (name != null && !name.isEmpty() && value != null && !value.isEmpty()) {
								properties.put(name, value);
							}
						}
					}
				}
			} catch (Exception e) {
				log.warn("Could not parse " + f.getName(), e);
			} 
		}
	}

	/**
	 * Returns true both on completion and when the listener aborts at step 1 or the user declines
	 * the internet-permission prompt; any failure, checked or not, is rethrown unchanged through
	 * sneakyThrow. The listener range is 0 to 8, and step 8 is reported in finally even after an
	 * abort or error.
	 */
	public final boolean process(Callback listener, boolean checkInternetPermission, String aPath) {
       boolean success = false;
       if (listener == null)
          listener = com.torlelin.utils.Callbacks.getDefault();
       try {
          listener.setRange(0, 8);
          String message = "Process...(1/7)";
          if (listener.update(1, message)) return true;
          
          AppInfo info = ApkBuildTools.readApkInfo(apkFile);
          // The prompt appears only when the caller asks for the check and the APK lacks the
          // permission; declining ends processing before anything is written.
          if (!info.hasInternetPermission && checkInternetPermission) {
        	  if (!ImageStudioHelpers.checkFlag("Failure. The APK file should have internet permission in order to launch the application, continue?",
        			  "APK internet permission")) {
        		  return true;
        	  }
          }
          // Destination directory
          File destDir = ApkBuildTools.getApkDir();
          // Bundle mode needs its own directory because it is zipped and then deleted below.
          if (bundleMode) {
            destDir = ApkBuildTools.createTempDir();
          }
          log.info("state 0");
          // Set local variables
          this.packageName = info.packageName;
          this.mainActivity = info.activityName;
          applicationVersion = null;
          watchSupport = info.isWatch;

	      // E.g. package com.example.app, activity .Main and version 2 give
	      // com.example.app.Main.2, shared by the APK and properties file names.
	      String fileNamePrefix = this.packageName + this.mainActivity + "." + version;
	      // Watch apps are neither re-signed nor paired with a companion build; only the original
	      // APK and the properties file are produced.
	      if (watchSupport) {
	    	 // We just copy the file in this case
	         com.torlelin.utils.FileUtils.copyFile(apkFile, new File(destDir, fileNamePrefix + ".apk"));
	      }
	      else {
	         buildApk(listener, info, destDir, fileNamePrefix);
	      }
          // Write the properties file
          File propertiesFile = new File(destDir, fileNamePrefix + ".properties");
          // Local alias lets the anonymous Properties subclass reach this instance, since inside
          // its initializer this refers to the Properties object.
          AndroidInstrumentation parent = this;
    	  Properties prop = new Properties() {{
         	// Properties rejects null values, so packageName and mainActivity must both have been
         	// read from the APK for this block to succeed.
         	this.setProperty("mainActivity", parent.mainActivity);
         	this.setProperty("packageName", parent.packageName);
         	this.setProperty("isWatchSupport", parent.watchSupport ? "true" : "false");
         	this.setProperty("type", "android");
         	this.setProperty("version", "" + version);
         	if (parent.applicationVersion != null) {
         		this.setProperty("applicationVersion", parent.applicationVersion);
         	}
          }};
          propertiesFile.getParentFile().mkdirs();
          FileWriter writer = new FileWriter(propertiesFile);
          prop.store(writer, null);
          writer.close();
          if (bundleMode) {
             // E.g. "qa" becomes "qa.bundle.zip" while a name already ending that way is kept; the
             // field itself is updated, so a later run does not append again.
             if (!bundleName.endsWith(".bundle.zip")) {
                bundleName += ".bundle.zip";
             }
             // Zipped once the properties file is written, since destDir holds the outputs only
             // until they are bundled.
             com.torlelin.utils.FileUtils.zip(destDir, new File(bundleName));
             // Delete the temporary directory
             ApkBuildTools.deleteFiles(new File[]{destDir});
          }
          success = true;
       }
       catch (Throwable t) {
          throw sneakyThrow(t);
       }
       finally {
          listener.update(8, "Process...(7/7)");
       }
       return success;
    }

	/**
	 * Produces two files in destDir: signedApk, the app re-signed with the debug key or copied
	 * unchanged when a configured or bundle keystore applies, and prefixedApk, the companion built
	 * from the adb tag file. Returns true on completion and on a listener abort; errors propagate
	 * unchecked, and temporary files are removed afterwards on a background thread.
	 */
	private boolean buildApk(Callback listener, AppInfo info, File destDir, String fileNamePrefix) {
		if (listener == null)
	    	listener = com.torlelin.utils.Callbacks.getDefault();
		String message;
		File tempKeystore = null;
		File tempDir = null;
		File tempFile = null;
		Document doc  = null;
		File srcDir  = null;
		File tempDecompiledDir  = null;
		File tempPatchedDir = null;
		File tempApkFile = null;
		try {
	        log.info("state 1");
	        // Calculate file names
	    	if (applicationVersion == null) {
		        String appName = packageName + mainActivity + "." + version;
		        signedApk = new File(destDir, fileNamePrefix + ".apk");
		        prefixedApk = new File(destDir, "a." + fileNamePrefix + ".apk");
		        new File(signedApk.getParentFile(), fileNamePrefix + ".properties");
	    	} else {
		        String appName = packageName + mainActivity + "." + applicationVersion;
		        signedApk = new File(destDir, packageName + mainActivity + "." + version + ".apk");
		        prefixedApk = new File(destDir, "a." + packageName + mainActivity + "." + version + ".apk");
		        new File(signedApk.getParentFile(), appName + ".properties");
	    	}
	        message = "Process...(2/7)";
	    	if (listener.update(2, message)) {
	    		// User Aborted
	    		return true; 
	    	}
	    	log.info("state 2");
	    	// Default keystore location, replaced below when a configured or bundle keystore
	    	// applies.
	    	tempKeystore = new File(ApkBuildTools.getApkDir(), "local.keystore");
	    	// True outside bundle mode and for an __INTERNAL__ bundle; only a bundle with a user
	    	// keystore takes the else branch and keeps the constructor's credentials. Here the
	    	// debug credentials are set first and replaced when AppConfig defines keystore.
	    	if (!(bundleMode && !internalKeystore)) {
	    		 storePass = "android";
	    		 keyPass = "android";
	    		 alias = "androiddebugkey";
	    		 keystorePath = AppConfig.getInstance().getProperty("keystore");
		         if (keystorePath != null) {
			         // A user key store was defined
			         tempKeystore = new File(keystorePath);
			         if (!tempKeystore.exists()) {
			             throw new RuntimeException("Failed to find keystore: " + keystorePath);
			         }
			         // With a configured keystore, storepass, keypass and alias are all mandatory;
			         // any missing one aborts the build with a RuntimeException.
			         storePass = AppConfig.getInstance().getProperty("storepass");
			         if (storePass == null) {
			             throw new RuntimeException("storepass is not set");
			         } 	        	
			         keyPass = AppConfig.getInstance().getProperty("keypass");
			         if (keyPass == null) {
			             throw new RuntimeException("keypass is not set");
			         }
			         alias = AppConfig.getInstance().getProperty("alias");
			         if (alias == null) {
			             throw new RuntimeException("alias is not set");
			         }
			         log.info("state 3");
			         // The app APK is kept exactly as supplied, only placed under the signedApk
			         // name.
			         com.torlelin.utils.FileUtils.copyFile(apkFile, signedApk);
			     } else {
			         log.info("state 4");
			         // Remove the signature files from it
			         tempDir = ApkBuildTools.createTempDir();
			         tempFile = new File(tempDir, apkFile.getName());
			         // Dropping every META-INF/ entry removes the existing signature so the APK
			         // can be signed again with the debug key.
			         String[] excludeList = {"META-INF/"};
			         com.torlelin.utils.FileUtils.filterZip(apkFile, tempFile, excludeList);
			         log.info("state 5");
			         // We need a keystore
			         message = "Process...(3/7)";
			         if (listener.update(3, message)) {
			      		// User Aborted
			      		return true; 
			         }
			         log.info("state 6");
			     	 // The keystore must exist before signApk reads it just below.
			     	 ApkBuildTools.createDebugKeystore(tempKeystore);
			     	 log.info("state 7");
			          
			         // sign the apk before re-compilation.
			         ApkBuildTools.signApk(tempFile.getAbsolutePath(), tempKeystore, storePass, keyPass, alias);
			         log.info("state 8");
			         // Aligns the freshly signed temporary copy straight into signedApk.
			         ApkBuildTools.zipAlign(tempFile.getAbsolutePath(), 
			        		  signedApk.getAbsolutePath());
			         message = "Process...(4/7)";
			         if (listener.update(4, message)) {
			        	 // User Aborted
			        	 return true; 
			         }
			     } 
	    	} else {
	    		 // Bundle signed with the given keystore
	    		 tempKeystore = new File(keystorePath);
	    	}
	    	log.info("state 9");
	    	
            // Decompile the apk
    		File tagFile = ApkBuildTools.getAdbTagFile();
    		log.info("state 10");
	    	tempDecompiledDir = ApkBuildTools.decompileApk(tagFile, true, false);
	        File manifestFile = new File(tempDecompiledDir, "AndroidManifest.xml");
	        log.info("state 11");
	    	// Update Manifest file
	        doc  = com.torlelin.utils.FileUtils.parseDocument(manifestFile.getAbsolutePath(), false);
	        log.info("state 12");
	    	// Update package name if needed
	        ApkBuildTools.setManifestPackage(doc, info.packageName);
	    	// Store back the file
	        DOMSource source = new DOMSource(doc);
	        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(manifestFile), "UTF-8");
	        StreamResult result = new StreamResult(writer);
	        log.info("state 13");
	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);
			// Closing flushes the transformed XML to disk before the build reads the file.
			writer.close();
	    	message = "Process...(5/7)";
	        if (listener.update(5, message)) {
	     		// User Aborted
	     		return true; 
	        }
	        
	        log.info("state 14");
	        // Build the apk
	        try {
	        	// The first attempt passes false; after a FileAlreadyExistsException the build is
	        	// repeated once with true after a two-second pause, and a second failure is
	        	// rethrown with a note about antivirus software attached as its cause.
	        	srcDir = ApkBuildTools.buildApk(tempDecompiledDir, false);
	        	message = "Process...(6/7)";
	        	if (listener.update(6, message)) {
	        		// User Aborted
	        		return true; 
	        	}
	        	// Copy resources (can cause duplicate exception)
	        	tempPatchedDir = ApkBuildTools.copyWithPostResources(srcDir);
	        	// Zip patched directory to get apk
	        	tempApkFile = ApkBuildTools.zipToTempApk(tempPatchedDir);
	        } catch (FileAlreadyExistsException e) {
	        	// May be a duplicate name problem
	        	// Try one more time
	        	ImageStudioHelpers.sleep(2000);
	        	try {
		        	srcDir = ApkBuildTools.buildApk(tempDecompiledDir, true);
		        	message = "Process...(6/7)";
		        	if (listener.update(6, message)) {
		        		// User Aborted
		        		return true; 
		        	}
		        	// Copy resources (can cause duplicate exception)
		        	tempPatchedDir = ApkBuildTools.copyWithPostResources(srcDir);
		        	// Zip patched directory to get apk
		        	tempApkFile = ApkBuildTools.zipToTempApk(tempPatchedDir);
	        	} catch (FileAlreadyExistsException e1) {
	        		// Second try failed add explanation
	        		e1.initCause(new Throwable("It may be because anti virus"));
	        		log.info("state 14");
	        		throw e1;
	        	}
	        }

	        log.info("state 15");
	        // sign the rebuilt apk
	        ApkBuildTools.signApk(tempApkFile.getAbsolutePath(),
		                          tempKeystore, storePass, keyPass,
		                          alias);
	        log.info("state 16");
	        ApkBuildTools.zipAlign(tempApkFile.getAbsolutePath(), 
	        		       prefixedApk.getAbsolutePath());
	         
	         log.info("state 17");
	         // A bundle with a user keystore leaves the app APK untouched, copying it as signedApk
	         // next to the companion.
	         if (bundleMode) {
                if (!internalKeystore) {
                   com.torlelin.utils.FileUtils.copyFile(apkFile, signedApk);
                }
	         }
         }
	     catch (Throwable t) {
	         throw sneakyThrow(t);
	     }
	     finally {
	         // Removal runs on a separate thread so the caller does not wait; entries still null
	         // after an early abort or failure are passed along too, and the outputs in destDir
	         // are not in the list.
	         File[] arr = new File[] {tempDir, tempFile, tempDecompiledDir, srcDir, 
	        		        tempPatchedDir, tempApkFile};
	         new FileDeleteThread(this, "delete", arr).start();
	     }
		 return true;
	}

	/**
	 * Rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased at run time, so the original throwable leaves unchanged
		// and callers need no throws clause; the return type only lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}

}
