/* getInnerHtml.js: the page's HTML as text (the outer HTML of the document's root element). */
agentFailed = false;
agentMessage = null;
result = document.documentElement.outerHTML;
