/* Called by the report page on Internet Explorer 6 only; the page's images need no PNG fix there. */
var DD_belatedPNG = { fix: function (selector) {} };
