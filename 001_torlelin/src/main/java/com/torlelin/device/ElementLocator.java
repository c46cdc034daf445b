/*
 * Binds a UI dump node to a native element, recorded as a class query plus an index, so that its
 * properties can later be read through the native client.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.UiNativeClient;
import com.torlelin.image.agent.appiphone.uinative.UiNativeElement;
import com.torlelin.view.tree.UiAttribute;
import com.torlelin.view.tree.UiDump;

public class ElementLocator {
    private final String elementClass;
    private final int index;
    private final UiNativeClient uiNative;
    final DeviceContext device;
    
    public ElementLocator(final DeviceContext device, final UiDump dump) {
        this.device = device;
        this.uiNative = this.device.getUiNative();
        // The query is built from the dump's "class" attribute. The loop keeps the first native
        // element of that class whose rectangle equals the dump's rectangle, and it skips elements
        // with a null rectangle.
        final String strClass = this.device.toQuery("class", ((UiAttribute)dump.getAttributes().get("class")).getValue());
        for (final UiNativeElement element : this.uiNative.getElements(strClass)) {
            if (element.rec != null && element.rec.equals(dump.getRectangle())) {
                this.elementClass = strClass;
                this.index = element.index;
                return;
            }
        }
        // Reached only when no element matched, so any locator that is built always has both final
        // fields set.
        throw new InternalException(null, "Could not find element: " + dump,
                InternalException.ELEMENT_IDENTIFICATION);
    }
    
    public String getProperty(final String property) {
        return this.uiNative.getProperty(this.elementClass, this.index, property);
    }
}
