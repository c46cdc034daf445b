package com.torlelin.image.agent.appium.backend.context;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The types of contexts/selector-scopes a device can have. There's both
 * Seetest and Appium names.
 */
public enum ContextType {
    /**
     * "NATIVE_APP" is listed only here, so a plain NATIVE_APP resolves to the non-instrumented
     * context. Both native types share the Seetest name "NATIVE".
     */
    NATIVE_NON_INSTRUMENTED(
        "NATIVE_APP",
        "NATIVE",
        Arrays.asList("NATIVE_APP", "NATIVE", "NATIVE_APP_NON_INSTRUMENTED")
    ),
    NATIVE_INSTRUMENTED(
        "NATIVE_APP_INSTRUMENTED",
        "NATIVE",
        Arrays.asList("NATIVE_APP_INSTRUMENTED")
    ),
    WEB(
        "WEBVIEW_1",
        "WEB",
        Arrays.asList("WEBVIEW_1", "WEB", "CHROMIUM")
    );

    /**
     * The name of a context as it's reported by Appium clients
     */
    public final String appiumName;

    /**
     * The name of a context as it's expected by Seetest
     */
    public final String seetestName;

    private final List<String> mAppiumNameAliases;


    ContextType(String appiumName, String seetestName, List<String> aliases) {
        this.appiumName = appiumName;
        this.seetestName = seetestName;
        this.mAppiumNameAliases = aliases;
    }

    /**
     * A context type has a name and maybe aliases for the name, for instance NATIVE_APP
     * for NATIVE_APP_NON_INSTRUMENTED
     *
     * @param other The name to check
     * @return true if other is insensitively equal to this contexts name or one of it's aliases
     */
    public boolean hasAlias(String other) {
        // Null, empty or whitespace-only names never match.
        if (StringUtils.isBlank(other)) {
            return false;
        }

        // Input is upper-cased and trimmed, and aliases are upper case, so " webview_1 " matches
        // WEB.
        return mAppiumNameAliases.contains(other.toUpperCase().trim());
    }

    /**
     * Returns the first constant in declaration order that has the alias. Unknown or blank names
     * give an empty Optional.
     */
    public static Optional<ContextType> fromString(String other) {
        return Arrays.stream(ContextType.values())
            .filter(it -> it.hasAlias(other))
            .findFirst();
    }
}
