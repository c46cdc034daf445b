/*
 * Keeps one CapabilityFields model, starting with the no-app set, and shows its fields in a
 * FieldsPanel added to the parent at construction. When AppiumManager reports new settings, the
 * model is replaced according to the app type and the panel rebuilt. When a field changes, its key
 * is cast to BrowserSettings and the converted value is sent to the manager. Capability commands
 * from the manager replace the scenario's existing capability steps.
 */
package com.torlelin.capabilities;

import com.torlelin.capabilities.fields.AppCapabilityFields;
import com.torlelin.capabilities.fields.BrowserCapabilityFields;
import com.torlelin.capabilities.fields.CapabilityFields;
import com.torlelin.capabilities.fields.NoAppCapabilityFields;
import com.torlelin.image.agent.appium.BrowserSettings;
import com.torlelin.image.agent.appium.CapabilitiesListener;
import com.torlelin.image.agent.appium.AppiumManager;
import com.torlelin.image.agent.appium.IosAppSettings;
import com.torlelin.lcmt.form.model.FieldListener;
import com.torlelin.lcmt.form.model.FieldOperation;
import com.torlelin.lcmt.form.model.FieldResult;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;
import com.torlelin.lcmt.form.ui.panel.FormPanel;

import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptStep;

import java.util.List;

import javax.swing.JPanel;

/**
 * Bridges the capability form and AppiumManager: field edits go out to the manager, and
 * capability changes from the manager rebuild the form.
 */
public class CapabilitiesController implements CapabilitiesListener, FieldListener {
    private FormPanel fieldsPanel;
    /**
     * Used until the first onCapabilitiesChanged call replaces it.
     */
    private CapabilityFields fields = new NoAppCapabilityFields();

    public CapabilitiesController(JPanel parent) {
        // The panel must exist before refresh pushes the fields into it.
        buildPanel(parent);
        refresh();
    }

    private void buildPanel(JPanel parent) {
        fieldsPanel = new FieldsPanel();
        parent.add(fieldsPanel);
    }

    private void refresh() {
        fieldsPanel.update(fields.getFields());
    }

    @Override
    public void operationPerformed(String key, Object value) {
    }

    @Override
    public FieldResult valueChanged(FieldOperation op, FormField field, FieldValue value, Object additional) {
        // Only REMOVE, COMPLETE and SET are forwarded; every field shown must be keyed by a
        // BrowserSettings value or the cast throws ClassCastException.
        switch (op) {
            case REMOVE:
            case COMPLETE:
            case SET:
                BrowserSettings setting = (BrowserSettings) field.key;
                AppiumManager.MANAGER.updateCapability(setting, capabilityValue(setting, value));
                break;
        }
        return new FieldResult(null);
    }


    @Override
    public synchronized void onCapabilitiesChanged(IosAppSettings settings) {
        // An unmatched app type keeps the current fields but still refreshes the panel;
        // synchronized makes concurrent notifications replace the model and refresh one at a time.
        switch (settings.getAppType()) {

            case APP:
                fields = new AppCapabilityFields(this, settings.getCapabilities());
                break;
            case BROWSER:
                fields = new BrowserCapabilityFields(this, settings.getCapabilities());
                break;
            case NO_APP:
                fields = new NoAppCapabilityFields();
                break;
            default:
                break;

        }

        refresh();
    }

    /**
     * Checkbox settings send the boolean part of the value; URL and every other setting send the
     * string part.
     */
    private Object capabilityValue(BrowserSettings setting, FieldValue value) {
        switch (setting) {
            case INSTALL:
            case INSTRUMENT:
            case LAUNCH:
            case NO_RESET:
                return value.booleanValue;

            case URL:
                return value.string;
            default:
                return value.string;
        }
    }

    @Override
    public void onCapabilityCommands(List<ScriptStep> capabilities) {
        // Existing capability steps are cleared first so repeated notifications do not pile up
        // copies.
        ScenarioUpdater.getInstance().resetAppiumCapabilitiesCommands();
        capabilities.forEach(this::addCapabilityCommand);
    }

    private void addCapabilityCommand(ScriptStep command) {
        // Each step is flagged as a capability command before it is added, so the next reset can
        // find and clear it.
        command.setCapabilityCommand(true);
        ScenarioUpdater.getInstance().addCommand(command, 0);
    }
}
