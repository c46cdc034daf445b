/* setupIframe.js: makes the locator search inside the iframe whose name or id the Java fills in below (the other one is left empty); no such frame means no element. */
var agentFrameName = "{IFRAMENAME}";
var agentFrameId = "{IFRAMEID}";
var agentFrame = null;
var agentFrames = document.getElementsByTagName("iframe");
for (var i = 0; i < agentFrames.length; i++) {
	if ((agentFrameName !== "" && agentFrames[i].getAttribute("name") === agentFrameName) || (agentFrameId !== "" && agentFrames[i].id === agentFrameId)) {
		agentFrame = agentFrames[i];
		break;
	}
}
doc = agentFrame ? agentFrame.contentDocument : null;
