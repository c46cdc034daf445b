/*
 * Stand-in for the jQuery library, written for this project.
 * The report page's script base: $(function) runs the function once the page has loaded;
 * $(selector) holds the matching elements (an attribute written "[@name" is read as "[name"),
 * and the plug-ins add their methods to $.fn.
 */
function $(what) {
	if (typeof what == 'function') {
		document.addEventListener('DOMContentLoaded', what);
		return;
	}
	var found = Object.create($.fn);
	found.elements = Array.prototype.slice.call(document.querySelectorAll(what.replace(/\[@/g, '[')));
	return found;
}
$.fn = {};
