/*
 * Runtime exception that carries an XPathListener in a public field, null when constructed.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.controller.XPathListener;

class XPathListenerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public XPathListener listener;
    XPathListenerException() {
        this.listener = null;
    }
}
