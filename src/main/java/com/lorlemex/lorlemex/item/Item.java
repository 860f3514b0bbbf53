package com.lorlemex.lorlemex.item;

/**
 * A row of a sectioned list: a section header or an entry.
 */
public interface Item {

	boolean isSection();
}
