/* getProperty.js: reads the element property named below (a dotted path; the attribute of that name when the property is missing) and gives it as text ("" when there is neither). */
if (element) {
	var agentPath = "{PROP}".split(".");
	var agentRead = element;
	for (var i = 0; i < agentPath.length && agentRead !== null && agentRead !== undefined; i++) {
		agentRead = agentRead[agentPath[i]];
	}
	if (agentRead === null || agentRead === undefined) {
		agentRead = element.getAttribute ? element.getAttribute("{PROP}") : null;
	}
	result = agentRead === null || agentRead === undefined ? "" : String(agentRead);
}
