/* css.js: css locator: the elements that match the value as a CSS selector; the index-th of them is the element. */
agentPick(doc ? doc.querySelectorAll(value) : []);
