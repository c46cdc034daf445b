/* setProperty.js: sets the element property named below (a dotted path; an attribute when the element has no such property) to the value the Java fills in, "true" and "false" as booleans; the result is true. */
if (element) {
	var agentNewValue = "{VALUE}";
	if (agentNewValue === "true") {
		agentNewValue = true;
	} else if (agentNewValue === "false") {
		agentNewValue = false;
	}
	var agentPath = "{PROP}".split(".");
	var agentTarget = element;
	for (var i = 0; i < agentPath.length - 1; i++) {
		agentTarget = agentTarget[agentPath[i]];
	}
	var agentLast = agentPath[agentPath.length - 1];
	if (agentPath.length === 1 && !(agentLast in element)) {
		element.setAttribute(agentLast, String(agentNewValue));
	} else {
		agentTarget[agentLast] = agentNewValue;
	}
	agentFire(element, "change");
	result = true;
}
