package com.torlelin.device.dump;

/**
 * A NameFilter provides a filter for names.
 */
public abstract class NameFilter
{
    /** Returns an immutable all-inclusive filter. */
    public static final NameFilter ALL = new AllNameFilter();

    /** Returns an immutable all-exclusive filter. */
    public static final NameFilter NONE = new NoneNameFilter();

    /**
     * Returns the names this filter allows, or null for all names.
     *
     * @return The allowed names, or null.
     */
    public abstract String[] getNames();

    /**
     * Returns true if this filter is an all-inclusive filter.
     * When this method returns true then {@link #getNames()} will return null.
     *
     * @return True if this filter is an all-inclusive filter, false if not.
     */
    public abstract boolean isAll();

    /**
     * Returns a list name filter which filters specified names.
     *
     * @param names Names to filter
     * @return An list name filter
     */
    public static final NameFilter of(String... names)
    {
        // The varargs array is passed through as it is. Calling with no names gives an empty list
        // filter, which is not the same as ALL.
        return new ListNameFilter(names);
    }
}
