/* id.js: id locator: the elements whose id is the value; the index-th of them is the element. */
var agentIdFound = [];
var agentIdAll = doc ? doc.getElementsByTagName("*") : [];
for (var i = 0; i < agentIdAll.length; i++) {
	if (agentIdAll[i].id === value) {
		agentIdFound.push(agentIdAll[i]);
	}
}
agentPick(agentIdFound);
