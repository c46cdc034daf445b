package com.torlelin.image;

/**
 * NamedItem implements this, so every concrete named item must supply evaluate.
 */
public abstract interface BooleanOption
{
	public abstract boolean evaluate(String value, boolean first, boolean second);
}
