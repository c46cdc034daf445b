/* documentParametersWP.js: the page's measures on Windows Phone as "pixelRatio;viewWidth;viewHeight;pageWidth;pageHeight;scrollTop;scrollLeft;screenWidth;screenHeight", read the way its browser gives them. */
agentFailed = false;
agentMessage = null;
var agentRoot = document.documentElement;
result = [screen.deviceXDPI && screen.logicalXDPI ? screen.deviceXDPI / screen.logicalXDPI : 1, agentRoot.clientWidth, agentRoot.clientHeight,
	agentRoot.scrollWidth, agentRoot.scrollHeight, agentRoot.scrollTop || document.body.scrollTop, agentRoot.scrollLeft || document.body.scrollLeft,
	screen.width, screen.height].join(";");
