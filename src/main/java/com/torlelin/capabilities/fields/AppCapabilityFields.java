/*
 * Builds the ordered form for an app session: an Install checkbox, a No Reset checkbox only when
 * the selected device is Android, then an Instrument checkbox. Initial values come from the
 * capability map, with missing keys treated as false. The map is filled once in the constructor
 * and getFields returns that same instance.
 */
package com.torlelin.capabilities.fields;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appium.BrowserSettings;
import com.torlelin.image.agent.appium.AppiumManager;
import com.torlelin.lcmt.form.model.FieldListener;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;
import com.torlelin.utils.MessageBundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppCapabilityFields implements CapabilityFields {
    private LinkedHashMap<FormField, FieldValue> fields = new LinkedHashMap<>();

    public AppCapabilityFields(FieldListener provider, Map<BrowserSettings, Object> capabilities) {

        // A missing key gives false; a present value must be a Boolean or the cast throws
        // ClassCastException.
        boolean installApp = (null != capabilities.get(BrowserSettings.INSTALL)) ?
                (boolean) capabilities.get(BrowserSettings.INSTALL) : false;

        boolean launchAfterReset = (null != capabilities.get(BrowserSettings.NO_RESET)) ?
                (boolean) capabilities.get(BrowserSettings.NO_RESET) : false;

        boolean instrument = (null != capabilities.get(BrowserSettings.INSTRUMENT)) ?
                (boolean) capabilities.get(BrowserSettings.INSTRUMENT) : false;

        // The field key is the BrowserSettings value that CapabilitiesController casts back and
        // sends to AppiumManager when the checkbox changes.
        FormField install = FormField.createBooleanField(provider, BrowserSettings.INSTALL,
                MessageBundle.getString("appium.capabilities.app.install.short"), "Install",
                MessageBundle.getString("appium.capabilities.app.install"), false, true);
        fields.put(install, FieldValue.ofBoolean(installApp));

        // The device type is checked only at construction, so changing device later adds or
        // removes the No Reset row only after a new instance is built.
        if (DeviceType.ANDROID.equals(AppiumManager.MANAGER.getDeviceSelectionProvider().getSelectedDevice().getDeviceType())) {
            FormField noReset = FormField.createBooleanField(provider, BrowserSettings.NO_RESET,
                    MessageBundle.getString("appium.capabilities.app.no.reset.app.short"), "No Reset",
                    MessageBundle.getString("appium.capabilities.app.reset.app"), false, true);
            fields.put(noReset, FieldValue.ofBoolean(launchAfterReset));
        }

        FormField instrumented = FormField.createBooleanField(provider, BrowserSettings.INSTRUMENT,
                MessageBundle.getString("appium.capabilities.app.instrumented.short"), "Instrument",
                MessageBundle.getString("appium.capabilities.app.instrumented"), false, true);
        // LinkedHashMap insertion order sets the on-screen order: Install, then No Reset if
        // present, then Instrument.
        fields.put(instrumented, FieldValue.ofBoolean(instrument));

    }

    @Override
    public LinkedHashMap<FormField, FieldValue> getFields() {
        // Returns the live map, not a copy.
        return fields;
    }

}
