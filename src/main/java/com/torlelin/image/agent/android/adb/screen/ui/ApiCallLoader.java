/*
 * Background loader for the API Call dialog. doInBackground runs loadMethods off the Swing thread,
 * and that fills xpath, methods and showEmptyMessage. done then runs on the Swing thread: it
 * disposes the progress dialog and either opens the call dialog or reports why there is nothing to
 * show.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.IosDeviceController;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.UniqueXPathGenerator;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.nativeuiapi.UiElementMethod;

import imagestudio.ElementUiApiCallDialog;
import imagestudio.ProgressDialog;

import javax.swing.SwingWorker;

final class ApiCallLoader extends SwingWorker {

	private ProgressDialog progressDialog;
	private String xpath;
	private final UiNode node;
	/**
	 * Stays null when the device is of another type or no element is found, which done reports as
	 * having no methods.
	 */
	private UiElementMethod[] methods = null;
	private boolean showEmptyMessage = true;
	private PropertiesDialog dialog;

	public ApiCallLoader(final PropertiesDialog propertiesDialog,
			UiNode hierarchyObject, ProgressDialog dlg) {
		this.dialog = propertiesDialog;
		node = hierarchyObject;
		progressDialog = dlg;
	}

	private Void loadMethods() {
		try {
			if (((dialog.device instanceof AndroidDeviceController
					| dialog.device instanceof IosDeviceController) 
					| dialog.device instanceof WindowsPhoneDevice)) {
				UniqueXPathGenerator generator = XPathUtils.createGenerator(node,
						1000);
				xpath = "xpath=" + generator.xpath;
				final Controller controller = new Controller(null, -1);
				controller.setDevice(dialog.device.getDeviceInfo().toString());

				controller.waitForElement("NATIVE", xpath, 0, 2000);
				IdentifiedElement element;
				if ((element = controller.getSt().getElement()) != null) {

					// The reflection property comes back as JSON, and Windows Phone devices use
					// their own parser for it.
					String getReflectionResult = dialog.device.performAction(
							element.getSearchElement(),
							ElementOperation.GET_PROPERTY, new String[] {
									"reflect:" }).getResult();
					if(dialog.device instanceof WindowsPhoneDevice){
						methods = UiElementMethod
								.initFromJSonWP(getReflectionResult);
					}else{
						methods = UiElementMethod
								.initFromJSon(getReflectionResult);
					}
				}
			}

		} catch (Throwable e) {
			// On any failure the re-instrument message replaces the no-methods one, because
			// showEmptyMessage is cleared. Throwables that are not Exceptions are rethrown after
			// logging and end the worker instead of returning null.
			dialog._log.error("Unexpected Error", e);
			ImageStudioHelpers
					.logInfo("Couldn't retrieve method list. Please re-instrument the application and try again.",
							"API Call");
			showEmptyMessage = false;
			if(!(e instanceof Exception) ) throw e;
		}
		return null;
	}

	@Override
	protected final void done() {
		progressDialog.dispose();
		// A non-null array, even an empty one, opens the call dialog with the xpath used for the
		// lookup.
		if (methods == null) {
			if (showEmptyMessage) {
				ImageStudioHelpers.logInfo(
						"There are no available methods for this element.",
						"API Call");
			}
		} else {
			ElementUiApiCallDialog apiCallDialog;
			(apiCallDialog = new ElementUiApiCallDialog(
					dialog.device, xpath, methods)).setVisible(true);
		}
		super.done();
	}

	@Override
	protected final Object doInBackground() {
		return loadMethods();
	}
}
