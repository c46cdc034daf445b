package com.torlelin.major.tom.pipeline;

import com.google.common.eventbus.EventBus;

public class BasicService {
    private EventBus eventBus;

    @SuppressWarnings("UnstableApiUsage")
    protected BasicService(EventBus eventBus) {
        this.eventBus = eventBus;
        eventBus.register(this);
    }

    protected <T> void post(T event) {
        eventBus.post(event);
    }
}
