package com.torlelin.device;

final class IndexedAttributeReader implements NameResolver {
    private String locator;
    private int index;

    IndexedAttributeReader(final String locator, final int index) {
        this.locator = locator;
        this.index = index;
    }

    @Override
    public String resolve(AbstractDevice controller, String param) {
        // Passes locator and index through with a 10 * 1000 ms timeout.
        return controller.getElementText(this.locator, this.index, param, 10 * 1000L);
    }
}
