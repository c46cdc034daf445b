/*
 * Wraps an XML-RPC request and forwards every request call to the wrapped one, adding a session id
 * taken from its first parameter. The id is found by reflecting over the wrapped object's declared
 * fields to reach its request parser. The parser's parameter list is then edited in place, so a
 * session marker parameter is removed from that list.
 */
package com.torlelin.image.agent;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;

public class SessionRequest implements XmlRpcRequest {
    String sessionId;
    XmlRpcRequest wrappedRequest;

    public String getSessionId() {
        return this.sessionId;
    }

    public SessionRequest(XmlRpcRequest wrappedRequest, String serverSocket) {
        this.sessionId = null;
        // The serverSocket argument is not used when computing the id.
        this.sessionId = this.extractSessionId(wrappedRequest);
        this.wrappedRequest = wrappedRequest;
    }

    /**
     * For a first parameter starting with "clientID", the parameter is removed and returned as the
     * id. For "oldClient", it is removed and the fallback is used. Any other value, an empty list
     * or a null first parameter is left in place and also gives the fallback. The loop stops at
     * the first parser-typed field unless reflection throws, in which case it moves on to the next
     * field.
     */
    private String extractSessionId(XmlRpcRequest wrappedRequest) {
        Class<?> c = wrappedRequest.getClass();
        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            // The declared type must match exactly, so a field typed as a parser subclass is
            // skipped.
            if (f.getType().equals(XmlRpcRequestParser.class)) {
                try {
                    f.setAccessible(true);
                    XmlRpcRequestParser parser = (XmlRpcRequestParser)f.get(wrappedRequest);
                    ArrayList paramsList = (ArrayList)parser.getParams();
                    if (paramsList.isEmpty() || paramsList.get(0) == null) break;
                    this.sessionId = paramsList.get(0).toString();
                    if (this.sessionId.startsWith("clientID")) {
                        paramsList.remove(0);
                        paramsList.size();
                        return this.sessionId;
                    }
                    if (this.sessionId.equals("oldClient")) {
                        paramsList.remove(0);
                    }
                    this.sessionId = null;
                    break;
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // A null or empty id falls back to "clientID:Debug:Client", so getSessionId never returns
        // null.
        this.sessionId = this.sessionId != null && !this.sessionId.isEmpty() ? this.sessionId : "clientID:Debug:Client";
        return this.sessionId;
    }

    @Override
    public XmlRpcRequestConfig getConfig() {
        return this.wrappedRequest.getConfig();
    }

    @Override
    public String getMethodName() {
        return this.wrappedRequest.getMethodName();
    }

    @Override
    public int getParameterCount() {
        return this.wrappedRequest.getParameterCount();
    }

    @Override
    public Object getParameter(int index) {
        return this.wrappedRequest.getParameter(index);
    }
}
