/*
 * Builds a string from pieces that may be filled in later, possibly by other threads. A holder is
 * either a leaf carrying a string, optionally limited to an index range, or a parent with ordered
 * children created by addChild. Each child's set decrements its parent's pending count, and
 * waitForPending blocks until every child created so far has been set. toString concatenates
 * leaves depth-first in insertion order, using a child's default value where it was never set.
 */
package com.torlelin.utils;

import com.torlelin.logging.assertions.Assertions;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringHolder {
    
    protected static Logger log = LoggerFactory.getLogger(StringHolder.class);
    
    /**
     * Created on the first addChild; a holder must not have both children and its own str, which
     * is asserted both here and in set.
     */
    private Vector<StringHolder> children = null;
    private String str = null;
    private String defaultValue = null;
    /**
     * Number of direct children created but not yet set.
     */
    private int pendingCount = 0;
    /**
     * -1 in fromIndex and toIndex means the whole string is used.
     */
    private int fromIndex = -1;
    private int toIndex = -1;
    private StringHolder parent;
    /**
     * True only while a thread is blocked in waitForPending, so decrementPending notifies only
     * when someone waits.
     */
    private boolean waiting = false;
    
    public StringHolder() {
        parent = null;
        defaultValue = null;
    }
    
    private StringHolder(StringHolder parent, String defaultValue) {
        this.parent = parent;
        this.defaultValue = defaultValue;
    }
    
    public synchronized StringHolder addChild(String defaultValue) {
        if (children == null) {
            Assertions.assertNull(str, "Should not assign a vector of StringHolder when str has been assigned", log);
            children = new Vector<StringHolder>(1);
        }
        StringHolder ret = new StringHolder(this, defaultValue);
        children.add(ret);
        // Each new child counts as pending until its own set call.
        pendingCount++;
        return ret;
    }
    
    public synchronized void waitForPending() {
        if (pendingCount == 0) return;
        waiting = true;
        try {
            // Waits until the count reaches zero. decrementPending wakes it at that point.
            // An interrupt is logged and restored, and the method then returns.
            while (pendingCount > 0) {
                // wait releases this holder's lock, letting children's set calls reach the
                // synchronized decrementPending.
                wait();
            }
        }
        catch (InterruptedException ie) {
            log.error("StringHolder was interrupted from waiting", ie);
            Thread.currentThread().interrupt();
        }
    }
    
    public void append(String str) {
        // Creates a child and fills it immediately, so the pending count rises and falls at once.
        addChild(null).set(str);
    }
    
    public void append(String str, int fromIndex) {
        // The range runs to the end of the string.
        append(str, fromIndex, str.length());
    }
    
    public void append(String str, int fromIndex, int toIndex) {
        Assertions.assertTrue(fromIndex >= 0, "The beginning index must be non-negative", log);
        Assertions.assertTrue(toIndex > 0, "The ending index must be positive", log);
        // Example: append("hello", 1, 3) adds a child that renders as "el".
        StringHolder sh = addChild(null);
        sh.fromIndex = fromIndex;
        // The range is stored before set, since set is what marks the piece as done for a waiting
        // thread.
        sh.toIndex = toIndex;
        sh.set(str);
    }
    
    public void set(String str) {
        Assertions.assertNotNull(str,"You may not assign a null string",log);
        Assertions.assertNull(children, "Should not assign a string when strs != null", log);
        this.str = str;
        if (parent != null) {
            // Only the counter update is synchronized, and it uses the parent's lock rather than
            // this holder's.
            parent.decrementPending();
        }
    }
    
    private synchronized void decrementPending() {
        pendingCount--;
        if (waiting && pendingCount == 0) {
            // notify wakes a single waiting thread and the flag is cleared.
            notify();
            waiting = false;
        }
    }
    
    @Override
    public String toString() {
        String ret = str;
        if (children == null) {
            // An unset leaf renders its default, which may be null.
            if (ret == null) ret = defaultValue;
            else if (fromIndex >= 0 && toIndex > 0) ret = ret.substring(fromIndex, toIndex);
        }
        else {
            StringBuffer buf = new StringBuffer();
            appendTo(buf);
            ret = buf.toString();
        }
        return ret;
    }
    
    /**
     * Walks the tree depth-first; an unset child with a null default is appended as the text
     * "null" by StringBuffer.
     */
    private void appendTo(StringBuffer buf) {
        for (StringHolder sh : children) {
            if (sh.children == null) {
                if (sh.str== null) buf.append(sh.defaultValue);
                else if (sh.fromIndex >= 0 && sh.toIndex > 0) buf.append(sh.str,sh.fromIndex,sh.toIndex);
                else buf.append(sh.str);
            }
            else {
                // Nested parents are flattened recursively into the same buffer.
                sh.appendTo(buf);
            }
        }
    }
}
