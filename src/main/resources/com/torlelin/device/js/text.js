/* text.js: text locator: the elements whose own text is the value (exact, the text method) or holds it (partial_text); the index-th of them is the element. */
var agentTextFound = [];
var agentTextAll = doc ? doc.getElementsByTagName("*") : [];
for (var i = 0; i < agentTextAll.length; i++) {
	var agentTextOwn = agentOwnText(agentTextAll[i]);
	if (exact ? agentTextOwn === value : agentTextOwn !== "" && agentTextOwn.indexOf(value) >= 0) {
		agentTextFound.push(agentTextAll[i]);
		if (agentTextFound.length > index) {
			break;
		}
	}
}
agentPick(agentTextFound);
