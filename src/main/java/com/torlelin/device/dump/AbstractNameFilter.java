/*
 * Base for filters that list names; isAll is always false, so callers use getNames.
 */
package com.torlelin.device.dump;

abstract class AbstractNameFilter extends NameFilter
{
    @Override
    public boolean isAll()
    {
        return false;
    }
}
