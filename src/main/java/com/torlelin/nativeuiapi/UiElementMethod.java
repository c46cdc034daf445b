/*
 * Describes one callable method of a UI element, read from JSON by Gson or built from WP8
 * prototype strings. It renders as a short signature or as a device-specific call snippet with
 * placeholder arguments. getCallScript picks the renderer by device type: Android gets a Java-like
 * view call, WP8 a JSON object naming the prototype, and iOS an invokeMethod string holding JSON
 * that names the selector. Each renderer maps known parameter type names to fixed dummy literals
 * and writes null, with a logged warning, for any other type.
 */
package com.torlelin.nativeuiapi;

import com.torlelin.device.DeviceType;
import com.torlelin.device.wp.messages.WPGetMethodsMsg;
import com.torlelin.device.wp.messages.WPMethodMsg;
import com.google.gson.Gson;

import org.apache.log4j.Logger;

public class UiElementMethod {
    private static Logger _log = Logger.getLogger(UiElementMethod.class);

    // Field names are the JSON keys read by Gson
    private String mn = null;
    /**
     * Full prototype text; of the renderers, only the WP8 script reads it.
     */
    private String prototype = null;
    private String cc = null;
    private String r = null;
    /**
     * Parameter type names. A null array and an empty array both render as no arguments in
     * toString and the Android script, but the WP8 and iOS scripts emit an arguments array
     * whenever p is non-null, even an empty one.
     */
    private String[] p = null;

    public UiElementMethod() {

    }


    public String getPrototype() {
        return prototype;
    }


    public void setPrototype(String prototype) {
        this.prototype = prototype;
    }


    public String getMn() {
        return mn;
    }


    public void setMn(String methodName) {
        this.mn = methodName;
    }


    public String getCc() {
        return cc;
    }


    public void setCc(String callConvention) {
        this.cc = callConvention;
    }


    public String getR() {
        return r;
    }


    public void setR(String returnType) {
        this.r = returnType;
    }


    public String[] getP() {
        return p;
    }


    public void setP(String[] parameterTypes) {
        this.p = parameterTypes;
    }

    public String toString() {
        StringBuffer signature = new StringBuffer();

        // This writes "void" back into r, so getR returns "void" after the first toString call.
        if (r == null) {
            r = "void";
        }

        // Only the last dot-separated segment of each type is kept: r "java.lang.String", mn
        // "getText" and p {"int", "android.view.View"} give "String getText(int, View)".
        String[] typeArray = r.split("\\.");
        signature.append(typeArray[typeArray.length-1]);
        signature.append(" ");
        signature.append(mn);
        signature.append("(");
        if(p != null)
        {
            for(int i = 0; i < p.length; i++)
            {
                if(i != 0)
                    signature.append(", ");
                String[] pTypeArray = p[i].split("\\.");
                signature.append(pTypeArray[pTypeArray.length-1]);
            }
        }
        signature.append(")");

        return signature.toString();
    }

    public String getCallScript(DeviceType device)
    {
        // Any device type other than the four listed falls through to an empty script.
        switch (device)
        {
            case ANDROID:
                return getAndroidCallScript();
            case WP8:
                return getWPCallScript();
            case IOS_APP:
            case IOS:
                return getIosCallScript();
        }
        return "";
    }

    private String getWPCallScript() {
        StringBuffer callScript = new StringBuffer();

        callScript.append("{\"name\":\"");
        callScript.append(this.prototype);
        callScript.append("\"");
        if(p != null)
        {

            callScript.append(",\"arguments\":[");
            for(int i = 0; i < p.length; i++)
            {
                if(i != 0)
                    callScript.append(", ");
                String type = p[i];
                // All placeholders are written as JSON strings: p {"Int32", "Boolean"} with
                // prototype "P" gives {"name":"P","arguments":["0", "true"]}.
                if("Byte".equals(type) || "SByte".equals(type) || "Decimal".equals(type)
                        || "Int32".equals(type) || "UInt32".equals(type) || "Int64".equals(type)
                        || "UInt64".equals(type) || "Int16".equals(type) || "UInt16".equals(type))
                {
                    callScript.append("\"0\"");
                }
                else if ("Double".equals(type) ||"Single".equals(type))
                {
                    callScript.append("\"0.0\"");
                }
                else if ("Char".equals(type))
                {
                    callScript.append("\"a\"");
                }
                else if ("String".equals(type))
                {
                    callScript.append("\"string\"");
                }
                else if ("Boolean".equals(type))
                {
                    callScript.append("\"true\"");
                }
                else
                {
                    _log.warn("Unknown type / not primitive: " + type);
                    callScript.append("null");
                }
            }
            callScript.append("]");

        }
        callScript.append("}");

        return callScript.toString();
    }

    private String getIosCallScript() {
        StringBuffer callScript = new StringBuffer();

        // The JSON is wrapped in single quotes after invokeMethod: mn "setValue:" with p {"float"}
        // gives invokeMethod:'{"selector":"setValue:","arguments":["0.0"]}'.
        callScript.append("invokeMethod:'{");
        callScript.append("\"selector\":\"");
        callScript.append(mn);
        callScript.append("\"");
        if(p != null)
        {

            callScript.append(",\"arguments\":[");
            for(int i = 0; i < p.length; i++)
            {
                if(i != 0)
                    callScript.append(", ");
                String type = p[i];
                if("int".equals(type) || "short".equals(type) || "long".equals(type)
                        || "unsigned int".equals(type) ||
                        "unsigned short".equals(type) ||
                        "unsigned long".equals(type) ||
                        "unsigned char".equals(type) ||
                        "long long".equals(type) ||
                        "unsigned long long".equals(type))
                {
                    callScript.append("\"0\"");
                }
                else if ("double".equals(type) ||"float".equals(type))
                {
                    callScript.append("\"0.0\"");
                }
                else if ("char".equals(type))
                {
                    // char maps to "true" here, the same placeholder as bool.
                    callScript.append("\"true\"");
                }
                else if ("id".equals(type))
                {
                    callScript.append("\"string\"");
                }
                else if ("bool".equals(type))
                {
                    callScript.append("\"true\"");
                }
                else
                {
                    _log.warn("Unknown type / not primitive: " + type);
                    callScript.append("null");
                }
            }
            callScript.append("]");

        }
        callScript.append("}'");

        return callScript.toString();
    }

    private String getAndroidCallScript() {
        StringBuffer callScript = new StringBuffer();
        callScript.append("view.");
        callScript.append(mn);
        callScript.append("(");
        if(p != null)
        {
            for(int i = 0; i < p.length; i++)
            {
                if(i != 0)
                    callScript.append(", ");
                String type = p[i];
                // Placeholders are bare literals, not strings: mn "setText" with p {"int",
                // "boolean"} gives view.setText(0, true);. Any other type, String included,
                // becomes null.
                if("int".equals(type) || "short".equals(type) || "long".equals(type))
                {
                    callScript.append("0");
                }
                else if ("double".equals(type) ||"float".equals(type))
                {
                    callScript.append("0.0");
                }
                else if ("char".equals(type))
                {
                    callScript.append("'a'");
                }
                else if ("boolean".equals(type))
                {
                    callScript.append("true");
                }
                else
                {
                    _log.warn("Unknown type / not primitive: " + type);
                    callScript.append("null");
                }
            }

        }
        callScript.append(");");
        return callScript.toString();
    }

    public static UiElementMethod[] initFromJSon(String input) {
        Gson gson = new Gson();
        // The class of an empty array gives Gson the target type UiElementMethod[], so the input
        // must be a JSON array of method objects.
        UiElementMethod[] elements = gson.fromJson(input, new UiElementMethod[0].getClass());
        return elements;
    }


    public static UiElementMethod[] initFromJSonWP(String json) {
        Gson gson = new Gson();
        WPGetMethodsMsg rs = gson.fromJson(json, WPGetMethodsMsg.class);

        // When the message reports an error, the result is an empty array rather than null.
        UiElementMethod[] methods = new UiElementMethod[0];
        if (!rs.isError())
        {
            methods = new UiElementMethod[rs.getMethods().length];
            int counter = 0;
            for (WPMethodMsg wpMethod : rs.getMethods())
            {
                String proto = wpMethod.getPrototype();
                // Each prototype must contain "(" and ")" and a space before the name. Only the
                // first two words before "(" are used, as return type and name. "Int32 Add(Int32
                // a, Int32 b)" gives return type "Int32", name "Add" and parameters {"Int32",
                // "Int32"}.
                String methodName = proto.substring(0,proto.indexOf('('));
                String returnType = methodName.split(" ")[0].trim();
                methodName = methodName.split(" ")[1].trim();
                String parameters = proto.substring(proto.indexOf('(')+1,proto.indexOf(')'));
                String[] parameterTypes = new String[0];
                // Empty parentheses leave a zero-length array, so the WP8 script still emits
                // "arguments":[] for such a method.
                if (!parameters.trim().isEmpty())
                {
                    String[] parametersArray = parameters.split(",");
                    parameterTypes = new String[parametersArray.length];
                    for (int i = 0; i < parametersArray.length; i++)
                    {
                        // The first word of each comma-separated parameter is taken as its type,
                        // and the parameter name is dropped.
                        parameterTypes[i] = parametersArray[i].trim().split(" ")[0].trim();
                    }
                }

                methods[counter] = new UiElementMethod();
                methods[counter].setMn(methodName);
                methods[counter].setR(returnType);
                methods[counter].setP(parameterTypes);
                methods[counter].setPrototype(proto);
                counter++;
            }
        }

        return methods;
    }

}
