/*
 * Selects how LogBuffer tests messages: substring, minimum severity or regular expression.
 */
package com.torlelin.imagestudio.logcat;

enum FilterMode {
	ALPHA_BET, SEVIRITY, REGEXP
};
