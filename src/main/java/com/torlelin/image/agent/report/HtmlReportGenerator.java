/*
 * Collects test steps as maps and turns them into an HTML page and an XML file in a report
 * directory. collectInfo numbers each step, stamps its time and appends it to the shared reports
 * list. generateReport copies bundled images, scripts and styles into images/, js/ and css/ under
 * outputDir, then walks the list once, adding each step to a DOM tree and filling in one of six
 * HTML step templates with String.replace on ${...} placeholders. It writes index.html and
 * report.xml last. setReportDir must come before generateReport, since every output path is
 * resolved against outputDir and its path is the return value.
 */
package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.licenseutil.LicenseManager;

import imagestudio.ImageStudioApp;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.FileUtils;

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
import java.util.Iterator;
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
 * Both collectInfo and generateReport are synchronized on the instance, so a step cannot be
 * numbered or appended while a report is being built from the list.
 */
public class HtmlReportGenerator implements Reporter {
	private static Logger _log = Logger.getLogger(HtmlReportGenerator.class);
	private File outputDir;
	/**
	 * One map per step, in the order collectInfo was called. The maps are the caller's own
	 * objects. Nothing in this class clears the list, so each generateReport call renders every
	 * step collected so far.
	 */
	private ArrayList<Map<String, Object>> reports = new ArrayList<>();
	private String title = null;
	private String projectPath = null;
	private String testName = null;
	/**
	 * Only used inside the synchronized collectInfo, so this shared SimpleDateFormat, which is not
	 * thread-safe, is never used by two threads at once.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Set through setFailed. When true, steps with an image use the link templates, where the
	 * command text links to the image, instead of showing the image inline.
	 */
	private boolean compactLayout = false;
	/**
	 * The last number handed out. The first step gets 1 because it is incremented before use.
	 */
	private int stepCount = 0;

	private String lastName = null;

	@Override
	public final synchronized int collectInfo(Map<String, Object> report, DeviceGenericInfo device) {
		// A time the caller already set is kept, so only steps without one get the current time,
		// such as "14:05:09".
		if (!report.containsKey("dtime")) {
			report.put("dtime", timeFormat.format(new Date()));
		}
		stepCount++;
		// Stored as a string because generateReport reads it back with String.valueOf and uses it
		// as the HTML anchor name and the StepText file suffix, for example step 3 gives <a
		// name="3"> and StepText3.txt.
		report.put("step", String.valueOf(stepCount));
		reports.add(report);
		return stepCount;
	}

	@Override
	public final synchronized String generateReport() {
		try {
			_log.info("Generate report: create static files");
			// Besides the bundled pictures, this directory also receives a copy of each step's
			// screenshot, so the relative "images/<name>" links in the page resolve.
			File imgDir = new File(outputDir, "images");
			imgDir.mkdirs();

			// Each resource is read from the classpath and saved under the same file name. The
			// only exception is the logo, which is always saved as logo.jpg.
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/images/index.html"), new File(imgDir, "index.html"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/images/lightbox-blank.gif"), new File(imgDir,
					"lightbox-blank.gif"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/images/lightbox-btn-close.gif"), new File(imgDir,
					"lightbox-btn-close.gif"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/images/lightbox-btn-next.gif"), new File(imgDir,
					"lightbox-btn-next.gif"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/images/lightbox-btn-prev.gif"), new File(imgDir,
					"lightbox-btn-prev.gif"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/images/lightbox-ico-loading.gif"), new File(imgDir,
					"lightbox-ico-loading.gif"));
			// The header template always points at images/logo.jpg, so this flag only decides
			// which bundled picture is saved under that name.
			if (ImageStudioApp.silk) {
				FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
						"com/torlelin/image/agent/report/images/mf_logo.jpg"), new File(imgDir, "logo.jpg"));
			} else {
				FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
						"com/torlelin/image/agent/report/images/logo.jpg"), new File(imgDir, "logo.jpg"));

			}

			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/images/main_bg.jpg"), new File(imgDir, "main_bg.jpg"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/images/steps_fail.jpg"), new File(imgDir, "steps_fail.jpg"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/images/steps_pass.jpg"), new File(imgDir, "steps_pass.jpg"));
			File jsDir = new File(outputDir, "js");
			jsDir.mkdirs();

			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/js/index.html"), new File(jsDir, "index.html"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/js/ie6pngfix.js"), new File(jsDir, "ie6pngfix.js"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/js/jquery.js"), new File(jsDir, "jquery.js"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/js/jquery.lightbox-0.5.min.js"), new File(jsDir,
					"jquery.lightbox-0.5.min.js"));

			File cssDir = new File(outputDir, "css");
			cssDir.mkdirs();

			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/css/index.html"), new File(cssDir, "index.html"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/css/iehacks.css"), new File(cssDir, "iehacks.css"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/css/jquery.lightbox-0.5.css"), new File(cssDir,
					"jquery.lightbox-0.5.css"));
			FileUtils.saveInputStreamToFile(HtmlReportGenerator.class.getClassLoader().getResourceAsStream(
					"com/torlelin/image/agent/report/css/style.css"), new File(cssDir, "style.css"));
			// The XML tree has a root <reports> holding title, project, user and machine_name,
			// followed by one <report> element per step.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			Document xmlReport = domBuilder.newDocument();
			Element reportsElement = xmlReport.createElement("reports");
			xmlReport.appendChild(reportsElement);

			Element titleElement = xmlReport.createElement("title");
			titleElement.setTextContent(title);
			reportsElement.appendChild(titleElement);

			Element projectPathElement = xmlReport.createElement("project");
			projectPathElement.setTextContent(projectPath);
			reportsElement.appendChild(projectPathElement);

			Element userNameElement = xmlReport.createElement("user");
			userNameElement.setTextContent(System.getProperty("user.name"));
			reportsElement.appendChild(userNameElement);

			Element machineNameElement = xmlReport.createElement("machine_name");
			try {
				// Falls back to "N/A" when the local host name cannot be resolved, so the report
				// still gets written.
				machineNameElement.setTextContent(InetAddress.getLocalHost().getHostName());
			} catch (UnknownHostException e) {
				machineNameElement.setTextContent("N/A");
			}
			reportsElement.appendChild(machineNameElement);
			// The whole page is built in memory and written to disk in one step after the loop.
			StringBuffer htmlReport = new StringBuffer();
			_log.debug("HTML apend header");
			// The title goes through escapeText, so null gives "". The project path has
			// backslashes turned into slashes before HTML escaping, so "C:\proj" shows as
			// "C:/proj". ${DEV} is always replaced with "".
			String str = headerTemplate;
			htmlReport.append(str.replace("${TITLE}", escapeText(title)).replace("${PROJECT}",
					projectPath == null ? "" : StringEscapeUtils.escapeHtml3(projectPath.replace('\\', '/'))).replace("${USER}",
					escapeText(System.getProperty("user.name"))).replace("${TNAME}", testName == null ? "" : StringEscapeUtils.escapeHtml3(testName))
					.replace("${DEV}", ""));
			// Every step goes into the XML tree, including steps that the report flag later hides
			// from the HTML page.
			for (Iterator it = reports.iterator(); it.hasNext();) {
				Map report = (Map) it.next();
				Element reportElement = xmlReport.createElement("report");
				reportsElement.appendChild(reportElement);

				File imageFile = null;
				String scenarioIndex = "";
				// The screenshot is copied only if the file exists, but the <imageFile> element is
				// added either way. A non-null imageFile later selects one of the image templates.
				if (report.containsKey("outFile")) {
					imageFile = new File(report.get("outFile").toString());
					if (imageFile.exists()) {
						FileUtils.copyFile(imageFile, new File(imgDir, imageFile.getName()));
					}

					Element imageFileElement = xmlReport.createElement("imageFile");
					imageFileElement.setTextContent(imageFile.getName());
					reportElement.appendChild(imageFileElement);
				}
				if (report.containsKey("scenarioIndex")) {
					// The value must be an Integer, or the cast fails and the whole report aborts
					// through the outer catch. For example, 3 gives "(#3) ".
					Integer val = (Integer) report.get("scenarioIndex");
					scenarioIndex = "(#" + val.toString() + ") ";
				}
				if (report.containsKey("text")) {
					Element textElement = xmlReport.createElement("text");
					textElement.setTextContent(String.valueOf(report.get("text")));
					reportElement.appendChild(textElement);
				}
				if (report.containsKey("found")) {
					Element foundElement = xmlReport.createElement("found");
					// Lowercased so that a Boolean TRUE and a string "True" both come out as
					// "true".
					foundElement.setTextContent(report.get("found").toString().toLowerCase());
					reportElement.appendChild(foundElement);
				}
				Element txtElement = xmlReport.createElement("line");
				// The line is escaped once here and reused in both the XML and HTML output. A
				// missing logLine becomes the text "null".
				String line = escapeText(String.valueOf(report.get("logLine")));
				String num = String.valueOf(report.get("step"));
				// str is reused here as the time prefix for the templates, for example "14:05:09:
				// ".
				str = String.valueOf(report.get("dtime") + ":   ");
				txtElement.setTextContent(line);
				reportElement.appendChild(txtElement);

				Element statusElement = xmlReport.createElement("status");
				// Every step needs a status, or toString throws and the report aborts. The XML
				// keeps the lowercased raw value, while the HTML class is "pass" only for "true"
				// and "fail" for anything else, so "TRUE" gives pass and "error" gives fail.
				String statusBox = report.get("status").toString().toLowerCase();
				statusElement.setTextContent(statusBox);

				if (statusBox.equals("true")) {
					statusBox = "pass";
				} else {
					statusBox = "fail";
				}

				reportElement.appendChild(statusElement);
				// A step with report set to false stays in the XML but gets no HTML block. The
				// value must be a Boolean.
				if (report.containsKey("report")) {
					if (((Boolean) report.get("report")).booleanValue() == false) {
						continue;
					}
				}
				String text = (String) report.get("text");
				if (text != null) {
					// Empty text is treated like no text, so it produces no Result section and no
					// StepText file.
					if (text.isEmpty()) {
						text = null;
					}
				}
				String textLink = null;
				if (text != null) {
					File textFile;
					String szfilename = ".txt";
					// The comparison uses the escaped line. It still matches because escapeText
					// leaves single spaces as plain spaces.
					if ((line != null) && (line.equalsIgnoreCase("collect monitors information"))) {
						szfilename = ".csv";
					}
					// File names follow the step number, for example StepText7.txt or
					// StepText7.csv, written directly into outputDir next to index.html.
					textFile = new File(outputDir, "StepText" + num + szfilename);
					String mText = String.valueOf(report.get("text"));
					File mFile = textFile;
					try {
						BufferedWriter out = new BufferedWriter(new FileWriter(mFile));
						try {
							out.write(mText);
						} finally {
							out.close();
						}
					} catch (IOException e) {
						// A write failure is only logged. The step still links to the file name.
						_log.error("Failed to write to file " + mFile, e);
					}

					String tHtml = StringEscapeUtils.escapeHtml3(text);
					// Each line break becomes a visible <br> while keeping a newline in the
					// source.
					tHtml = tHtml.replaceAll("\\r\\n", "<br>\n").replaceAll("\\n", "<br>\n");
					int index = tHtml.indexOf("<br>");
					// For text "ok\nmore" in step 4, the HTML is "ok<br>\nmore", the part before
					// the first <br> is "ok", and the link is <a
					// href="StepText4.txt">ok...</a><br>. Single-line text is shown inline,
					// escaped.
					if (index >= 0) {
						String subText = tHtml;

						// multi-line results show only the first line, linked to the full text file
						subText = subText.split("<br>")[0];
						textLink = "<a href=\"" + textFile.getName() + "\">" + subText + "...</a><br>";
					} else {
						textLink = tHtml;
					}
				}

				String path = (String) report.get("path");
				if (path != null) {
					if (path.isEmpty() == false) {
						textLink = "<a href=\"file:///" + StringEscapeUtils.escapeHtml3(path) + "\">Device Log</a><br>";
					}
				}
				if (imageFile != null) {
					String imgSrc = StringEscapeUtils.escapeHtml3("images/" + imageFile.getName());
					// compactLayout picks the link templates. Otherwise the image is shown inline
					// and opens in the lightbox.
					if (compactLayout == true) {
						int width = 0;
						String imgWidth = "";
						String imgHight = "";
						if (report.containsKey("img.width")) {
							// The width must parse as an int, or the report aborts. Widths over
							// 800 get width="800", so 1080 is shrunk to 800 while 640 gets no
							// attribute and shows at its natural size. ${HIGHT} is always filled
							// with "".
							width = Integer.parseInt(report.get("img.width").toString());
						}
						if (report.containsKey("img.hight")) {
							int hight = Integer.parseInt(report.get("img.hight").toString());
						}
						if (width > 800) {
							imgWidth = "width=\"800\"";
						}
						if (textLink != null) {
							// ${STEP} is empty for the "End Test" line, in multiDevice mode and
							// for scenario 0. Otherwise it is the prefix, so scenario 2 shows
							// "(#2) 14:05:09:   Command:".
							htmlReport.append(stepLinkTextTemplate.replace("${STATUS}", statusBox)
									.replace("${LINE}", line).replace("${IMG}", imgSrc)
									.replace("${INDEX}", num).replace("${WIDTH}", imgWidth).replace("${HIGHT}", imgHight)
									.replace(
											"${STEP}",
											((line.equals("End Test")) || ImageStudioApp.multiDevice
													|| (scenarioIndex.equals("(#0) ")) ? "" : scenarioIndex))
									.replace("${TIME}", str).replace("${TEXT}", textLink));
						} else {
							htmlReport.append(stepLinkTemplate.replace("${STATUS}", statusBox).replace("${LINE}", line)
									.replace("${IMG}", imgSrc).replace("${INDEX}", num)
									.replace("${WIDTH}", imgWidth).replace("${HIGHT}", imgHight)
									.replace(
											"${STEP}",
											((line.equals("End Test")) || ImageStudioApp.multiDevice
													|| (scenarioIndex.equals("(#0) ")) ? "" : scenarioIndex))
									.replace("${TIME}", str));
						}
					} else {
						// Uses the same sizing rule as the compact branch above.
						int width = 0;
						String imgWidth = "";
						String imgHight = "";
						if (report.containsKey("img.width")) {
							width = Integer.parseInt(report.get("img.width").toString());
						}
						if (report.containsKey("img.hight")) {
							int hight = Integer.parseInt(report.get("img.hight").toString());
						}
						if (width > 800) {
							imgWidth = "width=\"800\"";
						}
						if (textLink != null) {
							htmlReport.append(stepImageTextTemplate.replace("${STATUS}", statusBox)
									.replace("${LINE}", line).replace("${IMG}", imgSrc)
									.replace("${INDEX}", num).replace("${WIDTH}", imgWidth).replace("${HIGHT}", imgHight)
									.replace(
											"${STEP}",
											((line.equals("End Test")) || ImageStudioApp.multiDevice
													|| (scenarioIndex.equals("(#0) ")) ? "" : scenarioIndex))
									.replace("${TIME}", str).replace("${TEXT}", textLink));
						} else {
							htmlReport.append(stepImageTemplate.replace("${STATUS}", statusBox).replace("${LINE}", line)
									.replace("${IMG}", imgSrc).replace("${INDEX}", num)
									.replace("${WIDTH}", imgWidth).replace("${HIGHT}", imgHight)
									.replace(
											"${STEP}",
											((line.equals("End Test")) || ImageStudioApp.multiDevice
													|| (scenarioIndex.equals("(#0) ")) ? "" : scenarioIndex))
									.replace("${TIME}", str));
						}
					}
				} else {
					// Steps without an image use the text template when there is a result or log
					// link, and the plain template otherwise.
					if (textLink != null) {
						htmlReport.append(stepTextTemplate.replace("${STATUS}", statusBox).replace("${LINE}", line)
								.replace("${TIME}", str)
								.replace(
										"${STEP}",
										((line.equals("End Test")) || ImageStudioApp.multiDevice
												|| (scenarioIndex.equals("(#0) ")) ? "" : scenarioIndex))
								.replace("${INDEX}", num).replace("${TEXT}", textLink));
					} else {
						htmlReport.append(stepPlainTemplate.replace("${STATUS}", statusBox).replace("${LINE}", line)
								.replace("${TIME}", str)
								.replace(
										"${STEP}",
										((line.equals("End Test")) || ImageStudioApp.multiDevice
												|| (scenarioIndex.equals("(#0) ")) ? "" : scenarioIndex))
								.replace("${INDEX}", num));

					}
				}
			}
			// The footer closes the divs, body and html that the header left open.
			htmlReport.append(footerTemplate);

			// Opened with append set to false, so each call replaces any earlier index.html.
			FileWriter reportFile = new FileWriter(new File(outputDir, "index.html"), false);
			try {
				reportFile.write(htmlReport.toString());
			} finally {
				reportFile.close();
			}

			DOMSource source = new DOMSource(xmlReport);
			// The XML is written as UTF-8, independent of the HTML page's encoding.
			OutputStreamWriter fstream = new OutputStreamWriter(new FileOutputStream(new File(outputDir, "report.xml")),
					"UTF-8");

			try {
				StreamResult result = new StreamResult(fstream);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				// An identity Transformer serializes the DOM tree, with indentation turned on so
				// report.xml is readable.
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.transform(source, result);
			} finally {
				fstream.close();
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
			throw new RuntimeException(e);
		}

		// Returns the directory, not index.html. The page and report.xml sit directly inside it.
		return outputDir.getPath();
	}

	@Override
	public final File getReportDir() {
		return outputDir;
	}

	@Override
	public final void setReportDir(File dir) {
		this.outputDir = dir;
		if (!this.outputDir.exists()) {
			this.outputDir.mkdirs();
		}
	}

	@Override
	public final void setApplicationTitle(String title) {
		this.title = title;
	}

	@Override
	public final void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	@Override
	public final void setFailed(boolean compactLayout) {
		this.compactLayout = compactLayout;
	}

	/**
	 * Escapes text for the HTML body. Null gives "", and a leading "html:" marker passes the rest
	 * through raw, so "html:<b>x</b>" gives "<b>x</b>". Newlines become <br/>, while carriage
	 * returns and other characters below 160 are copied unchanged. For example, "a   b" becomes "a
	 * &nbsp; b" and 'é' (233) becomes "&#233;".
	 */
	private static String escapeText(String text) {
		if (text == null) {
			return "";
		}
		if (text.startsWith("html:")) {
			return text.substring(5);
		}
		StringBuffer buff = new StringBuffer(text.length());
		boolean wasSpace = false;
		// Each char is a UTF-16 code unit, so the loop looks at surrogate halves separately.
		for (int i = 0, len = text.length(); i < len; i++) {
			char c = text.charAt(i);
			if (c == ' ') {
				// alternate plain spaces and &nbsp; so runs of spaces are kept
				if (wasSpace) {
					buff.append("&nbsp;");
					wasSpace = false;
				} else {
					buff.append(' ');
					wasSpace = true;
				}
			} else {
				wasSpace = false;
				if (c == '"') {
					buff.append("&quot;");
				} else if (c == '&') {
					buff.append("&amp;");
				} else if (c == '<') {
					buff.append("&lt;");
				} else if (c == '>') {
					buff.append("&gt;");
				} else if (c == '\n') {
					buff.append("<br/>");
				} else {
					// Masking with 0xffff gives the char's unsigned value, so ci runs from 0 to
					// 65535.
					int ci = 0xffff & c;
					if (ci < 160) {
						buff.append(c);

					} else {
						// use a numeric character reference
						buff.append("&#");
						// The reference is built per code unit, so a character outside the Basic
						// Multilingual Plane becomes two references, for example U+1F600 becomes
						// "&#55357;&#56832;".
						buff.append(new Integer(ci).toString());
						buff.append(';');
					}
				}
			}
		}
		return buff.toString();
	}

	@Override
	public final void setTestName(String name) {
		this.testName = name;
	}

	/**
	 * This and the templates below are built once when the class loads, from ImageStudioApp.silk,
	 * pname and multiDevice. Later changes to those fields do not change the page.
	 */
	private static String url = ImageStudioApp.silk ? "www.globex.example" : "www.acme.example";
	/**
	 * Holds the placeholders ${TITLE}, ${PROJECT}, ${USER}, ${TNAME} and ${DEV}. In multiDevice
	 * mode the title and project rows are dropped and a Devices row takes the place of Test Name.
	 * The summary block sits inside an HTML comment and never shows. The template leaves the
	 * wrapper and middle divs open for the steps.
	 */
	private static String headerTemplate = "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">"
			+ LicenseManager.lineSeparator
			+ "\t  <head>"
			+ LicenseManager.lineSeparator
			+ "    <title>"
			+ (ImageStudioApp.silk ? "Globex " : "Acme ")
			+ ImageStudioApp.pname
			+ " Report</title>"
			+ LicenseManager.lineSeparator
			+ "    <meta name=\"robots\" content=\"index, follow\" />"
			+ LicenseManager.lineSeparator
			+ "    <meta http-equiv=\"Content-Type\"" + LicenseManager.lineSeparator + "    content=\"text/html; "
			+ "charset=iso-8859-1\" />" + LicenseManager.lineSeparator + "    <meta name=\"author\" "
			+ "content=\"RapidxHTML\" />" + LicenseManager.lineSeparator + "    <link href=\"css/style.css\" "
			+ "rel=\"stylesheet\" type=\"text/css\" />" + LicenseManager.lineSeparator + "    <!--[if lte IE 7]><link "
			+ "href=\"css/iehacks.css\" rel=\"stylesheet\" type=\"text/css\" /><![endif]-->"
			+ LicenseManager.lineSeparator + "    <script type=\"text/javascript\" src=\"js/jquery.js\"></script>"
			+ LicenseManager.lineSeparator + "    <!--[if IE 6]>" + LicenseManager.lineSeparator
			+ "  <script type=\"text/javascript\" src=\"js/ie6pngfix.js\"></script>" + LicenseManager.lineSeparator
			+ "  <script type=\"text/javascript\">" + LicenseManager.lineSeparator
			+ "    DD_belatedPNG.fix('img, ul, ol, li, div, p, a, h1, h2, h3, h4, h5, h6, span, input');"
			+ LicenseManager.lineSeparator + "  </script>" + LicenseManager.lineSeparator + "  <![endif]-->"
			+ LicenseManager.lineSeparator + "    <script type=\"text/javascript\"" + LicenseManager.lineSeparator
			+ "    src=\"js/jquery.lightbox-0.5.min.js\"></script>" + LicenseManager.lineSeparator
			+ "    <link rel=\"stylesheet\" type=\"text/css\"" + LicenseManager.lineSeparator
			+ "    href=\"css/jquery.lightbox-0.5.css\" media=\"screen\" />" + LicenseManager.lineSeparator
			+ "    <script type=\"text/javascript\">$(function() {" + LicenseManager.lineSeparator
			+ "    $('a[@rel*=lightbox]').lightBox(); });</script>" + LicenseManager.lineSeparator + "  </head>"
			+ LicenseManager.lineSeparator + "  <body>" + LicenseManager.lineSeparator
			+ "    <!-- wrapper -->" + LicenseManager.lineSeparator + "    <div class=\"rapidxwpr\">"
			+ LicenseManager.lineSeparator + "      <!-- header -->" + LicenseManager.lineSeparator
			+ "      <div id=\"header\">" + LicenseManager.lineSeparator + "        <!-- logo -->"
			+ LicenseManager.lineSeparator + "        <div class=\"logo\">" + LicenseManager.lineSeparator
			+ "          <a href=\"index.html\">" + LicenseManager.lineSeparator
			+ "            <img src=\"images/logo.jpg\" alt=\"Home\" title=\"Home\" />" + LicenseManager.lineSeparator
			+ "          </a>" + LicenseManager.lineSeparator
			+ "        </div>" + LicenseManager.lineSeparator
			+ "        <!-- / logo -->" + LicenseManager.lineSeparator
			+ "        <!-- website url -->" + LicenseManager.lineSeparator
			+ "        <div class=\"website_url\">" + url
			+ "</div>" + LicenseManager.lineSeparator
			+ "        <!-- / website url -->" + LicenseManager.lineSeparator
			+ "      </div>" + LicenseManager.lineSeparator
			+ "      <!-- / header -->" + LicenseManager.lineSeparator
			+ "      <!-- main body -->" + LicenseManager.lineSeparator
			+ "      <div id=\"middle\">" + LicenseManager.lineSeparator
			+ "        <!-- user options -->" + LicenseManager.lineSeparator
			+ "        <!-- / user options -->" + LicenseManager.lineSeparator
			+ "        <!-- main -->" + LicenseManager.lineSeparator + "        <div class=\"main\">"
			+ LicenseManager.lineSeparator + "          <h1>Execution Report</h1>" + LicenseManager.lineSeparator
			+ "          <div class=\"main_content\">" + LicenseManager.lineSeparator
			+ (ImageStudioApp.multiDevice ? ""
					: "            <p>" + LicenseManager.lineSeparator
							+ "            <span class=\"title\">Tested Application: </span>${TITLE}</p>"
							+ LicenseManager.lineSeparator + "            <p>" + LicenseManager.lineSeparator
							+ "            <span class=\"title\">Project Path: </span>${PROJECT}</p>")
			+ LicenseManager.lineSeparator + "            <p>" + LicenseManager.lineSeparator
			+ "            <span class=\"title\">User: </span>${USER}</p>" + LicenseManager.lineSeparator
			+ "            <p>"
			+ LicenseManager.lineSeparator
			+ (ImageStudioApp.multiDevice ? "            <span class=\"title\">Devices: </span>${DEV}</p>"
					+ LicenseManager.lineSeparator + "            <p>" + LicenseManager.lineSeparator
					: "            <span class=\"title\">Test Name: </span>${TNAME}</p>")
			+ LicenseManager.lineSeparator + "            <!--div class=\"summary\">"
			+ LicenseManager.lineSeparator + "            <span class=\"title\">Summary:</span>85% success / 7 Test"
			+ LicenseManager.lineSeparator + "            Steps Failed</div-->" + LicenseManager.lineSeparator
			+ "          </div>" + LicenseManager.lineSeparator + "        </div>" + LicenseManager.lineSeparator;

	/**
	 * Closes the middle div, wrapper, body and html that the header opened.
	 */
	private static String footerTemplate = "      </div>" + LicenseManager.lineSeparator
			+ "<!-- / main body -->" + LicenseManager.lineSeparator + "</div>" + LicenseManager.lineSeparator
			+ "<!-- / wrapper -->" + LicenseManager.lineSeparator + "</body>" + LicenseManager.lineSeparator
			+ "</html>" + LicenseManager.lineSeparator;

	/**
	 * Used for a step with an image and no result text in the normal layout. ${IMG} is both the
	 * lightbox href and the img src, and rel="lightbox" is what the header's script looks for.
	 */
	private static String stepImageTemplate = "<!-- steps -->" + LicenseManager.lineSeparator
			+ "<div class=\"steps\">" + LicenseManager.lineSeparator
			+ "  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"
			+ LicenseManager.lineSeparator
			+ "  <div class=\"step_details\">"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">Command Description</span>"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">${STEP}${TIME}Command:</span>${LINE}"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  <p>"
			+ LicenseManager.lineSeparator
			+ "    <a href=\"${IMG}\" rel=\"lightbox\">"
			+ LicenseManager.lineSeparator
			+ "      <img ${WIDTH} ${HIGHT} src=\"${IMG}\" alt=\"\" />"
			+ LicenseManager.lineSeparator
			+ "    </a>"
			+ LicenseManager.lineSeparator
			+ "  </p></div>"
			+ LicenseManager.lineSeparator
			+ "</div>"
			+ LicenseManager.lineSeparator
			+ "<!-- / steps -->"
			+ LicenseManager.lineSeparator
			+ "";
	/**
	 * Same as stepImageTemplate, plus a Result section holding ${TEXT} above the image.
	 */
	private static String stepImageTextTemplate = "<!-- steps -->" + LicenseManager.lineSeparator
			+ "<div class=\"steps\">" + LicenseManager.lineSeparator
			+ "  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"
			+ LicenseManager.lineSeparator
			+ "  <div class=\"step_details\">"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">Command Description</span>"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">${STEP}${TIME}Command:</span>${LINE}"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">Result:</span>"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  ${TEXT}"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  <p>"
			+ LicenseManager.lineSeparator
			+ "    <a href=\"${IMG}\" rel=\"lightbox\">"
			+ LicenseManager.lineSeparator
			+ "      <img ${WIDTH} ${HIGHT} src=\"${IMG}\" alt=\"\" />"
			+ LicenseManager.lineSeparator
			+ "    </a>"
			+ LicenseManager.lineSeparator
			+ "  </p></div>"
			+ LicenseManager.lineSeparator
			+ "</div>"
			+ LicenseManager.lineSeparator
			+ "<!-- / steps -->"
			+ LicenseManager.lineSeparator
			+ "";
	/**
	 * The compact variant: the command line itself links to the image and no image is shown. It
	 * has no ${WIDTH} or ${HIGHT}, so those replacements change nothing.
	 */
	private static String stepLinkTemplate = "<!-- steps -->" + LicenseManager.lineSeparator
			+ "<div class=\"steps\">" + LicenseManager.lineSeparator
			+ "  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"
			+ LicenseManager.lineSeparator
			+ "  <div class=\"step_details\">"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">Command Description</span>"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">${STEP}${TIME}Command:</span><a href=\"${IMG}\">${LINE}</a>"
			+ LicenseManager.lineSeparator + "  </div>" + LicenseManager.lineSeparator + "</div>"
			+ LicenseManager.lineSeparator + "<!-- / steps -->" + LicenseManager.lineSeparator + "";
	/**
	 * The compact variant with a Result section holding ${TEXT} below the linked command line.
	 */
	private static String stepLinkTextTemplate = "<!-- steps -->" + LicenseManager.lineSeparator
			+ "<div class=\"steps\">" + LicenseManager.lineSeparator
			+ "  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"
			+ LicenseManager.lineSeparator
			+ "  <div class=\"step_details\">"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">Command Description</span>"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">${STEP}${TIME}Command:</span><a href=\"${IMG}\">${LINE}</a>"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">Result:</span>"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  ${TEXT}"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  </div>"
			+ LicenseManager.lineSeparator
			+ "</div>"
			+ LicenseManager.lineSeparator
			+ "<!-- / steps -->"
			+ LicenseManager.lineSeparator
			+ "";
	/**
	 * Used for a step with no image and no result. The time and line sit in one title span with no
	 * "Command:" label.
	 */
	private static String stepPlainTemplate = "<!-- steps -->" + LicenseManager.lineSeparator
			+ "<div class=\"steps\">" + LicenseManager.lineSeparator
			+ "  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"
			+ LicenseManager.lineSeparator
			+ "  <div class=\"step_details\">"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">${STEP}${TIME}${LINE}</span>"
			+ LicenseManager.lineSeparator
			+ "  <br/>"
			+ LicenseManager.lineSeparator
			+ "  </div>"
			+ LicenseManager.lineSeparator
			+ "</div>"
			+ LicenseManager.lineSeparator
			+ "<!-- / steps -->"
			+ LicenseManager.lineSeparator
			+ "";
	/**
	 * Same as stepPlainTemplate, plus a Result section holding ${TEXT}.
	 */
	private static String stepTextTemplate = "<!-- steps -->" + LicenseManager.lineSeparator + "<div class=\"steps\">"
			+ LicenseManager.lineSeparator
			+ "  <h2 class=\"${STATUS}\"><a name=\"${INDEX}\">Step ${INDEX}:</a></h2>"
			+ LicenseManager.lineSeparator
			+ "  <div class=\"step_details\">"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">${STEP}${TIME}${LINE}</span>"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  <span class=\"title\">Result:</span>"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  ${TEXT}"
			+ LicenseManager.lineSeparator
			+ "  <br />"
			+ LicenseManager.lineSeparator
			+ "  </div>"
			+ LicenseManager.lineSeparator
			+ "</div>"
			+ LicenseManager.lineSeparator
			+ "<!-- / steps -->"
			+ LicenseManager.lineSeparator + "";
}
