/*
 * Filter that allows no names: getNames returns one shared empty array, and isAll is false.
 */
package com.torlelin.device.dump;

final class NoneNameFilter extends AbstractNameFilter
{
    private static String[] EMPTY = new String[0];

    @Override
    public String[] getNames()
    {
        return EMPTY;
    }
}
