package com.torlelin.image.agent.appium.backend.context;

/**
 * The Android and web contexts are shared static instances. iOS contexts are built per call
 * through the factories below.
 */
public abstract class Context2 implements SelectorStrategy {
    public static final AndroidContext nativeNonInstrumentedContext = new AndroidContext(ContextType.NATIVE_NON_INSTRUMENTED);
    public static final AndroidContext nativeInstrumentedContext = new AndroidContext(ContextType.NATIVE_INSTRUMENTED);
    public static final WebContext webContext = new WebContext(ContextType.WEB);

    protected ContextType contextType;

    Context2(ContextType contextType) {
        this.contextType = contextType;
    }

    {
        // The instance initializer runs before the constructor body, so the constructor argument
        // always replaces this default.
        this.contextType = ContextType.NATIVE_NON_INSTRUMENTED;
    }

    public boolean isNative() {
        // Both the instrumented and the non-instrumented type count as native.
        return contextType == ContextType.NATIVE_INSTRUMENTED ||
            contextType == ContextType.NATIVE_NON_INSTRUMENTED;
    }

    public boolean isWeb() {
        return contextType == ContextType.WEB;
    }

    public boolean isInstrumented() {
        return contextType == ContextType.NATIVE_INSTRUMENTED;
    }

    public boolean isNativeNonInstrumented() {
        return contextType == ContextType.NATIVE_NON_INSTRUMENTED;
    }

    /** An iOS context of an XCUITest session; only the iOS contexts know their automation. */
    public boolean isXcuiTest() {
        return false;
    }

    /**
     * The Seetest version of the selected context (*)
     */
    public String getSeetestName() {
        return contextType.seetestName;
    }

    /**
     * The Appium version of the selected context, so "NATIVE_APP" and not "NATIVE_APP_NON_INSTRUMENTED" (*)
     */
    public String getAppiumName() {
        return contextType.appiumName;
    }

    public ContextType getContextType() {
        return contextType;
    }

    /** The zone the agent's element commands take for this context: its Seetest name. */
    public String getZone() {
        return getSeetestName();
    }

    /** An application (native) context, as opposed to a web one. */
    public boolean isApplicationContext() {
        return isNative();
    }

    /** The element attribute that holds an element's value in this context. */
    public ElementAttribute getValueProperty() {
        return getDefaultStrategy();
    }

    public ElementAttribute toElementAttribute(Attribute attribute) {
        return forAttribute(attribute);
    }

    public CssOrXPathLocator toLocator(Selector selector) {
        return buildLocator(selector);
    }

    /**
     * The iOS factories keep simpleClassMatch, which controls class matching and XPath rewriting.
     */
    public static Context2 createNativeNonInstrumented(boolean simpleClassMatch) {
        return new IosNativeContext(ContextType.NATIVE_NON_INSTRUMENTED, simpleClassMatch);
    }

    public static Context2 createNativeInstrumented(boolean simpleClassMatch) {
        return new IosNativeContext(ContextType.NATIVE_INSTRUMENTED, simpleClassMatch);
    }

    public static Context2 createWeb(boolean simpleClassMatch) {
        return new IosWebContext(ContextType.WEB, simpleClassMatch);
    }

}
