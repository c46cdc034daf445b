/*
 * Matches only when the entire value matches the regular expression, as String.matches requires. A
 * null value or an invalid pattern throws.
 */
package com.torlelin.image.agent.wp;

final class RegexMatcher implements StringMatcher {
    RegexMatcher(WindowsPhoneDevice device) {}

    @Override
    public final boolean matches(String pattern, String value) {
        return value.matches(pattern);
    }
}
