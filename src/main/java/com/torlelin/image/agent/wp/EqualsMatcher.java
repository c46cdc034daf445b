/*
 * Matches a value only when it equals the pattern exactly and case-sensitively; the pattern must
 * be non-null because equals is called on it.
 */
package com.torlelin.image.agent.wp;

final class EqualsMatcher implements StringMatcher {
    EqualsMatcher(WindowsPhoneDevice device) {}

    @Override
    public final boolean matches(String pattern, String value) {
        return pattern.equals(value);
    }
}
