package com.torlelin.image.agent.appium.backend.context;

/**
 * simpleClassMatch is set once at construction and never changes.
 */
abstract class FlaggedContext extends Context2 {
    protected final boolean simpleClassMatch;

    FlaggedContext(ContextType contextType, boolean simpleClassMatch) {
        super(contextType);
        this.simpleClassMatch = simpleClassMatch;
    }

    /** simpleClassMatch is set for UIAutomation sessions, so XCUITest is its absence. */
    @Override
    public boolean isXcuiTest() {
        return !simpleClassMatch;
    }
}
