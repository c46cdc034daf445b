package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.NodeEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The node lookups of ViewNodeAnalyzer for the legacy xpath capture. In strict text mode a node's
 * text is always matched exactly (its entry is not visible), not only on input elements.
 */
public class LegacyAnalyzerOptions extends ViewNodeAnalyzer {

	private final boolean strictTextMode;

	public LegacyAnalyzerOptions(boolean strictTextMode) {
		this.strictTextMode = strictTextMode;
	}

	@Override
	public List<NodeEntry> listNodes(ViewNode node) {
		List<NodeEntry> entries = super.listNodes(node);
		if (!strictTextMode) {
			return entries;
		}
		List<NodeEntry> result = new ArrayList<>(entries.size());
		for (NodeEntry entry : entries) {
			result.add("text".equalsIgnoreCase(entry._name) ? new NodeEntry(entry._name, false) : entry);
		}
		return result;
	}
}
