/*
 * Acceptor predicate for RotationPoller.readDumpsys. Each time output arrives it tries to parse a
 * display size, and on success it stores that size in the shared reference and returns true.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

class DumpsysOutputFilter implements Predicate<ProtectedByteArrayBuffer> {
    final AtomicReference<String> result;
    final RotationPoller owner;

    DumpsysOutputFilter(RotationPoller outer, AtomicReference<String> result) {
        this.owner = outer;
        this.result = result;
    }

    public boolean checkDumpsys(ProtectedByteArrayBuffer output) {
        if (output.isEmpty())
            return false;
        // Passing false keeps parseDisplaySize from logging while the output may still be
        // incomplete.
        String resultStr = owner.parseDisplaySize(output.toString(), false);
        return owner.runIf(!StringUtils.isEmpty(resultStr), () -> result.set(resultStr));
    }

    @Override
    public boolean test(ProtectedByteArrayBuffer buffer) {
        return checkDumpsys(buffer);
    }
}
