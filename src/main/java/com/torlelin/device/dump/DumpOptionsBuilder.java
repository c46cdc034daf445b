package com.torlelin.device.dump;

/**
 * Builds {@link DumpOptions}; each call returns this builder.
 */
public class DumpOptionsBuilder {
	private final DumpOptions options = new DumpOptions();

	DumpOptionsBuilder() {
	}

	DumpOptionsBuilder(DumpOptions from) {
		options.includeNative = from.includeNative;
		options.includeWeb = from.includeWeb;
		options.includeText = from.includeText;
		options.includeHidden = from.includeHidden;
		options.includeWebViews = from.includeWebViews;
		options.compressed = from.compressed;
		options.fullDump = from.fullDump;
		options.useFilter = from.useFilter;
		options.nonInstrumentedOnly = from.nonInstrumentedOnly;
		options.keyboardOnly = from.keyboardOnly;
		options.filter = from.filter;
		options.xpath = from.xpath;
		options.codeLoc = from.codeLoc;
		options.includeXCElementType = from.includeXCElementType;
		options.interestingAttributes = from.interestingAttributes;
		options.options.putAll(from.options);
	}

	public DumpOptionsBuilder includeNative(boolean value) {
		options.includeNative = value;
		return this;
	}

	public DumpOptionsBuilder includeWeb(boolean value) {
		options.includeWeb = value;
		return this;
	}

	public DumpOptionsBuilder includeText(boolean value) {
		options.includeText = value;
		return this;
	}

	public DumpOptionsBuilder includeHidden(boolean value) {
		options.includeHidden = value;
		return this;
	}

	public DumpOptionsBuilder includeWebViews(boolean value) {
		options.includeWebViews = value;
		return this;
	}

	public DumpOptionsBuilder compressed(boolean value) {
		options.compressed = value;
		return this;
	}

	public DumpOptionsBuilder fullDump(boolean value) {
		options.fullDump = value;
		return this;
	}

	public DumpOptionsBuilder useFilter(boolean value) {
		options.useFilter = value;
		return this;
	}

	public DumpOptionsBuilder nonInstrumentedOnly(boolean value) {
		options.nonInstrumentedOnly = value;
		return this;
	}

	public DumpOptionsBuilder filter(String filter) {
		options.filter = filter;
		return this;
	}

	public DumpOptionsBuilder xpath(String xpath) {
		options.xpath = xpath;
		return this;
	}

	public DumpOptionsBuilder codeLoc(CodeLoc codeLoc) {
		options.codeLoc = codeLoc;
		return this;
	}

	public DumpOptionsBuilder property(String name, String value) {
		options.options.put(name, value);
		return this;
	}

	public DumpOptionsBuilder addParameter(String name, String value) {
		return property(name, value);
	}

	public void setIncludeType(boolean includeType) {
		options.includeXCElementType = includeType;
	}

	/**
	 * A copy of the options built so far, so the builder can go on being used
	 */
	public DumpOptions build() {
		return new DumpOptionsBuilder(options).options;
	}
}
