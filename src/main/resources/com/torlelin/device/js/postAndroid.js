/* postAndroid.js: end of an Android web view script: reports the result through seelogger (a "see:" prompt); nothing is returned, so the javascript: URL leaves the page alone. */
var postScriptLoaded = true;
result = seelogger(result);
