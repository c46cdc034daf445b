/* select.js: chooses the option of the select element whose text or value is params and fires change; the result is the chosen option's text (a failure when there is no such option). */
if (element) {
	var agentOptions = element.options || [];
	var agentChosen = -1;
	for (var i = 0; i < agentOptions.length; i++) {
		if (agentOwnText(agentOptions[i]) === params || agentOptions[i].value === params) {
			agentChosen = i;
			break;
		}
	}
	if (agentChosen < 0) {
		agentFailed = true;
		agentMessage = "option not found: " + params;
	} else {
		element.selectedIndex = agentChosen;
		agentFire(element, "change");
		result = agentOwnText(agentOptions[agentChosen]);
	}
}
