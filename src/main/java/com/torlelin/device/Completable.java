/*
 * Single-method callback interface whose implementers perform a completion step.
 */
package com.torlelin.device;

public interface Completable{
    void complete();
}
