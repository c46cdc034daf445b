/*
 * Decides whether a value matches a pattern; the equality and regular-expression implementations
 * supply the two strategies.
 */
package com.torlelin.image.agent.wp;

interface StringMatcher {
    boolean matches(String pattern, String value);
}
