/*
 * Runs a caller's script in one of two ways. A script that starts with one of three recognised
 * prefixes has the prefix removed and is evaluated locally in a Nashorn engine that exposes only a
 * script client. The evaluated value is returned as a JSON string. Any other script runs in the
 * page through the controller. Element references among its arguments are first turned into XPath
 * strings, and a generated header rebuilds them as DOM nodes in an arguments array ahead of the
 * script.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.context.STXPathTransformers;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class ExecuteScript extends BaseCommand {

    /**
     * Looks up the stored element by id and converts its recorded XPath with the selector
     * transformer, so the page can resolve it with document.evaluate.
     */
    private String toXpath(String id) {
        return STXPathTransformers.transformSelector(findElement(id).getXpath());
    }

    public Object executeScript(String script, Object[] args) {
        if (script == null) {
            return null;
        }
        String prefix = extractScriptPrefix(script);
        if (prefix != null) {
            // the script reaches the agent through its client alone: no Java class, nor the engine that would make one
            ScriptEngine scriptEngine = new NashornScriptEngineFactory().getScriptEngine(className -> false);
            scriptEngine.put("engine", null);
            scriptEngine.put("client", new AppiumScriptClient(mController, mOptCommandReporter));
            try {
                // Only the text after the prefix is evaluated; for example "client:1+1" evaluates
                // "1+1".
                Object object = scriptEngine.eval(script.substring(prefix.length()));
                // Gson serialises whatever the engine returned, so a numeric result of 2 comes
                // back as its JSON number text.
                return new Gson().toJson(object).toString();
            } catch (Exception exception) {
                _log.error("Failed to execute 'executeScript " + script + "'");
                throw STAppiumException.newJavascriptException(exception.getMessage(), exception);
            }
        }
        // Without arguments there is nothing to rebuild, so the script runs as given, with no
        // header.
        if (args == null || args.length == 0) {
            return mController.hybridRunJavascript("", 0, script).get("text");
        }
        // Only map arguments with a non-null ELEMENT entry become quoted XPaths; all other
        // arguments are dropped, so arguments[i] in the page counts element references alone, in
        // their original order.
        List<String> xpaths = Arrays.stream(args)
                .filter(arg -> arg instanceof Map && ((Map) arg).get("ELEMENT") != null)
                .map(arg -> ((Map) arg).get("ELEMENT").toString())
                .map(id -> "\"" + toXpath(id) + "\"")
                .collect(Collectors.toList());
        String xpathsArray = "[" + String.join(", ", xpaths) + "]";

        String header = String.join("\n",
                "var arguments = new Array()",
                "var arrXpaths = %s;",
                "for (var i=0; i<arrXpaths.length; ++i) { ",
                "  var found = document.evaluate(arrXpaths[i], document, null, XPathResult.ANY_TYPE, null);",
                "  arguments[i] = found.iterateNext();",
                "}");

        // the user script is appended after formatting so that '%' inside it stays untouched
        script = String.format(header, xpathsArray) + "\n" + script;

        return mController.hybridRunJavascript("", 0, script).get("text");
    }

    public static String extractScriptPrefix(String script) {
        return script.startsWith("client:") ? "client:" :
                script.startsWith("experitest:") ? "experitest:" :
                        script.startsWith("seetest:") ? "seetest:" : null;
    }

    @Override
    protected void doExecute() {
        setResult(executeScript(getFirstString("script"), getObjectArray("args")));
    }
}
