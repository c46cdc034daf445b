/*
 * Maps widget class names from Android, iOS and Windows Phone dumps to the command a single click
 * on that widget becomes. ActionAnalyzer looks up a node's class or inherited class here, and the
 * entries mapped to ClickWebElementAction also mark a tree as web content.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.actions.CheckCommand;
import com.torlelin.image.deviceactions.analyzer.actions.ClickCommand;
import com.torlelin.image.deviceactions.analyzer.actions.ClickWebElementAction;
import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;
import com.torlelin.image.deviceactions.analyzer.actions.SlideAction;

import java.util.HashMap;

final class ClickCommandMap extends HashMap<String, Class<? extends DeviceCommand>> {
	
	ClickCommandMap() {
		//android
		put("android.widget.SeekBar", SlideAction.class);
		// Check boxes, toggle buttons and switches become CheckCommand on every platform listed.
		put("android.widget.CheckBox", CheckCommand.class);
		put("android.widget.ToggleButton", CheckCommand.class);
		put("android.widget.Button", ClickCommand.class);
		put("android.widget.EditText", ClickCommand.class);
		put("android.widget.TextView", ClickCommand.class);
		put("android.widget.CheckedTextView", ClickCommand.class);
		put("android.widget.Spinner", ClickCommand.class);
		put("android.widget.RadioButton", ClickCommand.class);
		put("com.imdb.mobile.view.ClickableRelativeLayout", ClickCommand.class);
		// Any node with one of the classes mapped to ClickWebElementAction makes containsWebView,
		// and so isWebContext, report web content. Keys must match the dump's class name exactly,
		// and a class missing here sends findMappedNode on to the node's parent.
		put("android.webkit.WebView", ClickWebElementAction.class);
		put("org.apache.cordova.CordovaWebView", ClickWebElementAction.class);
		
		//iphone
	    put("UISwitch", CheckCommand.class); 
		put("UIButton", ClickCommand.class);
		put("UIAlertButton", ClickCommand.class);
		put("UINavigationButton", ClickCommand.class);
		put("UISegment", ClickCommand.class);
		put("UIRoundedRectButton", ClickCommand.class);
		put("UITextField", ClickCommand.class);
		put("UISearchBarTextField", ClickCommand.class);
		put("UIWebView", ClickWebElementAction.class);
		put("UIWebBrowserView", ClickWebElementAction.class);
		put("UIAButton", ClickCommand.class);
		put("UIAElement", ClickCommand.class);
		put("UIAKey", ClickCommand.class);
		put("UIAImage", ClickCommand.class);

        //windows
		put("CheckBox", CheckCommand.class);
        put("RadioButton", ClickCommand.class);
        put("ToggleSwitch", CheckCommand.class);
		put("WebBrowser", ClickWebElementAction.class);

	}

}
