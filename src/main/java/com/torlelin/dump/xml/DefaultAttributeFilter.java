/*
 * Filter that only makes fresh copies of its own kind.
 */
package com.torlelin.dump.xml;

class DefaultAttributeFilter extends AttributeFilter
{
    @Override
    protected AttributeFilter duplicate() {
        return new DefaultAttributeFilter();
    }
}
