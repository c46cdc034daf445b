/* setValueProperty.js: sets the element property named below (a dotted path the Java fills in, such as value or style.backgroundColor) to params, with input and change events; the result is params. */
if (element) {
	var agentPath = "{PROP}".split(".");
	var agentTarget = element;
	for (var i = 0; i < agentPath.length - 1; i++) {
		agentTarget = agentTarget[agentPath[i]];
	}
	agentTarget[agentPath[agentPath.length - 1]] = params;
	agentFire(element, "input");
	agentFire(element, "change");
	result = params;
}
