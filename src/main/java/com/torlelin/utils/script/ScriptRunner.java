/*
 * Contract for running JavaScript with a timeout in seconds and for exposing a context map.
 */
package com.torlelin.utils.script;

import java.util.Map;

public interface ScriptRunner {

    public String runJavaScript(String script,long timeoutInSec);


    public Map<String,String> getScriptContext();
}
