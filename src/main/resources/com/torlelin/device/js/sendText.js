/* sendText.js: types params into the element: focus, then its value (its text when it is editable content) becomes params, with input and change events; a newline in an input field submits its form. The result is true. */
if (element) {
	var agentTyped = params;
	var agentEnter = false;
	if (element.nodeName === "INPUT" && agentTyped.indexOf("\n") >= 0) {
		agentEnter = true;
		agentTyped = agentTyped.replace(/\n/g, "");
	}
	if (typeof element.focus === "function") {
		element.focus();
	}
	if (element.isContentEditable) {
		element.textContent = agentTyped;
	} else {
		element.value = agentTyped;
	}
	agentFire(element, "input");
	agentFire(element, "change");
	if (agentEnter && element.form) {
		if (typeof element.form.requestSubmit === "function") {
			element.form.requestSubmit();
		} else {
			element.form.submit();
		}
	}
	result = true;
}
