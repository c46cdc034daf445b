/*
 * Filter that allows exactly the names given to the constructor; the array is stored and returned
 * as is.
 */
package com.torlelin.device.dump;

final class ListNameFilter extends AbstractNameFilter
{
    private final String[] names;

    ListNameFilter(String[] names)
    {
        this.names = names;
    }


    @Override
    public String[] getNames()
    {
        return names;
    }

}
