/*
 * Writes the current step table to a report archive on a background thread. saveReport first
 * builds report.xml and the step images in a temp folder next to the target file. It then zips
 * that folder into the target, adds the target to the toolbar's open list and deletes the folder.
 * An error in either stage sets errorMessage, which done shows after closing the progress dialog.
 * The element names, image file names and rectangle format match what ReportOpener reads back.
 */
package com.torlelin.image.report;

import com.torlelin.License.ImageStudioHelpers;

import imagestudio.ProgressDialog;
import com.torlelin.imagestudio.model.FileUtils;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class ReportSaver extends SwingWorker {
	private ManualReportManager controller;
	private ProgressDialog progressDialog;
	private String errorMessage = null;
	private final ReportInfo reportInfo;
	
	public ReportSaver(ManualReportManager controller, ReportInfo reportInfo, ProgressDialog progressDialog) {
		this.controller = controller;
		this.reportInfo = reportInfo;
		this.progressDialog = progressDialog;
	}
	
	private Void saveReport() {
		ManualReportManager._log.debug("Save Report");
		// The temp folder name drops the last four characters of the file name; for example,
		// run1.zip gives temp run1.
		File reportDir = new File(reportInfo.reportFile.getParentFile(), "temp " + reportInfo.reportFile.getName().substring(0, reportInfo.reportFile.getName().length() - 4));
		try {	
			File reportXmlFile = new File(reportDir.getAbsolutePath(), "report.xml");
			reportDir.mkdirs();
			reportXmlFile.createNewFile();
			
			File reportTempDir = new File(reportDir.getAbsolutePath(), "images");
			reportTempDir.mkdirs();
			
			
			//save report.xml file		
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			
			Document doc = builder.newDocument();
			
			//add test
			Element rootElement = doc.createElement("test");
			doc.appendChild(rootElement);
			
			//add user
			Element user = doc.createElement("user");
			user.setTextContent(reportInfo.user);
			rootElement.appendChild(user);
			
			//add application
			Element application = doc.createElement("application");
			application.setTextContent(reportInfo.application);
			rootElement.appendChild(application);
			
			//add steps 
			Element stepsElement = doc.createElement("steps");
			rootElement.appendChild(stepsElement);
					
			// Indexes are 0-based positions in the table's entries. ReportOpener uses them to put
			// each step back in its row.
			int stepIndex = 0;
			ReportTableModel tableModel = controller.tableModel;
			for (ReportStep step : tableModel.entries) {
				
				Element stepEl = doc.createElement("step");
				stepsElement.appendChild(stepEl);
				
				Element index = doc.createElement("index");
				index.setTextContent(String.valueOf(stepIndex++));
				stepEl.appendChild(index);
				
				Element id = doc.createElement("id");
				id.setTextContent(String.valueOf(step.id));
				stepEl.appendChild(id);
				
				Element time = doc.createElement("time");
				time.setTextContent(step.time);
				stepEl.appendChild(time);
				
				Element description = doc.createElement("description");
				// Control characters that XML can't carry are removed first so the serialized file
				// stays parseable.
				description.setTextContent(stripInvalidXmlChars(step.getDescription()));
				stepEl.appendChild(description);
				
				if (step.devices != null) {
					Element devicesElement = doc.createElement("devices");
					stepEl.appendChild(devicesElement);
					
					Set<Entry<String, AnalyzedImage>> deviceImgSet = step.devices.entrySet();
					for (Entry<String, AnalyzedImage> deviceImg : deviceImgSet) {
						// A null image gets no device element at all.
						if (deviceImg.getValue() != null) {
							Element deviceElement = doc.createElement("device");
							// The serial is set as text before any child is appended, so it
							// becomes the element's first child, which is where ReportOpener reads
							// it.
							deviceElement.setTextContent(deviceImg.getKey());
							devicesElement.appendChild(deviceElement);
							// The class, role, screenshot and rectangle data are written only for
							// images flagged imageChanged; other images keep just their serial.
							if (deviceImg.getValue() != null && deviceImg.getValue().imageChanged) {
								deviceElement.setAttribute("class", deviceImg.getValue().getClass().getName());
								if (deviceElement.getAttribute("class").equals(AnalyzedCommandEvent.class.getName())) {
									AnalyzedCommandEvent img = (AnalyzedCommandEvent) deviceImg.getValue();
									Element roleEl = doc.createElement("multiplierRole");
									roleEl.setTextContent(img.rollMode.name());
									deviceElement.appendChild(roleEl);	
								}
								// The name is img.<step id>.<serial>.PNG, for example
								// img.3.ABC123.PNG, the same pattern the opener loads.
								File imageFile = new File(reportTempDir.getAbsolutePath(), "img." + step.id + "." + deviceImg.getKey() + ".PNG");
								deviceImg.getValue().saveImage(imageFile, false);
								
								// screenShot is written only if the image file now exists, so the
								// opener looks only for images that were saved.
								if (imageFile.exists()) {								
									Element screenShot = doc.createElement("screenShot");
									screenShot.setTextContent("yes");
									deviceElement.appendChild(screenShot);
								}
								Rectangle elementRectangle = deviceImg.getValue().getElementRectangle();
								if (elementRectangle != null) {
									Element rectangle = doc.createElement("rectangle");
									// Written as x,y,width,height, for example 10,20,300,40, which
									// the opener splits on commas.
									rectangle.setTextContent("" + elementRectangle.x + 
											"," + elementRectangle.y + "," + elementRectangle.width + "," + 
											elementRectangle.height);
									deviceElement.appendChild(rectangle);
								}						
							}
						}
					}
				}
			}
			DOMSource domSource = new DOMSource(doc);
			OutputStreamWriter str = new OutputStreamWriter(new FileOutputStream(reportXmlFile), "UTF-8");
			StreamResult streamResult = new StreamResult(str);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer;
			serializer = tf.newTransformer();			
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(domSource, streamResult);
			str.close();
		} catch (Exception e) {
			// Any failure while building returns before the zip step, so the target file is not
			// written.
			this.errorMessage = "Failed to save all the files for the report";
			ManualReportManager._log.debug(errorMessage);
			return null;
		} 
		try {
			//zip temp report folder into report file
			FileUtils.zip(reportDir, reportInfo.reportFile);
			
			ReportToolbar stepToolbar = controller.view.content.stepToolbar;
			stepToolbar.openButton.addToList(this.reportInfo.reportFile);
			
			//delete temp folder
			org.apache.commons.io.FileUtils.deleteDirectory(reportDir);
		} catch (IOException e) {
			this.errorMessage = "Failed to zip the report";
			ManualReportManager._log.debug(errorMessage);
		}
		return null;
	}

	@Override
	protected final void done() {
		progressDialog.dispose();
		super.done();
		if (errorMessage != null) {
			ImageStudioHelpers.reportError(errorMessage, "Save Report");
		}
	}

	/**
	 * Removes the C0 control characters that XML 1.0 forbids and keeps tab, line feed and carriage
	 * return. For example, a, a bell character, then b becomes ab. Null passes through unchanged.
	 */
	private static String stripInvalidXmlChars(String text) {
		return text == null ? null : text.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
	}

	@Override
	protected final Object doInBackground() {
		return saveReport();
	}
}
