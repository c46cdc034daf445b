/* postIOS.js: end of an iOS, Chrome, WP or BB web script: the agent's JSON result text is the script's last value (and stays in result). */
var postScriptLoaded = true;
result = seelogger(result);
result;
