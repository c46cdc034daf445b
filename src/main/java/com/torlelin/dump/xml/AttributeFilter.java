package com.torlelin.dump.xml;

import com.torlelin.device.dump.DumpAttribute;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Decides which attributes of a dump node are handed out. An attribute without a value is never
 * handed out; one that does not identify its node is handed out only when matching attributes are
 * included (when the name filter of the request names it).
 */
public abstract class AttributeFilter
{
    /**
     * @param key             The attribute's name.
     * @param unfiltered      Holds the node's attribute under that name, or null.
     * @param includeMatching Whether attributes that do not identify the node are wanted too.
     */
    protected boolean accept(String key, MutableObject<DumpAttribute> unfiltered, boolean includeMatching) {
        DumpAttribute attribute = unfiltered.getValue();
        if (attribute == null || attribute.getValue() == null) {
            return false;
        }
        return includeMatching || attribute.isIdentifying();
    }

    /**
     * A filter like this one for a copy of its node.
     */
    protected abstract AttributeFilter duplicate();
}
