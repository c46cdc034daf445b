package com.torlelin.nativeuiapi;

import com.torlelin.device.DeviceType;
import com.torlelin.device.wp.messages.WPGetMethodsMsg;
import com.torlelin.device.wp.messages.WPMethodMsg;
import com.google.gson.Gson;

import org.apache.log4j.Logger;

/**
 * One native method description, holding the name mn, the return type r, the parameter types p and
 * the prototype. It builds a call script for each platform, with a placeholder value for each
 * argument.
 */
public class UiElementMethod
{
  private static Logger _log = Logger.getLogger(UiElementMethod.class);
  private String mn = null;
  private String prototype = null;
  private String cc = null;
  private String r = null;
  private String[] p = null;
  
  public String getPrototype()
  {
    return prototype;
  }
  
  public void setPrototype(String paramString)
  {
    prototype = paramString;
  }
  
  public String getMn()
  {
    return mn;
  }
  
  public void setMn(String paramString)
  {
    mn = paramString;
  }
  
  public String getCc()
  {
    return cc;
  }
  
  public void setCc(String paramString)
  {
    cc = paramString;
  }
  
  public String getR()
  {
    return r;
  }
  
  public void setR(String paramString)
  {
    r = paramString;
  }
  
  public String[] getP()
  {
    return p;
  }
  
  public void setP(String[] paramArrayOfString)
  {
    p = paramArrayOfString;
  }
  
  /**
   * Produces "<return simple name> <mn>(<param simple names>)". For example, r "java.lang.String",
   * mn "getText" and p ["int"] give "String getText(int)". A null r is replaced by "void" on this
   * object, so getR() returns "void" afterwards.
   */
  public String toString()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    if (r == null) {
      r = "void";
    }
    String[] arrayOfString = r.split("\\.");
    localStringBuffer.append(arrayOfString[(arrayOfString.length - 1)]);
    localStringBuffer.append(" ");
    localStringBuffer.append(mn);
    localStringBuffer.append("(");
    if (p != null) {
      for (int i = 0; i < p.length; i++)
      {
        if (i != 0) {
          localStringBuffer.append(", ");
        }
        String[] arrayOfString2 = p[i].split("\\.");
        localStringBuffer.append(arrayOfString2[(arrayOfString2.length - 1)]);
      }
    }
    localStringBuffer.append(")");
    return localStringBuffer.toString();
  }
  
  /**
   * Any other device type gives an empty string. A null type throws NullPointerException at the
   * switch.
   */
  public String getCallScript(DeviceType paramDeviceType)
  {
    switch (paramDeviceType)
    {
    case ANDROID: 
      return getAndroidCallScript();
    case IOS: 
    case IOS_APP: 
      return getIosCallScript();
    case WP8: 
      return getWPCallScript();
    }
    return "";
  }
  
  /**
   * Builds {"name":<prototype>,"arguments":[...]} from .NET type names. The arguments key is left
   * out only when p is null; an empty p still yields "arguments":[].
   */
  private String getWPCallScript()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append("{\"name\":\"");
    localStringBuffer.append(prototype);
    localStringBuffer.append("\"");
    if (p != null)
    {
      localStringBuffer.append(",\"arguments\":[");
      for (int i = 0; i < p.length; i++)
      {
        if (i != 0) {
          localStringBuffer.append(", ");
        }
        String str = p[i];
        // Every placeholder is quoted text, except unknown types, which are written as null with
        // a warning.
        if (("Byte".equals(str)) || ("SByte".equals(str)) || ("Decimal".equals(str)) || ("Int32".equals(str)) || ("UInt32".equals(str)) || ("Int64".equals(str)) || ("UInt64".equals(str)) || ("Int16".equals(str)) || ("UInt16".equals(str)))
        {
          localStringBuffer.append("\"0\"");
        }
        else if (("Double".equals(str)) || ("Single".equals(str)))
        {
          localStringBuffer.append("\"0.0\"");
        }
        else if ("Char".equals(str))
        {
          localStringBuffer.append("\"a\"");
        }
        else if ("String".equals(str))
        {
          localStringBuffer.append("\"string\"");
        }
        else if ("Boolean".equals(str))
        {
          localStringBuffer.append("\"true\"");
        }
        else
        {
          _log.warn("Unknown type / not primitive: " + str);
          localStringBuffer.append("null");
        }
      }
      localStringBuffer.append("]");
    }
    localStringBuffer.append("}");
    return localStringBuffer.toString();
  }
  
  /**
   * The same JSON shape, but keyed by "selector" with mn, and wrapped as invokeMethod:'{...}'.
   */
  private String getIosCallScript()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append("invokeMethod:'{");
    localStringBuffer.append("\"selector\":\"");
    localStringBuffer.append(mn);
    localStringBuffer.append("\"");
    if (p != null)
    {
      localStringBuffer.append(",\"arguments\":[");
      for (int i = 0; i < p.length; i++)
      {
        if (i != 0) {
          localStringBuffer.append(", ");
        }
        String str = p[i];
        if (("int".equals(str)) || ("short".equals(str)) || ("long".equals(str)) || ("unsigned int".equals(str)) || ("unsigned short".equals(str)) || ("unsigned long".equals(str)) || ("unsigned char".equals(str)) || ("long long".equals(str)) || ("unsigned long long".equals(str)))
        {
          localStringBuffer.append("\"0\"");
        }
        else if (("double".equals(str)) || ("float".equals(str)))
        {
          localStringBuffer.append("\"0.0\"");
        }
        else if ("char".equals(str))
        {
          // char gets the same placeholder as bool.
          localStringBuffer.append("\"true\"");
        }
        else if ("id".equals(str))
        {
          localStringBuffer.append("\"string\"");
        }
        else if ("bool".equals(str))
        {
          localStringBuffer.append("\"true\"");
        }
        else
        {
          _log.warn("Unknown type / not primitive: " + str);
          localStringBuffer.append("null");
        }
      }
      localStringBuffer.append("]");
    }
    localStringBuffer.append("}'");
    return localStringBuffer.toString();
  }
  
  /**
   * Emits a call with unquoted literals. For example, mn "setAlpha" with p ["float"] gives
   * "view.setAlpha(0.0);". Object types such as String become null.
   */
  private String getAndroidCallScript()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append("view.");
    localStringBuffer.append(mn);
    localStringBuffer.append("(");
    if (p != null) {
      for (int i = 0; i < p.length; i++)
      {
        if (i != 0) {
          localStringBuffer.append(", ");
        }
        String str = p[i];
        if (("int".equals(str)) || ("short".equals(str)) || ("long".equals(str)))
        {
          localStringBuffer.append("0");
        }
        else if (("double".equals(str)) || ("float".equals(str)))
        {
          localStringBuffer.append("0.0");
        }
        else if ("char".equals(str))
        {
          localStringBuffer.append("'a'");
        }
        else if ("boolean".equals(str))
        {
          localStringBuffer.append("true");
        }
        else
        {
          _log.warn("Unknown type / not primitive: " + str);
          localStringBuffer.append("null");
        }
      }
    }
    localStringBuffer.append(");");
    return localStringBuffer.toString();
  }
  
  public static UiElementMethod[] initFromJSon(String paramString)
  {
    Gson localGson = new Gson();
    UiElementMethod[] arrayOfUiElementMethod = new UiElementMethod[0];
    // The empty array only supplies the array class, so Gson builds a UiElementMethod[].
    arrayOfUiElementMethod = (UiElementMethod[])localGson.fromJson(paramString, arrayOfUiElementMethod.getClass());
    return arrayOfUiElementMethod;
  }
  
  /**
   * Returns an empty array when the message reports an error. Only mn, r, p and prototype are
   * filled; cc stays null.
   */
  public static UiElementMethod[] initFromJSonWP(String paramString)
  {
    Gson localGson = new Gson();
    WPGetMethodsMsg localWPGetMethodsMsg = (WPGetMethodsMsg)localGson.fromJson(paramString, WPGetMethodsMsg.class);
    UiElementMethod[] arrayOfUiElementMethod = new UiElementMethod[0];
    if (!localWPGetMethodsMsg.isError())
    {
      arrayOfUiElementMethod = new UiElementMethod[localWPGetMethodsMsg.getMethods().length];
      int i = 0;
      WPMethodMsg[] arrayOfWPMethodMsg = localWPGetMethodsMsg.getMethods();
      for (int j = 0; j < arrayOfWPMethodMsg.length; j++)
      {
        // prototype looks like "<return type> <name>(<type> <arg>, ...)"
        String str1 = arrayOfWPMethodMsg[j].getPrototype();
        // Requires a '(' and a ')' and a space before the name, otherwise substring or the split
        // index throws. For example, "Int32 Add(Int32 a, Int32 b)" gives r "Int32", mn "Add" and p
        // ["Int32","Int32"].
        String str2 = str1.substring(0, str1.indexOf('('));
        String str3 = str2.split(" ")[0].trim();
        String str4 = str2.split(" ")[1].trim();
        String str5 = str1.substring(str1.indexOf('(') + 1, str1.indexOf(')'));
        String[] arrayOfString1 = new String[0];
        // An empty parameter list gives a zero-length p, not null.
        if (!str5.trim().isEmpty())
        {
          String[] arrayOfString2 = str5.split(",");
          arrayOfString1 = new String[arrayOfString2.length];
          for (int k = 0; k < arrayOfString2.length; k++) {
            // Keeps only the type word of each "<type> <arg>" pair.
            arrayOfString1[k] = arrayOfString2[k].trim().split(" ")[0].trim();
          }
        }
        arrayOfUiElementMethod[(i++)] = new UiElementMethod();
        arrayOfUiElementMethod[(i - 1)].setMn(str4);
        arrayOfUiElementMethod[(i - 1)].setR(str3);
        arrayOfUiElementMethod[(i - 1)].setP(arrayOfString1);
        arrayOfUiElementMethod[(i - 1)].setPrototype(str1);
      }
    }
    return arrayOfUiElementMethod;
  }
}
