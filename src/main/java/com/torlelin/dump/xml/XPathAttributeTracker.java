/*
 * Attribute filter for XPathDumpNode that only observes. When matching attributes are requested
 * and the owner has a code location, it asks DumpXpathCache for xpaths using that location and key
 * and logs a debug line if any exist. The accept decision itself is always left to
 * AttributeFilter.
 */
package com.torlelin.dump.xml;

import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpXpathCache;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableObject;

class XPathAttributeTracker extends AttributeFilter
{
    final XPathDumpNode owner;

    XPathAttributeTracker(XPathDumpNode owner) {
        this.owner = owner;
    }

    private XPathDumpNode owner() {
        return this.owner;
    }

    @Override
    protected boolean accept(String key, MutableObject<DumpAttribute> unfiltered, boolean includeMatching) {
        CodeLoc loc = owner().location;
        // A null location means the node is untracked, and the cache is never consulted.
        if (includeMatching && loc != null) {
            DumpXpathCache cache = DumpXpathCache.getInstance();
            Collection<String> missingInCache = cache.findXpathsUsing(loc, key);
            if (CollectionUtils.isNotEmpty(missingInCache)) {
                XPathDumpNode._log.debug(() -> "Overlooked attribute " + key + " in " + loc);
            }
        }
        // Tracking never changes the result.
        return super.accept(key, unfiltered, includeMatching);
    }

    @Override
    protected AttributeFilter duplicate() {
        // The copy keeps the same owner node.
        return new XPathAttributeTracker(this.owner);
    }
}
