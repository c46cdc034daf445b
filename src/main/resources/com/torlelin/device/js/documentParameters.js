/* documentParameters.js: the page's measures as "pixelRatio;viewWidth;viewHeight;pageWidth;pageHeight;scrollTop;scrollLeft;screenWidth;screenHeight". */
agentFailed = false;
agentMessage = null;
result = [window.devicePixelRatio || 1, window.innerWidth, window.innerHeight,
	document.documentElement.scrollWidth, document.documentElement.scrollHeight,
	window.pageYOffset, window.pageXOffset, screen.width, screen.height].join(";");
