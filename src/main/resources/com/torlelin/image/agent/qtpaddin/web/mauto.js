/* mauto.js: the add-in's in-page library, MAutomationUtils. getEnvironment names the web test-object classes (their properties and functions) as JSON; the elements handed out are kept in a cache by id; an element is found by a description or at a point, and answers its properties, description and location; run calls a function of its class. */
(function (global) {
	if (global.MAutomationUtils) {
		return;
	}
	var base = {
		micclass: {type: "String", for_description: true},
		html_tag: {type: "String", for_description: true},
		html_id: {type: "String", for_description: true},
		name: {type: "String", for_description: true},
		inner_text: {type: "String", for_description: true},
		xpath: {type: "String", for_description: false},
		visible: {type: "Boolean", for_description: false}
	};
	var click = {args: [], return_type: "Void", impl: function (el) {
		el.click();
	}};
	var set = {args: [{name: "Value", type: "String", manatory: true}], return_type: "Void", impl: function (el, value) {
		if (typeof el.focus === "function") {
			el.focus();
		}
		el.value = value;
		fire(el, "input");
		fire(el, "change");
	}};
	function webClass(name, icon, description, defaultOperation, own, functions) {
		var properties = {};
		var key;
		for (key in base) {
			properties[key] = base[key];
		}
		for (key in own) {
			properties[key] = own[key];
		}
		return {name: name, iconIndex: icon, description: description, defaultOperation: defaultOperation, properties: properties, functions: functions};
	}
	var classes = [
		webClass("MWebElement", "-1", "A web element", "Click", {}, {Click: click}),
		webClass("MWebEdit", "-1", "A web edit field", "Set", {value: {type: "String", for_description: false}, type: {type: "String", for_description: true}}, {Set: set, Click: click}),
		webClass("MWebButton", "-1", "A web button", "Click", {value: {type: "String", for_description: true}}, {Click: click}),
		webClass("MLink", "-1", "A web link", "Click", {href: {type: "String", for_description: true}}, {Click: click}),
		webClass("MImage", "-1", "A web image", "Click", {src: {type: "String", for_description: true}, alt: {type: "String", for_description: true}}, {Click: click})
	];
	function fire(el, type) {
		var event = el.ownerDocument.createEvent("HTMLEvents");
		event.initEvent(type, true, true);
		el.dispatchEvent(event);
	}
	function text(value) {
		return value === null || value === undefined ? "" : String(value).replace(/\s+/g, " ").replace(/^ | $/g, "");
	}
	function micclass(el) {
		var tag = el.tagName;
		var type = (el.getAttribute("type") || "").toLowerCase();
		if (tag === "A") {
			return "MLink";
		}
		if (tag === "IMG") {
			return "MImage";
		}
		if (tag === "BUTTON" || (tag === "INPUT" && (type === "button" || type === "submit" || type === "reset" || type === "image"))) {
			return "MWebButton";
		}
		if (tag === "INPUT" || tag === "TEXTAREA") {
			return "MWebEdit";
		}
		return "MWebElement";
	}
	function classOf(el) {
		var name = micclass(el);
		for (var i = 0; i < classes.length; i++) {
			if (classes[i].name === name) {
				return classes[i];
			}
		}
		return null;
	}
	function xpath(el) {
		var path = "";
		for (var e = el; e && e.nodeType === 1; e = e.parentNode) {
			var n = 1;
			for (var s = e.previousSibling; s; s = s.previousSibling) {
				if (s.nodeType === 1 && s.tagName === e.tagName) {
					n++;
				}
			}
			path = "/" + e.tagName.toLowerCase() + "[" + n + "]" + path;
		}
		return path;
	}
	function property(el, name) {
		switch (name) {
		case "micclass":
			return micclass(el);
		case "html_tag":
			return el.tagName;
		case "html_id":
			return el.id || "";
		case "inner_text":
			return text(el.innerText !== undefined ? el.innerText : el.textContent);
		case "xpath":
			return xpath(el);
		case "visible":
			return !!(el.offsetWidth || el.offsetHeight || el.getClientRects().length);
		case "value":
			return el.value === undefined ? "" : el.value;
		case "logicalName":
			return el.id || el.getAttribute("name") || text(el.innerText !== undefined ? el.innerText : el.textContent).substring(0, 40) || el.tagName;
		default:
			return el.getAttribute(name) || "";
		}
	}
	var cache = {
		items: [],
		add: function (el) {
			for (var i = 0; i < this.items.length; i++) {
				if (this.items[i].element === el) {
					return i + 1;
				}
			}
			this.items.push({element: el});
			return this.items.length;
		},
		getItem: function (id) {
			var item = this.items[id - 1];
			if (!item) {
				throw "No element with id " + id;
			}
			return item;
		}
	};
	function element(id) {
		return cache.getItem(id).element;
	}
	function matches(actual, expected) {
		if (expected instanceof RegExp) {
			return expected.test(String(actual));
		}
		if (typeof expected === "string") {
			return text(actual) === expected;
		}
		return actual == expected;
	}
	function location(el) {
		var r = el.getBoundingClientRect();
		return {left: r.left, top: r.top, width: r.width, height: r.height, innerWidth: global.innerWidth};
	}
	function describe(el, full) {
		var cls = classOf(el);
		var descProps = {};
		var dynamicProps = {};
		for (var key in cls.properties) {
			if (cls.properties[key].for_description) {
				descProps[key] = property(el, key);
			} else {
				dynamicProps[key] = property(el, key);
			}
		}
		if (!full) {
			return {logicalName: property(el, "logicalName"), micclass: cls.name, properties: descProps};
		}
		return {ID: cache.add(el), micclass: cls.name, descProps: descProps, dynamicProps: dynamicProps, location: location(el), parent: null};
	}
	global.MAutomationUtils = {
		getEnvironment: function () {
			return JSON.stringify(classes);
		},
		getCache: function () {
			return cache;
		},
		findObjectID: function (description) {
			var found = [];
			var all = document.getElementsByTagName("*");
			for (var i = 0; i < all.length; i++) {
				var ok = true;
				for (var key in description) {
					if (key !== "index" && !matches(property(all[i], key), description[key])) {
						ok = false;
						break;
					}
				}
				if (ok) {
					found.push(all[i]);
				}
			}
			var index = description.index || 0;
			return index < found.length ? cache.add(found[index]) : null;
		},
		getElementFromPoint: function (x, y, frame, full) {
			var el = document.elementFromPoint(x - global.pageXOffset, y - global.pageYOffset);
			if (!el) {
				return null;
			}
			return full ? describe(el, true) : cache.add(el);
		},
		getLocationData: function (id) {
			if (id === -1) {
				return {innerWidth: global.innerWidth, innerHeight: global.innerHeight, pageXOffset: global.pageXOffset, pageYOffset: global.pageYOffset};
			}
			return location(element(id));
		},
		getProperties: function (id, names) {
			var el = element(id);
			var values = [];
			for (var i = 0; i < names.length; i++) {
				values.push(property(el, names[i]));
			}
			return values;
		},
		getAllProperties: function (id) {
			var el = element(id);
			var all = {logicalName: property(el, "logicalName"), micclass: micclass(el)};
			for (var key in classOf(el).properties) {
				all[key] = property(el, key);
			}
			return all;
		},
		getDescProperties: function (id) {
			return describe(element(id), false);
		},
		run: function (id, name, args, type) {
			var el = element(id);
			var functions = classOf(el).functions;
			for (var key in functions) {
				if (key.toLowerCase() === String(name).toLowerCase()) {
					return functions[key].impl.apply(null, [el].concat(JSON.parse(args)));
				}
			}
			throw "Unknown function " + name + " of " + micclass(el);
		}
	};
})(this);
