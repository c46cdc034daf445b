/* coordinateLocator.js: coordinate locator: the element at the point coordX,coordY of the page's view. */
var agentAtPoint = doc ? doc.elementFromPoint(coordX, coordY) : null;
agentPick(agentAtPoint ? [agentAtPoint] : []);
