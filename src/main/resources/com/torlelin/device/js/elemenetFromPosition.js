/* elemenetFromPosition.js: describes the element at the point Px,Py (declared by the Java ahead of this script), looking into frames, as the JSON of one dump node with tagName and type; "{}" when there is none. */
var agentAt = document.elementFromPoint(Px, Py);
var agentAtX = Px;
var agentAtY = Py;
while (agentAt && (agentAt.nodeName === "IFRAME" || agentAt.nodeName === "FRAME") && agentAt.contentDocument) {
	var agentAtFrame = agentAt.getBoundingClientRect();
	agentAtX -= agentAtFrame.left;
	agentAtY -= agentAtFrame.top;
	agentAt = agentAt.contentDocument.elementFromPoint(agentAtX, agentAtY);
}
var agentAtNode = {};
if (agentAt) {
	agentAtNode = agentDescribe(agentAt);
	agentAtNode.tagName = agentAt.nodeName.toLowerCase();
	agentAtNode.type = typeof agentAt.type === "string" ? agentAt.type : "";
}
agentFailed = false;
agentMessage = null;
result = JSON.stringify(agentAtNode);
