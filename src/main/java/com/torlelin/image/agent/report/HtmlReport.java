/*
 * Collects test steps as maps and turns them into a static HTML report directory plus a report.xml
 * summary. Callers set the report directory and header values through the setters, call addStep
 * once per step, and finally call generateReport. addStep numbers and timestamps each map and
 * keeps it in memory. generateReport copies the bundled CSS, script and image resources into the
 * directory, copies each step's screenshot into images, and walks the steps once. That walk fills
 * both an HTML string built from the template constants and a DOM tree that is then serialized to
 * report.xml, while the same step list also answers the queries for the first failed step and its
 * error message.
 */
package com.torlelin.image.agent.report;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.documentation.StepInfo;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.licenseutil.LicenseManager4;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All state is per instance, so one instance holds one report; addStep and generateReport are
 * synchronized on it, so steps added from several threads get distinct consecutive numbers.
 */
public class HtmlReport implements ReportSink {

	private static Logger _log = Logger.getLogger(HtmlReport.class);


	/**
	 * Root of the report output, set through setReportDir; every file generateReport writes is
	 * placed under it.
	 */
	private File reportDir;

	/**
	 * Step maps in the order they were added; generateReport and the two failure lookups read them
	 * in this same order. The maps are the callers' own objects, stored without copying.
	 */
	private ArrayList<Map<String,Object>> steps=new ArrayList<Map<String,Object>>();

	private String title = null;

	private String projectPath = null;
	private String testName=null;

	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized addStep.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * When true, a step with a screenshot shows its command text as a link to the image instead of
	 * an inline thumbnail.
	 */
	private boolean compactMode=false;	
	/**
	 * Last number handed out by addStep; it starts at 0, so the first step is numbered 1.
	 */
	int stepCount=0;

	private String developer=null;
	/**
	 * Captured when the instance is built, not when the first step is added.
	 */
	private long startTime=System.currentTimeMillis();
	
	@Override
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Stamps the map with the current wall-clock time as dtime in HH:mm:ss unless the caller
	 * already set one, then numbers it and keeps it. Example: the third call on an instance stores
	 * step "3" and returns 3. The map is changed in place, so later changes by the caller also
	 * show up in the report.
	 */
	@Override
	public synchronized int addStep( Map<String,Object> m,
			DeviceInfoImpl di,
			Date d,
			List<StepInfo> stepInfos,
			String projectPath
			) {
		if (!m.containsKey("dtime")){
			m.put("dtime", timeFormat.format(new Date()));
		}
		stepCount++;
		// Stored as a String because generateReport reads it with String.valueOf and
		// getFailedStepName casts it to String.
		m.put("step", String.valueOf(stepCount));
		steps.add(m);
		return stepCount;
	}


	/**
	 * Rebuilds the whole report from the current step list on each call, overwriting index.html
	 * and report.xml, and returns the report directory path. Any exception, such as a missing
	 * status key or a non-numeric image size, is passed to ErrorReporter and rethrown wrapped in a
	 * RuntimeException, so no path is returned on failure.
	 */
	@Override
	public synchronized String generateReport() {		
		try
		{
			_log.info("Generate report: create static files");

			// Static assets go into images, js and css under the report directory because the
			// header template links to them by these relative paths.
			File imgDir=new File(reportDir,"images");
			imgDir.mkdirs();
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/index.html"), new File(imgDir,"index.html"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-blank.gif"), new File(imgDir,"lightbox-blank.gif"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-btn-close.gif"), new File(imgDir,"lightbox-btn-close.gif"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-btn-next.gif"), new File(imgDir,"lightbox-btn-next.gif"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-btn-prev.gif"), new File(imgDir,"lightbox-btn-prev.gif"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/lightbox-ico-loading.gif"), new File(imgDir,"lightbox-ico-loading.gif"));
			// Both logo variants are written under the same name, logo.jpg, which is the file the
			// header's img tag points to.
			if(AppConfig.silk)
			{
				FileUtils.copyToFile( HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/mf_logo.jpg"),    new File(imgDir,"logo.jpg"));
			}
			else 
			{
				FileUtils.copyToFile( HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/logo.jpg"),    new File(imgDir,"logo.jpg"));
			}

			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/main_bg.jpg"), new File(imgDir,"main_bg.jpg"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/steps_fail.jpg"), new File(imgDir,"steps_fail.jpg"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/images/steps_pass.jpg"), new File(imgDir,"steps_pass.jpg"));


			File jsDir=new File(this.reportDir,"js");
			jsDir.mkdirs();
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/js/index.html"), new File(jsDir,"index.html"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/js/ie6pngfix.js"), new File(jsDir,"ie6pngfix.js"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/js/jquery.js"), new File(jsDir,"jquery.js"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/js/jquery.lightbox-0.5.min.js"), new File(jsDir,"jquery.lightbox-0.5.min.js"));

			File cssDir=new File(this.reportDir,"css");
			cssDir.mkdirs();
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/css/index.html"), new File(cssDir,"index.html"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/css/iehacks.css"), new File(cssDir,"iehacks.css"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/css/jquery.lightbox-0.5.css"), new File(cssDir,"jquery.lightbox-0.5.css"));
			FileUtils.copyToFile(	HtmlReport.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/report/css/style.css"), new File(cssDir,"style.css"));


			//---------------------- xml document -------------------------
			 DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			 // The DOM tree is filled in the same loop as the HTML, but it is written to
			 // report.xml only after index.html has been saved.
			 DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			 // root elements
			 Document doc = docBuilder.newDocument();
			 // The root reports element carries the run-wide fields first, then gets one report
			 // child per step, appended in the loop below.
			 Element rootElement = doc.createElement("reports");
			 doc.appendChild(rootElement);
 
			 Element title_element = doc.createElement("title");
			 title_element.setTextContent(this.title);
			 rootElement.appendChild(title_element);
			 
			 Element project_element = doc.createElement("project");
			 project_element.setTextContent(this.projectPath);
			 rootElement.appendChild(project_element);
			 
			 Element user_element = doc.createElement("user");
			 user_element.setTextContent(System.getProperty("user.name"));
			 rootElement.appendChild(user_element);
			 
			 Element mchine_element = doc.createElement("machine_name");
			 // A failed host name lookup falls back to N/A rather than aborting the report.
			 try {
				 mchine_element.setTextContent(InetAddress.getLocalHost().getHostName());
			 } catch (UnknownHostException e) {
				 mchine_element.setTextContent("N/A");
			 }
			 rootElement.appendChild(mchine_element);
			 //---------------------- end xml document -------------------------

			 StringBuffer sb = new StringBuffer();
			 _log.debug("HTML apend header");
			 // Header values are escaped before substitution. The project path first has its
			 // backslashes turned into forward slashes, so C:\work\p shows as C:/work/p. A null
			 // title, test name or project path becomes empty text.
			 sb.append(headerTemplate
					 .replace("${TITLE}", escapeHtmlText(this.title))			 
					 .replace("${PROJECT}", this.projectPath==null?"":StringEscapeUtils.escapeHtml4(this.projectPath.replace('\\', '/')))
					 .replace("${USER}",    escapeHtmlText(System.getProperty("user.name")) )
					 .replace("${TNAME}",    this.testName==null?"":StringEscapeUtils.escapeHtml4(this.testName))
					 .replace("${DEV}",    this.developer==null?"":StringEscapeUtils.escapeHtml4(this.developer))
					 );

			 
			 // Each step adds one report element to the XML, then uses at most one of six HTML
			 // templates: with a screenshot, either compact link or inline image, each with or
			 // without result text; without a screenshot, either the text template or the plain
			 // one.
			 for (Map<String, Object> m : steps) {
				 
				
				 Element report = doc.createElement("report");
				 rootElement.appendChild(report);

				File imgFile = null;
				String status = null;
				String st = "";
				// outFile names a screenshot. It is copied into images only if the file exists,
				// but its name is written to the XML and the HTML either way.
				if (m.containsKey("outFile")) {
					imgFile = new java.io.File(m.get("outFile").toString());
					if (imgFile.exists()) {
						FileUtils.copyFile(imgFile, new File(imgDir, imgFile.getName()));
					}

					// ---------- xml --------------------
					Element img_file_element = doc.createElement("imageFile");
					img_file_element.setTextContent(imgFile.getName());
					report.appendChild(img_file_element);
					// ---------- end xml --------------------

				}

				// scenarioIndex must be an Integer; a value of 3 yields the prefix (#3) shown
				// before the time in the step title.
				if (m.containsKey("scenarioIndex")) {
					st = "(#" + ((Integer)m.get("scenarioIndex")).toString() + ") ";
				}

				// ---------- xml --------------------
				if (m.containsKey("text")) {
					Element text_element = doc.createElement("text");
					text_element.setTextContent(String.valueOf(m.get("text")));
					report.appendChild(text_element);
				}

				// found is written lower-cased, so a value that prints as True is stored as true.
				if (m.containsKey("found")) {
					Element found_element = doc.createElement("found");
					found_element.setTextContent(m.get("found").toString().toLowerCase());
					report.appendChild(found_element);
				}

				Element line_element = doc.createElement("line");

				// logLine goes through escapeHtmlText, so a missing key becomes the text null and
				// an html: prefix lets the caller pass raw markup. The same escaped string fills
				// the XML line element and every template's ${LINE}.
				String line = escapeHtmlText(String.valueOf(m.get("logLine")));
				
				String index = String.valueOf(m.get("step"));
				
				// Builds the time prefix for the step title; for example, a dtime of 14:05:09
				// becomes 14:05:09: followed by three spaces.
				String time = String.valueOf(m.get("dtime") + ":   ");

				line_element.setTextContent(line);
				report.appendChild(line_element);

				Element status_element = doc.createElement("status");
				// Every step map needs a status. A value that prints as true in any letter case
				// gives the pass CSS class, and everything else gives fail.
				status = m.get("status").toString().toLowerCase();

				status_element.setTextContent(status);
				String cssClass;
				if (status.equals("true")){
					cssClass = "pass";}
				else
				{
					cssClass = "fail";
				}
				report.appendChild(status_element);

				// A step whose report value is Boolean false has already been added to report.xml
				// but is left out of index.html, so the HTML step numbers skip its index.
				if (m.containsKey("report") && !((Boolean) m.get("report"))) {
					continue;
				}

				// When text is present it must be a String for this cast. An empty string counts
				// as no result text.
				String txt = (String) m.get("text");
				String stext = null;
				if (txt != null && !txt.isEmpty()) {
					// The full text is saved next to index.html as StepText plus the step number.
					// The .csv extension is used only for the collect monitors information
					// command, compared case-insensitively against the escaped line.
					String fex = ".txt";
					if (line != null && line.equalsIgnoreCase("collect monitors information")) {
						fex = ".csv";
					}
					File f = new File(reportDir, "StepText" + index + fex);
					writeTextFile(f, String.valueOf(m.get("text")));
					// Escapes the text for HTML and puts <br> tags at the line breaks. If any
					// break was added, only the part before the first <br> is shown, as a link to
					// the saved file ending in three dots. For example, step 4 with text a,
					// newline, b links to StepText4.txt and reads a...
					stext = StringEscapeUtils.escapeHtml3(txt)
					                         .replaceAll("\\r\\n", "<br>\n")
					                         .replaceAll("\\n", "<br>\n");
					if (stext.indexOf("<br>") >= 0) {
						stext = "<a href=\"" + f.getName() + "\">" + stext.split("<br>")[0] + "...</a><br>";
					}
				}
				String f = (String) m.get("path");
				if (f != null && !f.isEmpty()) {
					stext = "<a href=\"file:///" + StringEscapeUtils.escapeHtml4(f) + "\">Device Log</a><br>";
				}
				if (imgFile != null) {
					if (compactMode) {
						int imgW = 0;
						int imgH = 0;
						String w = "";
						String h = "";

						// img.width and img.hight are read through toString and Integer.parseInt,
						// so a non-numeric value aborts report generation.
						if (m.containsKey("img.width")) {
							imgW = Integer.parseInt(m.get("img.width").toString()); 
						}
						if (m.containsKey("img.hight")) {
							imgH = Integer.parseInt(m.get("img.hight").toString()); 
						}
						// Only sizes above the limits produce an attribute: 1024 wide yields
						// width="800", while 640 wide leaves w empty.
						if (imgW > 800) {
							w = "width=\"800\"";
						}
						if (imgH > 600) {
							h = "hight=\"600\"";
						}

						// With result text, the command links to the image and the Result block
						// follows it. Each continue skips the templates below, so a step emits a
						// single block.
						if (stext != null) {
							sb.append(stepLinkAndTextTemplate	
									.replace("${STATUS}", cssClass)
									.replace("${LINE}", line)
									.replace("${IMG}", "images/" + imgFile.getName())
									.replace("${INDEX}", index)
									.replace("${WIDTH}", w)
									.replace("${HIGHT}", h)
									.replace("${STEP}", line.equals("End Test") || st.equals("(#0) ") ? "" : st)
									.replace("${TIME}", time)
									.replace("${TEXT}", stext)
									);
							continue;
						}

						sb.append(stepLinkTemplate	
								.replace("${STATUS}", cssClass)
								.replace("${LINE}", line)
								.replace("${IMG}", "images/" + imgFile.getName())
								.replace("${INDEX}", index)
								.replace("${WIDTH}", w)
								.replace("${HIGHT}", h)
								.replace("${STEP}", line.equals("End Test") || st.equals("(#0) ") ? "" : st)
								.replace("${TIME}", time)
								);
						continue;
					}

					// Inline mode shows the screenshot as a thumbnail inside a lightbox link,
					// using the same 800 by 600 caps.
					int imgW = 0;
					int imgH = 0;
					String w = "";
					String h = "";

					if (m.containsKey("img.width")) {
						imgW = Integer.parseInt(m.get("img.width").toString()); 
					}
					if (m.containsKey("img.hight")) {
						imgH = Integer.parseInt(m.get("img.hight").toString()); 
					}
					if (imgW > 800) {
						w = "width=\"800\"";
					}
					if (imgH > 600) {
						h = "hight=\"600\"";
					}

					if (stext != null) {
						sb.append(stepWithImageAndTextTemplate
								.replace("${STATUS}", cssClass)
								.replace("${LINE}", line)
								.replace("${IMG}", "images/" + imgFile.getName())
								.replace("${INDEX}", index)
								.replace("${WIDTH}", w)
								.replace("${HIGHT}", h)
								.replace("${STEP}", line.equals("End Test") || st.equals("(#0) ") ? "" : st)
								.replace("${TIME}", time)
								.replace("${TEXT}", stext)
								);
						continue;
					}

					sb.append(stepWithImageTemplate	
							.replace("${STATUS}", cssClass)
							.replace("${LINE}", line)
							.replace("${IMG}", "images/" + imgFile.getName())
							.replace("${INDEX}", index)
							.replace("${WIDTH}", w)
							.replace("${HIGHT}", h)
							.replace("${STEP}", line.equals("End Test") || st.equals("(#0) ") ? "" : st)
							.replace("${TIME}", time)
							);
					continue;
				}
				// Without a screenshot, a step with result text uses the text template; otherwise
				// the plain template shows only the prefix, time and command.
				if (stext != null) {
					sb.append(stepTextTemplate	
							.replace("${STATUS}", cssClass)
							.replace("${LINE}", line)
							.replace("${TIME}", time)
							.replace("${STEP}", line.equals("End Test") || st.equals("(#0) ") ? "" : st)
							.replace("${INDEX}", index)
							.replace("${TEXT}", stext)
							);
					continue;
				}
				// ${STEP} is blanked for the End Test line and for scenario index 0, so only the
				// other scenarios show their (#n) prefix.
				sb.append(stepPlainTemplate	.replace("${STATUS}", cssClass)
						.replace("${LINE}", line)
						.replace("${TIME}", time)
						.replace("${STEP}", line.equals("End Test") || st.equals("(#0) ") ? "" : st)
						.replace("${INDEX}", index));

			}
			// The footer closes the middle and wrapper divs that the header leaves open.
			sb.append(footerTemplate);
			// Overwrites any earlier index.html, and try-with-resources closes the writer even if
			// the write fails.
			try (
			FileWriter os =  new FileWriter(new File(this.reportDir,"index.html"),false)){
				os.write(sb.toString());
			}
			//---------------------- xml document -------------------------
			DOMSource source = new DOMSource(doc);
			// report.xml is written in explicit UTF-8 through an identity Transformer with
			// indentation turned on.
			try(OutputStreamWriter writer =
					new OutputStreamWriter(
							new FileOutputStream(
									new File(this.reportDir,"report.xml")),"UTF-8")){

				StreamResult result = new StreamResult(writer);
				Transformer transformer = 
						TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.transform(source, result);
			}
			//---------------------- end xml document -------------------------

		}catch(Exception ex)
		{
			ErrorReporter.getInstance().report(ex);
			throw new RuntimeException(ex);
		}
		return this.reportDir.getPath();
	}

	@Override
	public File getReportDir() {
		return reportDir;
	}

	/**
	 * Creates the directory and any missing parents. reportDir must not be null, because exists()
	 * is called on it.
	 */
	@Override
	public void setReportDir(File reportDir) {
		this.reportDir = reportDir;
		if(!this.reportDir.exists())
		{
			this.reportDir.mkdirs();
		}
	}

	@Override
	public void setApplicationTitle(String title) {
		this.title=title;
	}

	@Override
	public void setProjectPath(String titleProjectPath) {
		this.projectPath=titleProjectPath;
	}

	@Override
	public void setCompactMode(boolean compactMode) {
		this.compactMode = compactMode;
	}

	/**
	 * Static fields are initialized in source order, so url has to stay above headerTemplate,
	 * which reads it once when the class loads.
	 */
	static String url=AppConfig.silk?"www.globex.example":"www.acme.example";

	/**
	 * generateReport fills this with String.replace on ${TITLE}, ${PROJECT}, ${USER} and ${TNAME}.
	 * The product and vendor text are fixed from AppConfig when the class loads. It ends after the
	 * main block, leaving the middle and wrapper divs for footerTemplate to close.
	 */
	static String headerTemplate=
			"<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"\t  <head>"+LicenseManager4.LINE_SEPARATOR+
					"    <title>"+(AppConfig.silk?"Globex ":"Acme ")+AppConfig.pname+" Report</title>"+LicenseManager4.LINE_SEPARATOR+
					"    <meta name=\"robots\" content=\"index, follow\" />"+LicenseManager4.LINE_SEPARATOR+
					"    <meta http-equiv=\"Content-Type\""+LicenseManager4.LINE_SEPARATOR+		                                  
					"    content=\"text/html; charset=iso-8859-1\" />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <meta name=\"author\" content=\"RapidxHTML\" />"+LicenseManager4.LINE_SEPARATOR+	                                    
					"    <link href=\"css/style.css\" rel=\"stylesheet\" type=\"text/css\" />"+LicenseManager4.LINE_SEPARATOR+		                                               
					"    <!--[if lte IE 7]><link href=\"css/iehacks.css\" rel=\"stylesheet\" type=\"text/css\" /><![endif]-->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <script type=\"text/javascript\" src=\"js/jquery.js\"></script>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <!--[if IE 6]>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <script type=\"text/javascript\" src=\"js/ie6pngfix.js\"></script>"+LicenseManager4.LINE_SEPARATOR+		                                          
					"  <script type=\"text/javascript\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    DD_belatedPNG.fix('img, ul, ol, li, div, p, a, h1, h2, h3, h4, h5, h6, span, input');"+LicenseManager4.LINE_SEPARATOR+
					"  </script>"+LicenseManager4.LINE_SEPARATOR+		                                          
					"  <![endif]-->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <script type=\"text/javascript\""+LicenseManager4.LINE_SEPARATOR+		                                  
					"    src=\"js/jquery.lightbox-0.5.min.js\"></script>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <link rel=\"stylesheet\" type=\"text/css\""+LicenseManager4.LINE_SEPARATOR+		                                 
					"    href=\"css/jquery.lightbox-0.5.css\" media=\"screen\" />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <script type=\"text/javascript\">$(function() {"+LicenseManager4.LINE_SEPARATOR+		                                  
					"    $('a[@rel*=lightbox]').lightBox(); });</script>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  </head>"+LicenseManager4.LINE_SEPARATOR+																							  
					"  <body>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <!-- wrapper -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <div class=\"rapidxwpr\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"      <!-- header -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"      <div id=\"header\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <!-- logo -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <div class=\"logo\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"          <a href=\"index.html\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"            <img src=\"images/logo.jpg\" alt=\"Home\" title=\"Home\" />"+LicenseManager4.LINE_SEPARATOR+
					"          </a>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        </div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <!-- / logo -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <!-- website url -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <div class=\"website_url\">"+url+"</div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <!-- / website url -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"      </div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"      <!-- / header -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"      <!-- main body -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"      <div id=\"middle\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <!-- user options -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <!-- / user options -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <!-- main -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        <div class=\"main\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"          <h1>Execution Report</h1>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"          <div class=\"main_content\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"            <p>"+LicenseManager4.LINE_SEPARATOR+		                                  
					"            <span class=\"title\">Tested Application: </span>${TITLE}</p>"+LicenseManager4.LINE_SEPARATOR+  
					"            <p>"+LicenseManager4.LINE_SEPARATOR+		                                  
					"            <span class=\"title\">Project Path: </span>${PROJECT}</p>"+LicenseManager4.LINE_SEPARATOR+  
					"            <p>"+LicenseManager4.LINE_SEPARATOR+		                                  
					"            <span class=\"title\">User: </span>${USER}</p>"+LicenseManager4.LINE_SEPARATOR+              
					"            <p>"+LicenseManager4.LINE_SEPARATOR+		                                  
					"            <span class=\"title\">Test Name: </span>${TNAME}</p>"+LicenseManager4.LINE_SEPARATOR+        

					"            <!--div class=\"summary\">"+LicenseManager4.LINE_SEPARATOR+		                                  
					"            <span class=\"title\">Summary:</span>85% success / 7 Test"+LicenseManager4.LINE_SEPARATOR+	  
					"            Steps Failed</div-->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"          </div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"        </div>"+LicenseManager4.LINE_SEPARATOR;																																

	static String footerTemplate=
			"      </div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<!-- / main body -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"</div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<!-- / wrapper -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"</body>"+LicenseManager4.LINE_SEPARATOR+		                                   			                                    
					"</html>"+LicenseManager4.LINE_SEPARATOR;		                                    					  

	/**
	 * One step with an inline screenshot. ${IMG} serves as both the lightbox link and the img
	 * source, and ${WIDTH} and ${HIGHT} each hold a whole attribute or nothing.
	 */
	static String stepWithImageTemplate=
			"<!-- steps -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<div class=\"steps\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseManager4.LINE_SEPARATOR+
					"  <div class=\"step_details\">"+LicenseManager4.LINE_SEPARATOR+		                                          
					"  <span class=\"title\">Command Description</span>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <span class=\"title\">${STEP}${TIME}Command:</span>${LINE}"+LicenseManager4.LINE_SEPARATOR+		            
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <p>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <a href=\"${IMG}\" rel=\"lightbox\">"+LicenseManager4.LINE_SEPARATOR+		                                          
					"      <img ${WIDTH} ${HIGHT} src=\"${IMG}\" alt=\"\" />"+LicenseManager4.LINE_SEPARATOR+		                               
					"    </a>"+LicenseManager4.LINE_SEPARATOR+
					"  </p></div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"</div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<!-- / steps -->"+LicenseManager4.LINE_SEPARATOR;		   


	/**
	 * Same as stepWithImageTemplate plus a Result block. ${TEXT} is inserted as ready markup and
	 * is not escaped again.
	 */
	static String stepWithImageAndTextTemplate=
			"<!-- steps -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<div class=\"steps\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseManager4.LINE_SEPARATOR+
					"  <div class=\"step_details\">"+LicenseManager4.LINE_SEPARATOR+		                                          
					"  <span class=\"title\">Command Description</span>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <span class=\"title\">${STEP}${TIME}Command:</span>${LINE}"+LicenseManager4.LINE_SEPARATOR+		            
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <span class=\"title\">Result:</span>"+LicenseManager4.LINE_SEPARATOR+		                               
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		   
					"  ${TEXT}"+LicenseManager4.LINE_SEPARATOR+		   
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <p>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"    <a href=\"${IMG}\" rel=\"lightbox\">"+LicenseManager4.LINE_SEPARATOR+		                                          
					"      <img ${WIDTH} ${HIGHT} src=\"${IMG}\" alt=\"\" />"+LicenseManager4.LINE_SEPARATOR+		                               
					"    </a>"+LicenseManager4.LINE_SEPARATOR+
					"  </p></div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"</div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<!-- / steps -->"+LicenseManager4.LINE_SEPARATOR;		   


	/**
	 * Compact layout: no inline image; the command text itself links to the screenshot.
	 */
	static String stepLinkTemplate=
			"<!-- steps -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<div class=\"steps\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseManager4.LINE_SEPARATOR+
					"  <div class=\"step_details\">"+LicenseManager4.LINE_SEPARATOR+		                                          
					"  <span class=\"title\">Command Description</span>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <span class=\"title\">${STEP}${TIME}Command:</span><a href=\"${IMG}\">${LINE}</a>"+LicenseManager4.LINE_SEPARATOR+		            
					"  </div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"</div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<!-- / steps -->"+LicenseManager4.LINE_SEPARATOR;		   


	/**
	 * Compact layout with a Result block holding ${TEXT} after the linked command.
	 */
	static String stepLinkAndTextTemplate=
			"<!-- steps -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<div class=\"steps\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseManager4.LINE_SEPARATOR+
					"  <div class=\"step_details\">"+LicenseManager4.LINE_SEPARATOR+		                                          
					"  <span class=\"title\">Command Description</span>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <span class=\"title\">${STEP}${TIME}Command:</span><a href=\"${IMG}\">${LINE}</a>"+LicenseManager4.LINE_SEPARATOR+		            
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <span class=\"title\">Result:</span>"+LicenseManager4.LINE_SEPARATOR+		                               
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		   
					"  ${TEXT}"+LicenseManager4.LINE_SEPARATOR+		   
					"  <br />"+LicenseManager4.LINE_SEPARATOR+ 
					"  </div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"</div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<!-- / steps -->"+LicenseManager4.LINE_SEPARATOR;		   

	/**
	 * Step with no image and no text: the status class, an anchor named by the step number, and
	 * the prefixed command line.
	 */
	static String stepPlainTemplate=
			"<!-- steps -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<div class=\"steps\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseManager4.LINE_SEPARATOR+
					"  <div class=\"step_details\">"+LicenseManager4.LINE_SEPARATOR+		                                          
					"  <span class=\"title\">${STEP}${TIME}${LINE}</span>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <br/>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  </div>"+LicenseManager4.LINE_SEPARATOR+		                   
					"</div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<!-- / steps -->"+LicenseManager4.LINE_SEPARATOR;		   


	/**
	 * Step with no image but with result markup in ${TEXT} under a Result heading.
	 */
	static String stepTextTemplate=
			"<!-- steps -->"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<div class=\"steps\">"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"+LicenseManager4.LINE_SEPARATOR+
					"  <div class=\"step_details\">"+LicenseManager4.LINE_SEPARATOR+		                                          
					"  <span class=\"title\">${STEP}${TIME}${LINE}</span>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		                                    
					"  <span class=\"title\">Result:</span>"+LicenseManager4.LINE_SEPARATOR+		                               
					"  <br />"+LicenseManager4.LINE_SEPARATOR+		   
					"  ${TEXT}"+LicenseManager4.LINE_SEPARATOR+		   
					"  <br />"+LicenseManager4.LINE_SEPARATOR+ 
					"  </div>"+LicenseManager4.LINE_SEPARATOR+		                   
					"</div>"+LicenseManager4.LINE_SEPARATOR+		                                    
					"<!-- / steps -->"+LicenseManager4.LINE_SEPARATOR;		   

	/**
	 * Escapes text for HTML body content. Null gives an empty string, and a value starting with
	 * html: is returned with the prefix removed and no escaping. Otherwise quotes, ampersands and
	 * angle brackets become entities, each newline becomes <br/>, and each character at 160 or
	 * above becomes a decimal reference, so é (233) gives &#233;.
	 */
	public static String escapeHtmlText(String value) {
		if (value == null) {
			return "";
		}
		if (value.startsWith("html:")) {
			return value.substring("html:".length());
		}
		StringBuffer sb = new StringBuffer(value.length());
 
		// true if last char was blank
		boolean lastWasBlankChar = false;
		int len = value.length();
		char c;
 
		for (int i = 0; i < len; i++) {
			c = value.charAt(i);
			if (c == ' ') {
				// blank gets extra work,
				// this solves the problem you get if you replace all
				// blanks with &nbsp;, if you do that you loss
				// word breaking
				if (lastWasBlankChar) {
					// Runs of spaces alternate between a plain space and &nbsp;, so three spaces
					// in a   b come out as a space, &nbsp;, space.
					lastWasBlankChar = false;
					sb.append("&nbsp;");
				} else {
					lastWasBlankChar = true;
					sb.append(' ');
				}
			} else {
				lastWasBlankChar = false;
				// HTML Special Chars
				if (c == '"')
					sb.append("&quot;");
				else if (c == '&')
					sb.append("&amp;");
				else if (c == '<')
					sb.append("&lt;");
				else if (c == '>')
					sb.append("&gt;");
				else if (c == '\n')
					// Handle Newline
					sb.append("<br/>");
				else {
					// Characters below 160, including carriage return, tab and the range 127 to
					// 159, pass through unchanged.
					int ci = 0xffff & c;
					if (ci < 160)
						// below 160: append as is
						sb.append(c);
					else {
						// otherwise emit a numeric character reference
						sb.append("&#");
						sb.append(new Integer(ci).toString());
						sb.append(';');
					}
				}
			}
		}
		return sb.toString();
	}

	public String getTestName() {
		return testName;
	}

	@Override
	public  void setTestName(String testName) {
		this.testName = testName;
	}

	@Override
	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	/**
	 * Writes with FileWriter's platform default encoding and replaces any existing file. A failure
	 * is only logged, so the report continues and still links to the file name.
	 */
	private void writeTextFile(File file, String text) {
		try(BufferedWriter writer = new BufferedWriter(new FileWriter(file));){
			writer.write(text);
		} catch (IOException e) {
			_log.error("Failed to write to file " + file, e);
		}
	}

	/**
	 * Returns number:logLine for the first step whose status is the Boolean false, for example
	 * 3:Click OK, or null when no step matches. A status of any other type is skipped.
	 */
	@Override
	public String getFailedStepName(){
		for (int i = 0; i < steps.size(); ++i) {
			Map<String, Object> m = steps.get(i);

			if (m.containsKey("status") &&  (m.get("status") instanceof Boolean)) {
				if (((Boolean)m.get("status")) == false) {
			
					String stepNumber=null;
					try{
						// A value that is not a String makes the cast throw; the catch leaves the
						// variable null, so the Unknown text is used instead.
						stepNumber = (String)m.get("step");
					}catch(Exception ex ){
						_log.debug("getFailedStepName: could not obtain step propery from step map");
					}
					String stepName  =null;
					try{
						stepName = (String)m.get("logLine");
					}catch(Exception ex ){
						_log.debug("getFailedStepName: could not obtain logLine propery from step map");
					}
					
					if (stepNumber==null){
						stepNumber="Unknown step number";
					}
					
					if (stepName ==null){
						stepName="Unknown step name";
					}
					
					return stepNumber +":"+ stepName;
				}
			}

		}
		return null;
	}
	
	/**
	 * Same scan as getFailedStepName. It returns the first failed step's errorMessage, Unknown
	 * error message when that key is absent or not a String, and null if no step failed.
	 */
	@Override
	public String getFailedErrorMessage(){
		for (int i = 0; i < steps.size(); ++i) {
			Map<String, Object> m = steps.get(i);

			if (m.containsKey("status") &&  (m.get("status") instanceof Boolean)) {
				if (((Boolean)m.get("status")) == false) {
			
					String errorMessage =null;
					try{
						errorMessage = (String)m.get("errorMessage");
					}catch(Exception ex ){
						_log.debug("getFailedStepName: could not obtain errorMessage propery from step map");
					}
									
					if (errorMessage ==null){
						errorMessage="Unknown error message";
					}
					
					return errorMessage ;
				}
			}

		}
		return null;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter what generateReport
	 * renders.
	 */
	@Override
	public List<Map<String, Object>> getSteps() {
		return steps;
	}

	/**
	 * Returns the fixed value -1; no duration is computed from startTime here.
	 */
	@Override
	public double getTotalTime() {
		return -1;
	}

	@Override
	public void setDeviceName(String deviceName) {
	}

	@Override
	public void setProjectName(String projectName) {
	}

	@Override
	public void setStatus(boolean status) {
	}

}
