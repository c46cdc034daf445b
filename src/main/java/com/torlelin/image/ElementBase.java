/*
 * An abstract base that adds nothing to NamedItem; concrete subclasses still supply setName.
 */
package com.torlelin.image;

public abstract class ElementBase
		extends NamedItem
{
}
