/*
 * Unchecked exception that can carry an ElementSelector in its public listener field, which starts
 * out null.
 */
package com.torlelin.image.agent;

class XPathListenerException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    public ElementSelector listener;
    
    XPathListenerException() {
        super();
        this.listener = null;
    }
}
