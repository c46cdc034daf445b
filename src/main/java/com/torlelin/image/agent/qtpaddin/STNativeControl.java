/*
 * Runs a named catalog command against the controller for one native element and returns a result
 * map. It looks up catalog steps by name and keeps only those of version 2 or higher that have
 * element type. For each such step it builds an argument array, filling the first zone, the first
 * element and every integer "index" parameter itself, and taking the other slots from the caller's
 * params or from defaults. The first step whose arguments all check out is invoked by reflection
 * on the controller, and its result is normalised into a map with a string "status". Every failure
 * comes back as a map from QtpAddinController.buildErrorMessageMap instead of an exception.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.Controller;

import imagestudio.scriptbuilder.ParameterType;
import imagestudio.scriptbuilder.ResultMode;
import imagestudio.scriptbuilder.ScriptParameter;
import imagestudio.scriptbuilder.ScriptStep;
import com.torlelin.image.agent.ElementType2;
import imagestudio.scriptbuilder.CommandCatalog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class STNativeControl extends MObject
{
    public STNativeControl(Collection<Property> props, Collection<Property> metaProps, String alias, ObjectID id, ObjectID.InitSource initSource)
    {
        super(props, metaProps, alias, id, initSource);
    }

    private static Map<String, PropertyMeta> propertiesMeta = AbstractTestableObject.getPropsMeta(MObject.class);
     
    /**
     * Returns an error map when no step fits; otherwise it returns whatever reflectiveCallCommand
     * produces for the first step that fits.
     */
    @Override
    public Map<String, Object> execute(String methodName, Object[] params, Controller controller)
    {
        Map<String, Object> retMap = null;
        // Only the xpath half of the xpath-and-index pair is used; every index parameter is later
        // filled with 0.
        String xPath = (String)getXPathAndIndex()[0];
        
        Object[] args = null;
        ScriptStep scriptStep = null;
        // Stays true until some found step has version 2 or higher, even if that step is later
        // rejected for its type; the empty lookup has already returned before the check below
        // reads it.
        boolean onlyOldFoundByName = true;
        List<ScriptStep> methods = CommandCatalog.getInstance().findByName(methodName);
        boolean foundScriptStep = false;
        if (methods.isEmpty())
        {
            return QtpAddinController.buildErrorMessageMap("No method named " + methodName + " is found.");
        }
        else
        {
            for (ScriptStep method : methods)
            {
                // The version test runs before the type test, so a newer step of another type
                // still clears the flag.
                if (method.version >= 2)
                {
                    onlyOldFoundByName = false;
                }
                else
                {
                    continue;
                }
                
                if (!ElementType2.ELEMENT.equals(method.type))
                {
                    continue;
                }
                
                args = new Object[method.parameters.size()];
                boolean failedCheckingParams = false;
                boolean appendedNative = false;
                boolean appendedXPath = false;
                boolean appendedIndex = false;
                // Starts at -1 so that after the loop it holds the position of the last parameter
                // visited, which the acceptance test below relies on.
                int i = -1;
                for (ScriptParameter param : method.parameters)
                {
                    i++;
                    Object obj = null;
                    // caller params do not include the injected zone, xpath and index arguments
                    if (i - (appendedNative ? 1 : 0) - (appendedXPath ? 1 : 0) - (appendedIndex ? 1 : 0) < params.length)
                    {
                        // Caller values are shifted left past the injected slots. Example: for
                        // parameters (ZONE, ELEMENT, STRING) and params ["abc"], slot 0 is
                        // injected, slot 1 is injected, and slot 2 reads params[2 - 2] = "abc".
                        // Each flag is set while its own slot is handled, so the offset for that
                        // slot does not count it yet.
                        obj = params[i - (appendedNative ? 1 : 0) - (appendedXPath ? 1 : 0) - (appendedIndex ? 1 : 0)];
                    }
                    
                    switch (param.type)
                    {
                    case BOOLEAN:
                        if (obj instanceof Boolean)
                        {
                            args[i] = obj;
                        }
                        else if (obj == null && param.defaultValue != null && !param.defaultValue.isEmpty())
                        {
                            // Any non-empty default other than "true" (ignoring case) becomes
                            // false.
                            args[i] = "true".equalsIgnoreCase(param.defaultValue);
                        }
                        else
                        {
                            failedCheckingParams = true;
                        }
                        break;
                    case ZONE:
                        // Only the first zone parameter gets the injected value; later zone
                        // parameters take the caller's string or their default.
                        if (!appendedNative)
                        {
                            appendedNative = true;
                            args[i] = "NATIVE";
                        }
                        else
                        {
                            if (obj instanceof String)
                            {
                                args[i] = obj;
                            }
                            else if (obj == null && param.defaultValue != null)
                            {
                                args[i] = param.defaultValue;
                            } 
                            else 
                            {
                                failedCheckingParams = true;
                            }
                        }
                        break;
                    case INTEGER:
                        // Any integer parameter named "index", ignoring case, is forced to 0
                        // whatever the caller passed. The flag is a boolean, so the offset
                        // subtracts at most one for index slots.
                        if (param.name.equalsIgnoreCase("index"))
                        {
                            appendedIndex = true;
                            args[i] = 0;
                        }
                        else if (obj instanceof Integer)
                        {
                            args[i] = obj;
                        }
                        else if (obj == null && param.defaultValue != null && !param.defaultValue.isEmpty())
                        {
                            try
                            {
                                // A default that is not a number rejects this candidate instead of
                                // throwing.
                                args[i] = Integer.parseInt(param.defaultValue);    
                            }
                            catch (Exception e)
                            {
                                failedCheckingParams = true;
                            }
                        }
                        else 
                        {
                            failedCheckingParams = true;
                        }
                        break;
                    case ELEMENT:
                        if (!appendedXPath)
                        {
                            appendedXPath = true;
                            // Adds the prefix only when it is missing, so "//div" becomes
                            // "xpath=//div" and "xpath=//div" stays as it is.
                            args[i] = xPath.startsWith("xpath=") ? xPath : "xpath=" + xPath;
                        }
                        else
                        {
                            if (obj instanceof String)
                            {
                                args[i] = obj;
                            }
                            else if (obj == null && param.defaultValue != null)
                            {
                                args[i] = param.defaultValue;
                            } 
                            else 
                            {
                                failedCheckingParams = true;
                            }
                        }
                        break;
                    default:
                        if (obj instanceof String)
                        {
                            args[i] = obj;
                        }
                        else if (obj == null && param.defaultValue != null)
                        {
                            args[i] = param.defaultValue;
                        }
                        else
                        {
                            failedCheckingParams = true;
                        }
                        break;
                    }
                    
                    // Stops at the first bad parameter, which leaves i short of the last slot, so
                    // the test below rejects this step.
                    if (failedCheckingParams)
                    {
                        break;
                    }
                }
                
                // Accepts the step only if every parameter was filled and the caller did not pass
                // more values than there are non-injected slots. Example: three parameters with
                // two injected give i = 2 and 2 - 2 = 0, so params.length must be at most 1. Fewer
                // values are fine when defaults cover the gaps.
                if (!failedCheckingParams && i == args.length - 1 && params.length - 1 <= i - (appendedNative ? 1 : 0) - (appendedXPath ? 1 : 0) - (appendedIndex ? 1 : 0))
                {
                    foundScriptStep = true;
                    scriptStep = method;
                    // From here on the name holds the step's method field, which is the name used
                    // in the last error message below.
                    methodName = scriptStep.method;
                    break;
                }
                else 
                {
                    continue;
                }
            }
        }

        
        // Reached only when every step found by name is below version 2.
        if (onlyOldFoundByName)
        {
            return QtpAddinController.buildErrorMessageMap("Method with name: " + methodName + " is old, and can no longer be accessed.");
        }
        else if (!foundScriptStep)
        {
            // Builds a usage hint for each version-2 step, leaving out the first zone, the first
            // element and any "index" parameter, and putting parameters that have defaults in
            // brackets. Example: parameters (ZONE, ELEMENT, text, timeout with a default) print as
            // "name(text, [timeout], )".
            String helpMsg = "";
            for (ScriptStep sStep : methods)
            {
                if (sStep.version >= 2)
                {
                    String str = sStep.getName() + "(";
                    helpMsg += "\n";
                    boolean seenNative = false;
                    boolean seenXPath = false;
                    
                    for (ScriptParameter param : sStep.parameters)
                    {
                        if (ParameterType.ZONE.equals(param.type) && !seenNative)
                        {
                            seenNative = true;
                            continue;
                        }
                        else if (ParameterType.ELEMENT.equals(param.type) && !seenXPath)
                        {
                            seenXPath = true;
                            continue;
                        }
                        else if ("index".equalsIgnoreCase(param.name))
                        {
                            continue;
                        }
                        
                        if (param.defaultValue != null && !param.defaultValue.isEmpty())
                        {
                            str += "[" + param.name + "], ";
                        }
                        else 
                        {
                            str += param.name + ", ";
                        }
                    }
                    str += ")\n";
                    
                    helpMsg += str;
                }
            }
            return QtpAddinController.buildErrorMessageMap("Wrong arguments for method: " + methodName + ".\nMaybe you meant one of the following:" + helpMsg);
        }
        else if (foundScriptStep && scriptStep != null && args.length == scriptStep.parameters.size())
        {
            retMap = reflectiveCallCommand(controller, scriptStep, args);
        }
        else
        {
            return QtpAddinController.buildErrorMessageMap("Something went wrong with calling: " + methodName);
        }
    
        
        return retMap;
    }

    /**
     * Calls the controller method named by step.method with the prepared arguments, then checks
     * and normalises what it returns into a status map.
     */
    protected Map<String, Object> reflectiveCallCommand(Controller controller, ScriptStep step, Object[] params)
    {
        // Argument types come from the runtime classes of the values. Integer and Boolean are
        // mapped to int and boolean so that getMethod can match primitive signatures, and strings
        // match String parameters.
        Class<?>[] paramsClass = new Class[params.length];
        for (int i = 0; i < params.length; i++)
        {
            paramsClass[i] = params[i].getClass();
            if (paramsClass[i] == Integer.class)
            {
                paramsClass[i] = Integer.TYPE;
            }
            else if (paramsClass[i] == Boolean.class)
            {
                paramsClass[i] = Boolean.TYPE;
            }
        }
        
        try
        {
            Object res = null;
            Map<String, Object> retMap = null;
            // getMethod finds only public methods whose parameter types match exactly, including
            // inherited ones. A mismatch throws NoSuchMethodException, which the catch block turns
            // into an error map.
            Method method = controller.getClass().getMethod(step.method, paramsClass);
            if ((res = method.invoke(controller, params)) instanceof Map<?, ?>)
            {
                retMap = (Map<String, Object>)res;
               if (!step.resultMode.equals(ResultMode.NONE))
                {
                    // Puts the step's return key under "retKey", then requires the map to hold a
                    // non-null entry under that key.
                    retMap.put("retKey", step.returnKey);
                    if (!retMap.containsKey(retMap.get("retKey")) || retMap.get("retKey") == null)
                    {
                        return QtpAddinController.buildErrorMessageMap("Return key: " + retMap.get("retKey") + " has no value, or it's null.");
                    }
                } 
            }
            else
            {
                // A result that is not a map is wrapped. Unless the result mode is NONE, it
                // becomes status "true" with the value under "result", and "retKey" points at that
                // entry.
                retMap = new HashMap<String, Object>();
                
                if (!step.resultMode.equals(ResultMode.NONE))
                {
                    retMap.put("status", "true");
                    retMap.put("retKey", "result");
                    retMap.put("result", res);
                    
                    // The entries go in before this null test, but a null result still returns an
                    // error map instead of the wrapper.
                    if (res == null)
                    {
                        return QtpAddinController.buildErrorMessageMap("Method result cannot be null.");
                    }
                }
            }
            
            // error checking
            
            if (!retMap.containsKey("status"))
            {
                return QtpAddinController.buildErrorMessageMap("No status specified in return map.");
            }
            
            // Turns a Boolean status into "true" or "false" so that the string comparison below
            // matches it.
            if (retMap.get("status") instanceof Boolean)
            {
                retMap.put("status", Boolean.toString(((Boolean)retMap.get("status")).booleanValue()));
            }
            
            // The map is passed through unchanged when the status is "true", or when it already
            // carries an "errorMessage" or "exception" entry that explains the failure.
            if ("true".equals(retMap.get("status")) || retMap.containsKey("errorMessage") || retMap.containsKey("exception"))
            {
                return retMap;
            }
            else
            {
                return QtpAddinController.buildErrorMessageMap("Method returned bad status, no error message specified.");
            }
        }
        catch (Exception e)
        {
            // Exceptions thrown inside the controller method arrive wrapped in
            // InvocationTargetException. The cause's toString gives both its class and its
            // message, while reflection failures such as a missing method report their own
            // message.
            if (e instanceof InvocationTargetException && e.getCause() != null)
            {
                return QtpAddinController.buildErrorMessageMap(e.getCause().toString());
            }
            return QtpAddinController.buildErrorMessageMap(e.getMessage());
        }
    }
}
