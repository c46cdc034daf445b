/*
 * Background worker that locates an element on the device by its unique XPath and asks the device
 * for the element's callable methods. doInBackground fills elementIdentification, methods and
 * showErrors. done then runs on the event thread: it closes the loading dialog and opens an API
 * call dialog, or shows a message. SwingWorker runs done only after doInBackground ends, so those
 * fields are complete when done reads them.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.ElementOperation;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.Controller;
import com.torlelin.nativeuiapi.UiElementMethod;
import com.torlelin.utils.Dialogs;

import imagestudio.ElementUiApiCallDialog;
import imagestudio.LoadingDialog;

import javax.swing.SwingWorker;

class FetchMethodsWorker extends SwingWorker<Void, Void> {
	String elementIdentification;
	UiElementMethod[] methods = null;
	private final com.torlelin.device.dump.ViewNode element;
	private LoadingDialog dialog;

	private boolean showErrors = true;

	final PropertiesDialog propertiesDialog;

	public FetchMethodsWorker(PropertiesDialog propertiesdialog, com.torlelin.device.dump.ViewNode viewnode, LoadingDialog loadingdialog) {
		super();
		propertiesDialog = propertiesdialog;
		element = viewnode;
		dialog = loadingdialog;
	}

	@Override
	protected Void doInBackground() {
		try {
			// Only these three device classes are handled; for any other device, methods stays
			// null and done reports that no methods are available.
			if (propertiesDialog.device instanceof com.torlelin.device.AndroidDeviceController || propertiesDialog.device instanceof com.torlelin.device.IosDeviceController || propertiesDialog.device instanceof com.torlelin.image.agent.wp.WindowsPhoneDevice) {
				com.torlelin.image.xpath.UniqueXPathGenerator generator = com.torlelin.image.xpath.XPathService.getInstance().newGenerator(element, 1000);
				elementIdentification = propertiesDialog.getPrefix() + generator.getXPath();
				Controller fetchHandler = new Controller("clientID:General:UI");
				fetchHandler.setDevice(propertiesDialog.device.getDeviceInfo().toString());
				fetchHandler.locate("NATIVE", elementIdentification, 0, 2000);
				// If locate returns null, methods stays null and the user sees the "no available
				// methods" message.
				IdentifiedElement result = fetchHandler.locate("NATIVE", elementIdentification, 0, 2000);

				if (result != null) {
					OperationResult methodsResponse = propertiesDialog.device.performAction(result.getSearchElement(), ElementOperation.GET_PROPERTY, "reflect:");
					// Devices of the WindowsPhoneDevice class have their response parsed by
					// initFromJSonWP; the other two types use initFromJSon.
					if (propertiesDialog.device instanceof com.torlelin.image.agent.wp.WindowsPhoneDevice)
						methods = UiElementMethod.initFromJSonWP(methodsResponse.getResult());
					else
						methods = UiElementMethod.initFromJSon(methodsResponse.getResult());
				}

			}
		} catch (Throwable t) {
			propertiesDialog._log.error("Unexpected Error", t);
			Dialogs.showMessage("Couldn't retrieve method list. Please re-instrument the application and try again.", "API Call");
			// Clearing showErrors stops done from adding a second, "no methods" message after this
			// failure message.
			showErrors = false;
			// Throwables that are not Exceptions are rethrown after being logged and reported;
			// SwingWorker still calls done afterwards.
			if (!(t instanceof Exception))
				throw t;
		}
		return null;
	}

	@Override
	protected void done() {
		// The loading dialog is disposed first, whatever the outcome.
		dialog.dispose();
		if (methods == null) {
			if (showErrors)
				Dialogs.showMessage("There are no available methods for this element.", "API Call");

		} else {
			ElementUiApiCallDialog apiCallDialog = new ElementUiApiCallDialog(propertiesDialog.device, elementIdentification, methods);
			apiCallDialog.setVisible(true);
		}
		super.done();
	}
}
