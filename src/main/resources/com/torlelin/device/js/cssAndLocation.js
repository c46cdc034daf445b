/* cssAndLocation.js: dump-location locator: the elements of tag tagName (in the page and its frames) whose page rectangle is the value "x,y,w,h" taken from the dump, visible ones first. */
var agentLocation = value.split(",");
var agentLocShown = [];
var agentLocHidden = [];
function agentWhole(v) {
	return v < 0 ? Math.ceil(v) : Math.floor(v);
}
function agentScanLocation(d) {
	var all = d.getElementsByTagName(tagName);
	for (var i = 0; i < all.length; i++) {
		var r = agentPageRect(all[i]);
		if (Math.abs(agentWhole(r.x) - agentLocation[0]) <= 1 && Math.abs(agentWhole(r.y) - agentLocation[1]) <= 1
				&& Math.abs(agentWhole(r.w) - agentLocation[2]) <= 1 && Math.abs(agentWhole(r.h) - agentLocation[3]) <= 1) {
			if (isVisible(all[i])) {
				agentLocShown.push(all[i]);
			} else {
				agentLocHidden.push(all[i]);
			}
		}
	}
	var frames = d.getElementsByTagName("iframe");
	for (var j = 0; j < frames.length; j++) {
		var inner = null;
		try {
			inner = frames[j].contentDocument;
		} catch (e) {
			inner = null;
		}
		if (inner) {
			agentScanLocation(inner);
		}
	}
}
if (doc) {
	agentScanLocation(doc);
}
agentPick(agentLocShown.concat(agentLocHidden));
