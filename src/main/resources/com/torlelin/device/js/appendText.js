/* appendText.js: adds params at the end of the element's value (its text when it is editable content), with input and change events; the result is true. */
if (element) {
	if (typeof element.focus === "function") {
		element.focus();
	}
	if (element.isContentEditable) {
		element.textContent = element.textContent + params;
	} else {
		element.value = (element.value || "") + params;
	}
	agentFire(element, "input");
	agentFire(element, "change");
	result = true;
}
