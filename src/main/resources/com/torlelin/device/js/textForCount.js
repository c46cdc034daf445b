/* textForCount.js: text locator for counting and positions: every element whose own text is the value (exact) or holds it (partial), all kept in elements. */
var agentTextFound = [];
var agentTextAll = doc ? doc.getElementsByTagName("*") : [];
for (var i = 0; i < agentTextAll.length; i++) {
	var agentTextOwn = agentOwnText(agentTextAll[i]);
	if (exact ? agentTextOwn === value : agentTextOwn !== "" && agentTextOwn.indexOf(value) >= 0) {
		agentTextFound.push(agentTextAll[i]);
	}
}
agentPick(agentTextFound);
