package com.torlelin.device;

import com.torlelin.logging.timing.Describable;

final class ElementTextSupplier implements Describable {
    private NameResolver reader;
    private AbstractDevice agent;
    private String attribute;

    ElementTextSupplier(final NameResolver reader, final AbstractDevice agent, final String param) {
        this.reader = reader;
        this.agent = agent;
        this.attribute = param;
    }

    /**
     * Resolved anew on every call, so each request for the description queries the device again.
     */
    @Override
    public String getDescription() {
        return this.reader.resolve(this.agent, this.attribute);
    }
}
