/* drag.js: drags the element with mouse events from its centre by params "direction,distance" (direction 0 up, 1 down, 2 left, 3 right; distance in page pixels); the result is true. */
if (element) {
	var agentDrag = params.split(",");
	var agentDragDir = parseInt(agentDrag[0], 10);
	var agentDragBy = parseInt(agentDrag[1], 10) || 0;
	var agentDragBox = element.getBoundingClientRect();
	var agentFromX = agentDragBox.left + agentDragBox.width / 2;
	var agentFromY = agentDragBox.top + agentDragBox.height / 2;
	var agentToX = agentFromX + (agentDragDir === 2 ? -agentDragBy : agentDragDir === 3 ? agentDragBy : 0);
	var agentToY = agentFromY + (agentDragDir === 0 ? -agentDragBy : agentDragDir === 1 ? agentDragBy : 0);
	agentMouse(element, "mousedown", agentFromX, agentFromY);
	agentMouse(element, "mousemove", agentToX, agentToY);
	agentMouse(element, "mouseup", agentToX, agentToY);
	result = true;
}
