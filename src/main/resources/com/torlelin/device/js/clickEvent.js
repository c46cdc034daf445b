/* clickEvent.js: clicks the element as a user would: focus, then mousedown, mouseup and click at its centre; the result is true. */
if (element) {
	var agentClickBox = element.getBoundingClientRect();
	var agentClickX = agentClickBox.left + agentClickBox.width / 2;
	var agentClickY = agentClickBox.top + agentClickBox.height / 2;
	if (typeof element.focus === "function") {
		element.focus();
	}
	agentMouse(element, "mousedown", agentClickX, agentClickY);
	agentMouse(element, "mouseup", agentClickX, agentClickY);
	agentMouse(element, "click", agentClickX, agentClickY);
	result = true;
}
