package com.torlelin.imagestudio.result;

/**
 * The kind of result an analyzed command reports. The analyzer commands report none yet (their
 * getResultType gives null), so no kind is defined.
 */
public enum ResultType {
}
