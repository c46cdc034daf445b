/*
 * Holds the dump limits maxDepth, maxArrayCount and maxChildren plus a traversal flag, parsed from
 * a comma-separated string taken from configuration or the built-in default. The value -1 marks a
 * field as unset, and after each parse the object is valid only when none of the four is -1.
 * Values are exported either as a JSON fragment without braces or by putting the non-negative ones
 * into a JSONObject.
 */
package com.torlelin.device.ios.connection;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Funcs;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DumpParameters {
    public static final String maxDepthKey = "maxDepth";
    public static final String maxArrayCountKey = "maxArrayCount";
    public static final String maxChildrenKey = "maxChildren";
    public static final String traverseKey = "traverseFromParentsToChildren";
    /**
     * The JSON key names; getValidKeys hands out this set itself.
     */
    private static final Set<String> keySet = new HashSet<String>();

    int maxDepth = -1;
    int maxArrayCount = -1;
    int maxChildren = -1;
    int traverseFromParentsToChildren = 1;//default true

    private boolean parametersValid = false;

    static {
        keySet.add(maxDepthKey);
        keySet.add(maxArrayCountKey);
        keySet.add(maxChildrenKey);
        keySet.add(traverseKey);
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public int getMaxArrayCount() {
        return maxArrayCount;
    }

    public int getMaxChildren() {
        return maxChildren;
    }

    public int getTraverseFromParentsToChildren() {
        return traverseFromParentsToChildren;
    }

    public static DumpParameters createDefault() {
        DumpParameters dumpParameters = new DumpParameters();
        // The trimmed parts give maxDepth 17, maxArrayCount 500 and maxChildren 100, so the
        // default is valid.
        String parameters = "17, 500, 100";
        dumpParameters.parseParameters(parameters);
        return dumpParameters;
    }

    public static Set<String> getValidKeys() {
        return keySet;
    }

    public void loadFromSettings() {
        parseParameters(AppConfiguration.getInstance().getProperty3("ios.non-instrumented.dump.parameters"));
    }

    public void parseParameters(String parametersString) {
        //parms from properties or default
        if (StringUtils.isEmpty(parametersString)) {
            // Null or empty input resets the three limits without throwing, which makes
            // isParametersValid false.
            maxDepth = -1;
            maxArrayCount = -1;
            maxChildren = -1;
        } else {
            String[] splits = parametersString.split(",");
            // String.split drops trailing empty parts, so "1,2," counts as two parts and is
            // rejected just like "1,2"; "1,2,3,4" is rejected as well.
            if (splits.length != 3) {
                throw new InternalException(null, "Failed to parse ios.non-instrumented.dump.parameters, the format sholud be: maxDepth,maxArrayCount,maxChildren.", "USER_INPUT_ERROR");
            }
            try {
                this.maxDepth = Funcs.parseInt(splits[0].trim(), -1);
                this.maxArrayCount = Funcs.parseInt(splits[1].trim(), -1);
                this.maxChildren = Funcs.parseInt(splits[2].trim(), -1);
            } catch (Exception e) {
                // Any exception raised while parsing the parts is rewrapped as a USER_INPUT_ERROR.
                throw new InternalException(e, "Failed to parse ios.non-instrumented.dump.parameters , the parameters should be integers.", "USER_INPUT_ERROR");
            }
        }
        updateValid();

    }

    public boolean isParametersValid() {
        return parametersValid;
    }

    private void updateValid() {
        // Parsing never touches traverseFromParentsToChildren, so it stays 1 from its initialiser
        // unless it is set directly.
        parametersValid = maxDepth != -1 && maxArrayCount != -1 && maxChildren != -1 && traverseFromParentsToChildren != -1;
    }


    /**
     * Emits every value, -1 included, with no surrounding braces, so the caller must embed it in
     * an object. For example, the default yields maxDepth 17, maxArrayCount 500, maxChildren 100
     * and traverseFromParentsToChildren 1.
     */
    public String toJsonString() {
        return String.format("\"maxDepth\":%d,\"maxArrayCount\":%d,\"maxChildren\":%d,\"traverseFromParentsToChildren\":%d",
                maxDepth, maxArrayCount, maxChildren, traverseFromParentsToChildren);
    }

    /**
     * Unlike toJsonString, this leaves negative (unset) values out of the object.
     */
    public void writeToJson(JSONObject json) {
        putIfNonNegative(json, maxDepthKey, maxDepth);
        putIfNonNegative(json, maxArrayCountKey, maxArrayCount);
        putIfNonNegative(json, maxChildrenKey, maxChildren);
        putIfNonNegative(json, traverseKey, traverseFromParentsToChildren);
    }

    private void putIfNonNegative(JSONObject json, String key, int value) {
        if (value >= 0) {
            json.put(key, value);
        }
    }
}
