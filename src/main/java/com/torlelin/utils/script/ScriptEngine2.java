package com.torlelin.utils.script;

import java.util.Collections;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

/**
 * Single enum instance that runs JavaScript through Rhino. Context.enter binds a context to the
 * calling thread.
 */
public enum ScriptEngine2 implements ScriptRunner {

    INSTANCE  ;

    private  Context cx;
    {
        // Runs once, on whichever thread first touches INSTANCE.
        cx =Context.enter();
        Context.exit();
    }


    public boolean validateScript(String script) {

        return getSyntexException(script)==null;
    }

    public Exception getSyntexException(String script) {
        Context cx = Context.enter();
        try {
            // Compiles without executing. The source name "line" and line 0 appear in error
            // messages.
            cx.compileString(script, "line", 0, null);
        } catch (Exception e) {
            return e;
        }finally{
            Context.exit();
        }
        return null;
    }
    /**
     * Each call builds a fresh standard scope, so globals never carry over between scripts. The
     * result must be a JavaScript string, or the cast throws ClassCastException. A script still
     * running after timeoutInSec seconds is stopped with an IllegalStateException.
     */
    public String runJavaScript(String script,long timeoutInSec) {

        try{

            // We will initialize the standard objects (Object, Function, etc.)
            // This must be done before scripts can create objects.
            final long deadline = System.currentTimeMillis() + timeoutInSec * 1000;
            Context cx = new ContextFactory() {
                @Override
                protected void observeInstructionCount(Context cx, int instructionCount) {
                    if (System.currentTimeMillis() > deadline)
                        throw new IllegalStateException("Script ran past its timeout of " + timeoutInSec + " s");
                }
            }.enterContext();
            cx.setInstructionObserverThreshold(10000);
            ScriptableObject scope = cx.initStandardObjects();
            String result = (String)(cx.evaluateString(scope,script,"line", 1, null));

            return result;
        }finally{
            Context.exit();
        }
    }

    public Map<String,String> getScriptContext(){
        // Always empty and unmodifiable.
        return Collections.emptyMap();
    }

}
