/*
 * Loads a saved report archive on a background thread and rebuilds the step table from it.
 * loadReport unzips the archive into a temp folder beside it and parses its report.xml. It builds
 * one ReportStep per step element, with that step's device screenshots and rectangles, and deletes
 * the temp folder once parsing ends. Failures are stored in errorMessage rather than thrown. done,
 * which runs after the background work, closes the progress dialog and shows that message. The
 * layout it reads is the one ReportSaver writes.
 */
package com.torlelin.image.report;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.NullDevice;
import com.torlelin.image.multiplier.Role;

import imagestudio.ProgressDialog;
import com.torlelin.imagestudio.model.FileUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ReportOpener extends SwingWorker {
	private ManualReportManager controller;
	private final ProgressDialog progressDialog;
	private final File reportFile;
	/**
	 * Set by the background work on failure and read in done; null means the load succeeded.
	 */
	private String errorMessage = null;
	
	public ReportOpener(ManualReportManager controller, File reportFile, ProgressDialog progressDialog) {
		this.controller = controller;
		this.progressDialog = progressDialog;
		this.reportFile = reportFile;
	}
	
	private Void loadReport() {
		controller.setReportFile(reportFile);
		ReportToolbar stepToolbar = controller.view.content.stepToolbar;
		// The file joins the toolbar's open list before unzipping, so it is listed even if loading
		// then fails.
		stepToolbar.openButton.addToList(this.reportFile);

		String reportName = reportFile.getName();
		// Drops the last dot-separated part and joins the rest without dots. For example,
		// my.run.zip becomes myrun, giving a temp folder named temp myrun; a name with no dot is
		// used whole.
		String [] nameSplit = reportName.split("\\.");
		if (nameSplit.length > 1) {
			reportName = "";
			for (int x = 0; x < nameSplit.length - 1; x++) {
				reportName += nameSplit[x];
			}
		}
		File reportDir = new File(reportFile.getParentFile(), "temp " + reportName);
		reportDir.mkdirs();
		try {
			com.torlelin.utils.FileUtils.unzip(reportFile, reportDir, true);
		} catch (IOException e) {
			errorMessage = "Can't unzip report file: " + e.getMessage();
			// This early return happens before the try whose finally deletes the folder, so the
			// folder is removed here.
			org.apache.commons.io.FileUtils.deleteQuietly(reportDir);
			return null;
		}
		ReportTableModel tableModel = controller.tableModel;
		tableModel.clear();
		ArrayList<ReportStep> stepList = new ArrayList<>();
		ReportStep[] steps;
		try {
			File reportXmlFile = new File(reportDir.getAbsolutePath(), "report.xml");
			File reportTempDir = new File(reportDir.getAbsolutePath(), "images");

			DocumentBuilder builder;
			Document doc = null;
			Element rootElement = null;
			NodeList events = null;
			DocumentBuilderFactory factory;
			factory = DocumentBuilderFactory.newInstance();
			// report files may come from elsewhere, so DOCTYPE declarations are refused
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
			
			// Only the "&#8" character-reference error is retried, after stripping "&#8;" from the
			// file. Any other parse error is rethrown and reported by the outer catch.
			try{
					doc = builder.parse(reportXmlFile);
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().contains("Character reference \"&#8\" is an invalid XML character")) {
					FileUtils.replaceInFile(reportXmlFile, "&#8;", "");			
					doc = builder.parse(reportXmlFile);
				} else {
					throw e;
				}
			}
			
			// Steps live under the first steps element. Its child nodes include whitespace text
			// nodes, hence the ELEMENT_NODE checks.
			rootElement = (Element) doc.getElementsByTagName("steps").item(0);		
			events = rootElement.getChildNodes();		
			
			// Counting element children first sizes the array. Each step is then stored at the
			// slot named by its own index element, so table order follows the saved index rather
			// than document order.
			int rows = 0;
			for (int i = 0; i < events.getLength(); i++) {
				if (events.item(i).getNodeType() == Node.ELEMENT_NODE) {
					rows++;
				}
			}
			steps = new ReportStep[rows];
			for (int i = 0; i < events.getLength(); i++) {
				if (events.item(i).getNodeType() == Node.ELEMENT_NODE) {					
					Element el = (Element) events.item(i);
					
					int stepIndex = Integer.parseInt(((Element)el.getElementsByTagName("index").item(0)).getTextContent());
					int id = Integer.parseInt(((Element)el.getElementsByTagName("id").item(0)).getTextContent());
					String description = ((Element)el.getElementsByTagName("description").item(0)).getTextContent();
					String time = ((Element)el.getElementsByTagName("time").item(0)).getTextContent();
					
					StepData data = new StepData(id, description);
					ReportStep reportStep = new ReportStep(data);
					reportStep.time = time;
					
					Element devicesElement = (Element) el.getElementsByTagName("devices").item(0);
					if (devicesElement != null) {
						NodeList devices = devicesElement.getElementsByTagName("device");
						for (int j = 0; j < devices.getLength(); j++) {
							if (devices.item(j).getNodeType() == Node.ELEMENT_NODE) {
								Element deviceElement = (Element) devices.item(j);
								String imgType = deviceElement.getAttribute("class");
								String role = null;
								if (AnalyzedCommandEvent.class.getName().equals(imgType)) {
									role = deviceElement.getElementsByTagName("multiplierRole").item(0).getTextContent();
								}
								// The serial number is the device element's first child, the text
								// node ReportSaver sets before it appends any child elements.
								String serialNumber = deviceElement.getChildNodes().item(0).getTextContent();
								
								BufferedImage img = null;
								Rectangle elementRectangle = null;
								// A screenshot is read only when the step marks one. A missing or
								// unreadable image is logged and leaves img null, so the step
								// still loads.
								if (deviceElement.getElementsByTagName("screenShot").getLength() > 0) {
									ManualReportManager._log.debug(" Loading: " + "img." + id + "." + serialNumber + ".PNG");
									try {
										img = ImageIO.read(new File(reportTempDir.getAbsolutePath(), "img." + id + "." + serialNumber + ".PNG"));
									} catch (Exception e) {
										ManualReportManager._log.error("Cannot read img file: " + "img." + id + "." + serialNumber + ".PNG. img will be null", e);
									}
									if (deviceElement.getElementsByTagName("rectangle").getLength() > 0) {
										String rect = ((Element) deviceElement.getElementsByTagName("rectangle").item(0)).getTextContent();
										// The text is x,y,width,height. For example, 10,20,300,40
										// gives a rectangle at (10,20) that is 300 wide and 40
										// high.
										elementRectangle = new Rectangle(Integer.parseInt(rect.split(",")[0]),
												Integer.parseInt(rect.split(",")[1]), Integer.parseInt(rect.split(",")[2]), 
												Integer.parseInt(rect.split(",")[3]));
									}
								}
								
								reportStep.devices.put(serialNumber, new AnalyzedImage(img, elementRectangle));
								// Command events get their saved multiplier role restored and are
								// marked not busy.
								if (AnalyzedCommandEvent.class.getName().equals(imgType)) {
									reportStep.devices.get(serialNumber).busy = false;
									reportStep.devices.get(serialNumber).rollMode = Role.valueOf(role);
								}
								
								// Serials unknown to both the device registry and this manager's
								// sessions get a NullDevice placeholder in deviceSessions, keyed
								// by that serial.
								AbstractDevice device = DeviceRegistry.getInstance().findDevice(serialNumber);
								if (device == null) {
									device = controller.deviceSessions.get(serialNumber);
								}
								if (device == null) {
									controller.deviceSessions.put(serialNumber, new NullDevice(serialNumber));
								}
							}
						}
					}
					steps[stepIndex] = reportStep;
				}
			}
		} catch (Exception e) {
			errorMessage = "Unable to open report file: " + e.getMessage();
			return null;
		} finally {
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(reportDir);
			} catch (IOException e) {
				ManualReportManager._log.error("Can't delete temp directory", e);
			}
		}
		for (ReportStep step: steps) {
			stepList.add(step);
		}
		// Rows reach the table only after the whole file has parsed without error.
		tableModel.setRows(stepList);
		return null;
	}
	
	@Override
	protected final void done() {
		progressDialog.dispose();
		super.done();
		if (errorMessage != null) {
			ImageStudioHelpers.reportError(errorMessage, "Open Report");
		}
	}
	
	@Override
	protected final Object doInBackground() {
		return loadReport();
	}
}
