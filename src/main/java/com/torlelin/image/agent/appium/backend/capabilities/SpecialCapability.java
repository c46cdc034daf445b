/*
 * Enumerates capabilities that get special handling, each tied to the exact key string it is
 * looked up by. Keys are kept as declared, so lookups must go through capName rather than the
 * constant name.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public enum SpecialCapability {
    HYBRID_CLICK("hybridClick"),
    CLICKS_TIME_GAP("clicks.time.gap"),
    CHROME_LOAD_TIMEOUT("chrome.load.timeout"),

    ELEMENT_SWIPE_PARTIAL_APPEARANCE("elementSwipe.partialAppearance"),

    SCREEN_LATENCY("screen.latency"),

    SCREEN_QUALITY("screen.quality"),

    SCREEN_REFRESH("screen.refresh"),

    ADB_PORT_FORWARD("adb.port.forward"),

    REPORT_IMAGE_WIDTH("report.image.width"),

    ON_DEVICE_XPATH("on.device.xpath"),

    IGNORE_OCR_RECOMENDATION("ignore.ocr.recomendation"),

    JS_MAX_STRING_SIZE("js.max.string.size"),

    XCELEMENT_TYPE_INCLUDE("xcelement.type.include"),

    ANDROID_NATIVE_NON_INSTRUMENTED("android.native.nonInstrumented"),
    ANDROID_INSTRUMENTATION_CAMERA("android.instrumentation.camera"),
    ANDROID_INSTRUMENTATION_SECURITY("android.instrumentation.security"),

    IOS_NATIVE_NON_INSTRUMENTED("ios.native.nonInstrumented"),
    IOS_ELEMENTSENDTEXT_ACTION_FIRE("ios.elementsendtext.action.fire"),
    IOS_ATOMIC_SENDTEXT("ios.atomic.sendText"),

    IOS_NON_INSTRUMENTED_DUMP_ESCAPE_ATTRIBUTES("ios.non-instrumented.dump.escape.attributes"),
    IOS_NON_INSTRUMENTED_DUMP_ESCAPE_PARAMETERS("ios.non-instrumented.dump.parameters");

    /**
     * Key string exactly as declared; it differs from the constant name, for example hybridClick
     * for HYBRID_CLICK.
     */
    public final String capName;

    SpecialCapability(String capName) {
        this.capName = capName;
    }
}
