/* getPositions.js: the rectangles of all matched elements as JSON {"screenWidth","screenHeight","allElements":[{"left","right","top","bottom","width","height"}]}. */
var agentRects = [];
for (var i = 0; i < elements.length; i++) {
	var agentRect = elements[i].getBoundingClientRect();
	agentRects.push({left: agentRect.left, right: agentRect.right, top: agentRect.top, bottom: agentRect.bottom, width: agentRect.width, height: agentRect.height});
}
agentFailed = false;
agentMessage = null;
result = JSON.stringify({screenWidth: Math.round(window.innerWidth), screenHeight: Math.round(window.innerHeight), allElements: agentRects});
