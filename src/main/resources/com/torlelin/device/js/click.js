/* click.js: clicks the element (its click() method, or a dispatched click event where it has none); the result is true. */
if (element) {
	if (typeof element.click === "function") {
		element.click();
	} else {
		agentMouse(element, "click", 0, 0);
	}
	result = true;
}
