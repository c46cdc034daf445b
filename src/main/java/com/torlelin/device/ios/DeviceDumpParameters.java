/*
 * Holds limits for a device hierarchy dump and renders them as JSON members. The limits come from
 * a comma-separated triple of maxDepth, maxArrayCount and maxChildren, read from the project
 * settings or from a given string. Validity is recomputed after each parse and requires every
 * field to differ from -1.
 */
package com.torlelin.device.ios;

import com.torlelin.device.util.NumberParser;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import org.apache.commons.lang.StringUtils;

class DeviceDumpParameters {
    /**
     * -1 marks an unset limit; updateValid treats any -1 as invalid.
     */
    int maxDepth = -1;
    int maxArrayCount = -1;
    int maxChildren = -1;
    /**
     * Parsing never changes this field, and it is not part of the text format.
     */
    int traverseFromParentsToChildren = 1;

    private boolean valid = false;

    public static String getDefaultParameters(){
        DeviceDumpParameters p = new DeviceDumpParameters();
        // For example, "13, 500, 30" gives maxDepth 13, maxArrayCount 500 and maxChildren 30,
        // rendered together with traverseFromParentsToChildren 1.
        p.setParameters("13, 500, 30");
        return p.toJson();
    }

    public void loadParametersFromSettings(){
        setParameters(ImageStudioConfiguration.getInstance2().getString(ProjectProperty.IOS_NON_INSTRUMENTED_DUMP_PARAMETERS));
    }

    public void setParameters(String text){
        // Null or empty text resets all three limits to -1, which leaves the object invalid.
        if(!StringUtils.isEmpty(text)){
            String[] arr =  text.split(",");
            // Exactly three fields are required. Because split drops trailing empty strings,
            // "1,2," yields two fields and is rejected as a user input error.
            if(arr.length != 3){
                throw new InternalException(null, "Failed to parse " + ProjectProperty.IOS_NON_INSTRUMENTED_DUMP_PARAMETERS + ", the format sholud be: maxDepth,maxArrayCount,maxChildren.", InternalException.USER_INPUT_ERROR);
            }
            try {
                // Each field is trimmed, so spaces after the commas are accepted.
                maxDepth = NumberParser.parseInt(arr[0].trim(), -1);
                maxArrayCount = NumberParser.parseInt(arr[1].trim(), -1);
                maxChildren = NumberParser.parseInt(arr[2].trim(), -1);
            }catch (Exception e){
                throw new InternalException(e, "Failed to parse " + ProjectProperty.IOS_NON_INSTRUMENTED_DUMP_PARAMETERS + " , the parameters should be integers.", InternalException.USER_INPUT_ERROR);
            }
        }else{
            maxDepth = -1;
            maxArrayCount = -1;
            maxChildren = -1;
        }
        updateValid();
    }

    public boolean isValid()
    {
        return valid;
    }

    private void updateValid(){
        valid = (maxDepth != -1 ) && (maxArrayCount != -1)  && (maxChildren != -1) && (traverseFromParentsToChildren != -1) ;
    }

    public String toJson(){
        // Emits object members without surrounding braces; the caller supplies the enclosing
        // object.
        return String.format("\"maxDepth\":%d,\"maxArrayCount\":%d,\"maxChildren\":%d,\"traverseFromParentsToChildren\":%d",  maxDepth,  maxArrayCount,  maxChildren,  traverseFromParentsToChildren);
    }
}
