package com.torlelin.image;

/**
 * NamedItem implements this, so every concrete named item must supply setName.
 */
public abstract interface BooleanOption
{
	public abstract boolean setName(String name, boolean checkParent, boolean isTransactional);
}
