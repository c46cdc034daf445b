/* pre.js: start of every composed web script: the shared variables and the helpers that the locators, operations and the dump use. */
var result = null;
var element = null;
var elements = [];
var doc = document;
function agentOwnText(el) {
	var text = "";
	for (var n = el.firstChild; n; n = n.nextSibling) {
		if (n.nodeType === 3) {
			text += n.nodeValue;
		}
	}
	return text.replace(/\s+/g, " ").replace(/^ | $/g, "");
}
function agentHidden(el) {
	var win = el.ownerDocument.defaultView;
	for (var e = el; e && e.nodeType === 1; e = e.parentNode) {
		var style = win.getComputedStyle(e, null);
		if (style && style.display === "none") {
			return true;
		}
	}
	var own = win.getComputedStyle(el, null);
	return !!own && own.visibility === "hidden";
}
function agentPageRect(el) {
	var r = el.getBoundingClientRect();
	var rect = {x: r.left, y: r.top, w: r.width, h: r.height};
	var win = el.ownerDocument.defaultView;
	while (win && win.frameElement) {
		var f = win.frameElement.getBoundingClientRect();
		rect.x += f.left;
		rect.y += f.top;
		win = win.parent;
	}
	return rect;
}
function agentPick(list) {
	elements = [];
	for (var i = 0; list && i < list.length; i++) {
		elements.push(list[i]);
	}
	element = index >= 0 && index < elements.length ? elements[index] : null;
}
function agentFire(el, type) {
	var ev = el.ownerDocument.createEvent("HTMLEvents");
	ev.initEvent(type, true, true);
	el.dispatchEvent(ev);
}
function agentMouse(el, type, px, py) {
	var ev = el.ownerDocument.createEvent("MouseEvents");
	ev.initMouseEvent(type, true, true, el.ownerDocument.defaultView, 1, px, py, px, py, false, false, false, false, 0, null);
	el.dispatchEvent(ev);
}
function agentPut(node, key, text) {
	if (text !== null && text !== undefined && text !== "") {
		node[key] = String(text);
	}
}
function agentDescribe(el) {
	var tag = el.nodeName;
	var r = el.getBoundingClientRect();
	var node = {nN: tag, x: r.left, y: r.top, w: r.width, h: r.height, hid: agentHidden(el) ? "true" : "false"};
	agentPut(node, "id", el.id);
	agentPut(node, "name", el.getAttribute("name"));
	agentPut(node, "cN", el.getAttribute("class"));
	agentPut(node, "text", agentOwnText(el));
	agentPut(node, "placeholder", el.getAttribute("placeholder"));
	agentPut(node, "alt", el.getAttribute("alt"));
	if (tag === "INPUT" || tag === "TEXTAREA" || tag === "SELECT") {
		agentPut(node, "value", el.value);
	}
	if (tag === "INPUT" || tag === "BUTTON") {
		agentPut(node, "elementType", el.type);
	}
	if (tag === "IMG") {
		agentPut(node, "img", el.getAttribute("src"));
	}
	if (tag === "A") {
		agentPut(node, "anchor", el.getAttribute("href"));
	}
	if (typeof el.disabled === "boolean") {
		node.disabled = String(el.disabled);
	}
	if (tag === "INPUT" && (el.type === "checkbox" || el.type === "radio")) {
		node.checked = String(el.checked);
	}
	if (tag === "OPTION") {
		node.selected = String(el.selected);
	}
	if (el === el.ownerDocument.activeElement && tag !== "BODY") {
		node.focused = "true";
	}
	if (tag === "TABLE" && el.rows) {
		node.rows = el.rows.length;
		node.cols = 0;
		for (var i = 0; i < el.rows.length; i++) {
			node.cols = Math.max(node.cols, el.rows[i].cells.length);
		}
		if (el.rows.length > 0) {
			var names = [];
			for (var j = 0; j < el.rows[0].cells.length; j++) {
				names.push(agentOwnText(el.rows[0].cells[j]));
			}
			node.column_names = names.join(",");
		}
	}
	var rects = el.getClientRects();
	if (rects && rects.length > 1) {
		node.SpanRect1Left = rects[0].left;
		node.SpanRect1Top = rects[0].top;
		node.SpanRect1Width = rects[0].width;
		node.SpanRect1Height = rects[0].height;
	}
	if (typeof experiMoreAttrs !== "undefined" && experiMoreAttrs.length > 0) {
		var more = {};
		var found = false;
		for (var k = 0; k < experiMoreAttrs.length; k++) {
			var attr = el.getAttribute(experiMoreAttrs[k]);
			if (attr !== null) {
				more[experiMoreAttrs[k]] = attr;
				found = true;
			}
		}
		if (found) {
			node.additionalAttributes = more;
		}
	}
	var frame = null;
	try {
		frame = el.ownerDocument.defaultView.frameElement;
	} catch (e) {
		frame = null;
	}
	if (frame) {
		agentPut(node, "parentIframeId", frame.id);
		agentPut(node, "parentIframeName", frame.getAttribute("name"));
	}
	return node;
}
