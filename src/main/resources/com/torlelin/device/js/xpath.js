/* xpath.js: xpath locator: the nodes that the value selects as an XPath expression, in document order; the index-th of them is the element. */
var agentXpathFound = [];
if (doc) {
	var agentSnapshot = doc.evaluate(value, doc, null, 7, null);
	for (var i = 0; i < agentSnapshot.snapshotLength; i++) {
		agentXpathFound.push(agentSnapshot.snapshotItem(i));
	}
}
agentPick(agentXpathFound);
