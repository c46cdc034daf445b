/*
 * Builds two immutable rule sets for automatic alert handling, one for dismissing and one for
 * accepting. Each is a nested Map<String, Object> created once when the class loads. Both rule
 * sets share the iteration cap of 3. Both also share an explicit rule that taps Trust on a "Trust
 * This Computer?" alert and a regex label rule that yields on "Untrusted .*Developer" alerts. They
 * differ only in the button-label patterns of the global rule. The two key constants just hold
 * property-name strings.
 */
package com.torlelin.device.ios.connection;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AlertRules {
    public static final Map<String, Object> acceptAlertsRules;
    public static final Map<String, Object> dismissAlertsRules;
    public static final String dismissAlertsKey = "ios.auto.dismiss.alerts";
    public static final String acceptAlertsKey = "ios.auto.accept.alerts";

    static {
        // The static block keeps one shared instance of each rule set, but the public build
        // methods still return a new map on every call.
        acceptAlertsRules = buildAcceptAlertsRules();
        dismissAlertsRules = buildDismissAlertsRules();
    }

    public static Map<String, Object> buildDismissAlertsRules() {
        // Guava's builder rejects duplicate keys when build() runs, so adding a pattern that is
        // already listed makes class initialisation fail. Insertion order is kept, and (?i) makes
        // a pattern case-insensitive. The dot in "don.t allow" matches any character, so both
        // straight and curly apostrophes fit.
        Map<String, Object> dismiss_rules = ImmutableMap.<String, Object>builder()
                .put("max_iterations", 3)
                .put("explicit_label_rules", ImmutableMap.<String, Object>builder()
                        .put("Trust This Computer?",
                                ImmutableMap.of("explicit_button_label",
                                        ImmutableMap.of("Trust", true)))
                        .build())
                .put("regex_label_rules", ImmutableMap.<String, Object>builder()
                        .put("Untrusted .*Developer",
                                ImmutableMap.of("yield", true))
                        .build())
                .put("global_rule", ImmutableMap.<String, Object>builder()
                        .put("tap_single_button", true)
                        .put("regex_button_label", ImmutableMap.<String, Object>builder()
                                .put("(?i)cancel", true)
                                .put("(?i).*later", true)
                                .put("(?i)close", true)
                                .put("(?i)not now", true)
                                .put("(?i)dismiss", true)
                                .put("(?i)don.t allow", true)
                                .put("(?i)^(Allow|Always Allow)$", true)
                                .put("(?i)^Continue$", true)
                                .put("(?i)^no$", true)
                                .build())
                        .build())
                .build();
        return dismiss_rules;
    }

    /**
     * Same shape as the dismiss rules. Only the global button patterns change, to ok, accept,
     * Allow or Always Allow, Continue and yes.
     */
    public static Map<String, Object> buildAcceptAlertsRules() {
        Map<String, Object> accept_rules = ImmutableMap.<String, Object>builder()
                .put("max_iterations", 3)
                .put("explicit_label_rules", ImmutableMap.<String, Object>builder()
                        .put("Trust This Computer?",
                                ImmutableMap.of("explicit_button_label",
                                        ImmutableMap.of("Trust", true)))
                        .build())
                .put("regex_label_rules", ImmutableMap.<String, Object>builder()
                        .put("Untrusted .*Developer",
                                ImmutableMap.of("yield", true))
                        .build())
                .put("global_rule", ImmutableMap.<String, Object>builder()
                        .put("tap_single_button", true)
                        .put("regex_button_label", ImmutableMap.<String, Object>builder()
                                .put("(?i)ok", true)
                                .put("(?i)accept", true)
                                .put("(?i)^(Allow|Always Allow)$", true)
                                .put("(?i)^Continue$", true)
                                .put("(?i)^yes$", true)
                                .build())
                        .build())
                .build();
        return accept_rules;
    }
}
