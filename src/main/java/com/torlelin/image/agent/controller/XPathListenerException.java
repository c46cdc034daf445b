/*
 * Unchecked exception carrying an XPathListener in a public field, initially null.
 */
package com.torlelin.image.agent.controller;

public class XPathListenerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XPathListener listener = null;

}
