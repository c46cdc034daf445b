/*
 * Builds the browser session form from the capability map, filling defaults when a key is absent:
 * an empty URL and false for No Reset. The map is filled once in the constructor and getFields
 * returns that same instance.
 */
package com.torlelin.capabilities.fields;

import com.torlelin.image.agent.appium.BrowserSettings;
import com.torlelin.lcmt.form.model.FieldListener;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;
import com.torlelin.utils.MessageBundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Browser session form: a URL text field, then a No Reset checkbox keyed by NO_RESET.
 */
public class BrowserCapabilityFields implements CapabilityFields {
    private LinkedHashMap<FormField, FieldValue> fields = new LinkedHashMap<>();

    public BrowserCapabilityFields(FieldListener provider, Map<BrowserSettings, Object> capabilities) {

        boolean instrument = (null != capabilities.get(BrowserSettings.LAUNCH)) ?
                (boolean) capabilities.get(BrowserSettings.LAUNCH) : false;

        boolean noResetApp = (null != capabilities.get(BrowserSettings.NO_RESET)) ?
                (boolean) capabilities.get(BrowserSettings.NO_RESET) : false;

        // A missing URL becomes an empty string rather than null; a present value must be a String
        // or the cast throws.
        String url = (null != capabilities.get(BrowserSettings.URL)) ?
                (String) capabilities.get(BrowserSettings.URL) : "";


        // Keyed by BrowserSettings.URL, so CapabilitiesController sends the field's string value
        // for it.
        FormField urlField = FormField.createTextField(provider, "", BrowserSettings.URL, false, null, null, "Please Enter URL ...", null, true);

        FormField noReset = FormField.createSimpleBooleanField(provider, BrowserSettings.NO_RESET,
                MessageBundle.getString("appium.capabilities.app.no.reset.app.short"), "No Reset", false, true);

        // Insertion order puts the URL row above the No Reset row.
        fields.put(urlField, FieldValue.ofString(url));
        fields.put(noReset, FieldValue.ofBoolean(noResetApp));

    }

    @Override
    public LinkedHashMap<FormField, FieldValue> getFields() {
        // Returns the live map, not a copy.
        return fields;
    }

}
