/*
 * Filter that allows every name: isAll is true and getNames returns null.
 */
package com.torlelin.device.dump;

final class AllNameFilter extends NameFilter
{
    @Override
    public boolean isAll()
    {
        return true;
    }


    @Override
    public String[] getNames()
    {
        return null;
    }


}
