/*
 * Wraps an incoming XML-RPC request and, at construction, takes a client id off the front of its
 * parameters and keeps it in clientId for AgentWorker. All four XmlRpcRequest methods delegate to
 * the wrapped request.
 */
package com.torlelin.image.agent;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;

public final class ClientIdRequest implements XmlRpcRequest
{
    private XmlRpcRequest wrappedRequest;
    String clientId;
    
    public ClientIdRequest(final XmlRpcRequest wrappedRequest) {
        super();
        this.clientId = null;
        this.extractClientId(wrappedRequest);
        this.wrappedRequest = wrappedRequest;
    }
    
    // Takes the client id sent as the first request parameter and removes it from the parameters.
    private String extractClientId(final XmlRpcRequest xmlRpcRequest) {
        // Only fields declared on the request's own class are searched, not inherited ones, for
        // the field that holds the XmlRpcRequestParser.
        final Field[] declaredFields = xmlRpcRequest.getClass().getDeclaredFields();
        for (int i = 0, length = declaredFields.length; i < length; ++i) {
            final Field field;
            if ((field = declaredFields[i]).getType().equals(XmlRpcRequestParser.class)) {
                try {
                    field.setAccessible(true);
                    final ArrayList list;
                    // Empty parameters or a null first parameter leave clientId null and the list
                    // untouched.
                    if (!(list = (ArrayList)((XmlRpcRequestParser)field.get(xmlRpcRequest)).getParams()).isEmpty() && list.get(0) != null) {
                        final String clientId;
                        // A first parameter starting with "clientID" is removed from the parser's
                        // list in place and becomes the client id.
                        if ((clientId = list.get(0).toString()).startsWith("clientID")) {
                            list.remove(0);
                            list.size();
                            return this.clientId = clientId;
                        }
                        // "oldClient" is removed without giving an id; any other first parameter
                        // stays as a normal argument.
                        if (clientId.equals("oldClient")) {
                            list.remove(0);
                        }
                        return this.clientId = null;
                    }
                    return null;
                }
                catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
                catch (IllegalAccessException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        return null;
    }
    
    @Override
    public final XmlRpcRequestConfig getConfig() {
        return this.wrappedRequest.getConfig();
    }
    
    @Override
    public final String getMethodName() {
        return this.wrappedRequest.getMethodName();
    }
    
    @Override
    public final int getParameterCount() {
        return this.wrappedRequest.getParameterCount();
    }
    
    @Override
    public final Object getParameter(final int index) {
        return this.wrappedRequest.getParameter(index);
    }
}
