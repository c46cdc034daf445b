package com.torlelin.data;

/**
 * Index values of {@link Indexed} items.
 */
public final class Indexer {

	/** The index of an item that has none yet; real indexes start at 0. */
	public static final int IllegalIndex = -1;

	private Indexer() {
	}
}
