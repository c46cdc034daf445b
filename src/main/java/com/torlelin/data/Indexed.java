package com.torlelin.data;

/**
 * Something that carries an index, {@link Indexer#IllegalIndex} until one is given.
 */
public interface Indexed {

	int getIndex();

	void setIndex(int index);
}
