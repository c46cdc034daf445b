/*
 * Orders UI nodes for sorted query results by top edge, then left edge, then area, so results read
 * top-to-bottom and left-to-right. A node without bounds sorts before one with bounds, and two
 * nodes without bounds compare equal.
 */
package com.torlelin.image.tree;

import java.util.Comparator;

final class ElementPositionComparator implements Comparator<UiNode>
{
	public final int compare(UiNode $node1, UiNode $node2)
	{
		UiNode left = $node1;
		UiNode right = $node2;
		if (left.getBounds() != null && right.getBounds() != null)
		{
			final int yPos1 = left.getBounds().y;
			final int yPos2 = right.getBounds().y;
			if (yPos1 < yPos2)
				return -1;
			else if (yPos1 > yPos2)
				return 1;
			final int xPos1 = left.getBounds().x;
			final int xPos2 = right.getBounds().x;
			if (xPos1 < xPos2)
				return -1;
			else if (xPos1 > xPos2)
				return 1;
			// Area settles nodes that share a top-left corner, with the smaller one first.
			int leftSize = left.getBounds().height * left.getBounds().width;
			int rightSize = right.getBounds().height * right.getBounds().width;
			if (leftSize < rightSize)
				return -1;
			else if (leftSize > rightSize)
				return 1;
		}
		else if (left.getBounds() != null || right.getBounds() != null)
		{
			return left.getBounds() == null ? -1 : 1;
		}
		return 0;
	}
}
