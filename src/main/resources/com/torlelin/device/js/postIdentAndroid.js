/* postIdentAndroid.js: after the locator (Android web view form): marks a missing element as a failure (as a script that sets resultSuccess false, with resultMessage) and defines seelogger, which reports a value (none becomes "") to the agent as a "see:" prompt of its JSON result text. */
var agentMessage = null;
var resultSuccess = true;
var resultMessage = null;
var agentFailed = element === null || element === undefined;
if (agentFailed) {
	agentMessage = "element not found";
}
function seelogger(value) {
	if (resultSuccess === false) {
		agentFailed = true;
		agentMessage = resultMessage;
	}
	if (value === undefined || value === null) {
		value = "";
	}
	var type = typeof value;
	if (type === "number") {
		type = Math.floor(value) === value ? "int" : "double";
	}
	var text = JSON.stringify({result: value, resultType: type, message: agentMessage, succeed: !agentFailed});
	prompt("see:" + text);
	return text;
}
