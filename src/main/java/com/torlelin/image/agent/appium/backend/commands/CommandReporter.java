/*
 * Turns executed commands into steps in the controller report. BaseCommand passes each finished
 * command's context and result to reportCommand. reportCommand filters out session bookkeeping,
 * derives a readable title, a bracketed parameter summary and a pass/fail status, then calls
 * reportWithResult with report display switched on. reportResult sends an arbitrary message the
 * same way. Both do nothing while the reporter is turned off, and both switch display back off
 * afterwards when asked to.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.device.NetworkConnectionCommand;
import com.torlelin.image.agent.appium.backend.commands.device.NetworkType;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CommandReporter {
    private final ControllerInterface mController;
    private static final Gson gson = new Gson();
    /**
     * Starts false, but the constructor enables it, so a new reporter reports until turnOff is
     * called.
     */
    private boolean enabled = false;

    public CommandReporter(ControllerInterface controller) {
        this.mController = controller;
        enable();
    }

    public void enable() {
        this.enabled = true;
    }

    public void turnOff() {
        this.enabled = false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void reportResult(String message, boolean status, Object value, boolean turnoffReport, long startTime, long endTime) {
        if (!isEnabled()) return;

        mController.setShowReport(true);
        String valueStr = value == null ? null : String.valueOf(value);
        // A Map value keeps the original message as its text; any other non-null value replaces
        // it, so a value of 42 shows '42'.
        String messageText = value == null || value instanceof Map ? message : String.valueOf(value);
        mController.reportWithResult(null, message, status, valueStr, messageText, Maps.newHashMap(), startTime, endTime);
        if (turnoffReport) {
            mController.setShowReport(false);
        }
    }

    public void reportCommand(CommandContext context, CommandResult result, boolean turnoffReport) {
        if (!isEnabled()) return;
        // Skips commands without a sessionId parameter, new-session and get-session commands, and
        // successful setShowReport scripts. REPORT commands are always reported.
        if ((lacksSessionId(context)) || isNewSessionCommand(context) || isShowReportScript(context, result) || isGetSessionCommand(context)) {
            if (!isReportCommand(context))
                return;
        }

        String title;
        boolean status;
        String imagePath = null;
        Map<String, Object> parameters = context.getParams().asMap();
        CommandName commandType = context.getCommandType();

        // A REPORT command wraps another command. The wrapped result, parameters and name are
        // taken from its response, parameters and ecmd entries, and they replace the outer ones.
        if (context.getCommandType() == CommandName.REPORT) { //bypass params from inner parameters
            result = (CommandResult) context.getParams().asMap().get("response");
            parameters = context.getParams().<String, Object>getMap("parameters");
            commandType = (CommandName) context.getParams().asMap().get("ecmd");
        }

        String responseValue = result.value == null ? null : String.valueOf(result.value);
        status = result.isSuccess();

        // Command names become titles through toReadableName, so a name such as getElementText
        // becomes 'Get Element Text'.
        title = toReadableName(commandType.driverCommandName);

        String paramsText = "";
        // The branches below choose the bracketed text. They test the outer command type, so a
        // REPORT never takes the network or script branches.
        if (context.getCommandType() == CommandName.SET_NETWORK_CONNECTION) {
            NetworkType networkType = NetworkConnectionCommand.parseNetworkType(context.getParams().<String, Object>getMap("parameters"));
            paramsText = " [" + networkType.txt + "]";
        } else if (context.getParams().hasKey("id")) {
            // Commands that address an element show its xpath, or NOT EXISTS when the controller
            // no longer finds the id.
            Optional<AppElement> elem = mController.getById(context.getParams().getFirstString("id").toString());
            paramsText = " [" + (elem.<String>map(AppElement::getXpath).orElse("NOT EXISTS")) + "]";
        } else if (context.getCommandType() == CommandName.EXECUTE_SCRIPT) {
            List<Object> params;
            // A successful script returns JSON with methodName and methodArgs. On failure the same
            // data is read from the result's extra map.
            if (status) {
                Map<String, Object> map = gson.fromJson(result.value.toString(), Map.class);
                title = map.get("methodName").toString();
                params = (ArrayList) map.get("methodArgs");
            } else {
                title = result.extra.getOrDefault("methodName", "").toString();
                Object[] args = (Object[]) result.extra.get("methodArgs");
                List<Object> argList = new ArrayList<>();
                Arrays.stream(args).forEach(argList::add);
                params = argList;
            }

            // A 'report' script with two arguments means (message, status). The status must read
            // true or false in any case, otherwise bad-parameters is thrown. For ['Login
            // done','TRUE'] the title is 'Login done' and the status is true.
            if ("report".equalsIgnoreCase(title) && params != null && params.size() == 2) {
                title = params.get(0).toString();
                String statusRaw = params.get(1).toString();
                if ("true".equalsIgnoreCase(statusRaw) || "false".equalsIgnoreCase(statusRaw)) {
                    status = Boolean.valueOf(statusRaw) == true ? true : false;
                } else {
                    throw STAppiumException.newBadParametersException("Failed to report a step [msg=" + title + "], expected 2nd parameter status=true or status=false but got status=" + statusRaw);
                }
                paramsText = "";
            } else if ("report".equalsIgnoreCase(title) && params != null && params.size() == 3) {
                imagePath = params.get(0).toString();
                title = params.get(1).toString();
                String statusRaw = params.get(2).toString();
                if ("true".equalsIgnoreCase(statusRaw) || "false".equalsIgnoreCase(statusRaw)) {
                    status = Boolean.valueOf(statusRaw) == true ? true : false;
                } else {
                    throw STAppiumException.newBadParametersException("Failed to report a step [msg=" + title + ",imagePath='" + imagePath + "'], expected 2nd parameter status=true or status=false but got status=" + statusRaw);
                }
                paramsText = "";
            } else {
                // Any other script is titled from its method name and lists its arguments
                // comma-separated, for example ' [a, 1]'.
                title = toReadableName(title);
                if (params != null) {
                    String joined = params.stream().map(String::valueOf).collect(Collectors.joining(", "));
                    paramsText = " [" + joined + "]";
                }
            }

        } else if (context.getCommandType() == CommandName.REPORT) {
            // Summarises the wrapped parameters, leaving out sessionId. An empty summary adds no
            // brackets.
            String paramsString = String.join(",", parameters.entrySet().stream().filter(it -> !"sessionId".equals(it.getKey())).map( entry-> String.valueOf(entry.getValue())).collect(Collectors.toList()));
            paramsText = paramsString.isEmpty() ? paramsString : " [" + paramsString + "]";
        } else {
            paramsText = buildParamsText(context);
        }

        String text = title + paramsText;

        // Display is switched on just for this report. The parameters passed are the wrapped ones
        // for REPORT and the command's own otherwise.
        mController.setShowReport(true);
        String messageText = responseValue == null ? null : String.valueOf(responseValue);
        mController.reportWithResult(imagePath, text, status, messageText, context.getCommandType().driverCommandName, parameters, context.getStartTimestamp(), context.getEndTimestamp());
        if (turnoffReport) {
            mController.setShowReport(false);
        }
    }

    /**
     * True only for a successful EXECUTE_SCRIPT whose JSON result names setShowReport, compared
     * after trimming and ignoring case.
     */
    private boolean isShowReportScript(CommandContext context, CommandResult result) {
        if (context == null || result == null || result.value == null) return false;
        if (context.getCommandType() != CommandName.EXECUTE_SCRIPT) return false;

        boolean status = result.isSuccess();
        if (!status) return false;
        Map<String, Object> map = gson.fromJson(result.value.toString(), Map.class);
        return map.containsKey("methodName") && "setShowReport".equalsIgnoreCase(map.get("methodName").toString().trim());
    }

    private boolean isReportCommand(CommandContext context) {
        return context != null && context.getCommandType() == CommandName.REPORT;
    }

    private boolean isGetSessionCommand(CommandContext context) {
        return context != null && context.getCommandType() == CommandName.GET_SESSION;
    }

    private boolean isNewSessionCommand(CommandContext context) {
        return context.getCommandType() == CommandName.NEW_SESSSION;
    }

    private boolean lacksSessionId(CommandContext context) {
        return context != null && context.getParams() != null && !context.getParams().hasKey("sessionId");
    }

    private String buildParamsText(CommandContext context) {
        String paramsString = String.join(",", context.getParams().asMap().entrySet().stream().filter(it ->
                !"sessionId".equals(it.getKey())
        ).map(entry -> String.valueOf(entry.getValue())).collect(Collectors.toList()));
        return paramsString.isEmpty() ? paramsString : " [" + paramsString + "]";
    }

    /**
     * Inserts spaces at case boundaries and at letter/non-letter boundaries, then capitalizes.
     * 'setValue' gives 'Set Value', 'XMLHttp' gives 'XML Http', and 'tap2' gives 'Tap 2'.
     */
    private static String toReadableName(String camelCase) {
        String patternStr = String.format("%s|%s|%s",
                "(?<=[A-Z])(?=[A-Z][a-z])",
                "(?<=[^A-Z])(?=[A-Z])",
                "(?<=[A-Za-z])(?=[^A-Za-z])"
        );
        return StringUtils.capitalize(camelCase.replaceAll(patternStr, " "));
    }
}
