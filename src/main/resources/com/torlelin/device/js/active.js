/* active.js: active locator: the element that has the focus. */
agentPick(doc && doc.activeElement ? [doc.activeElement] : []);
