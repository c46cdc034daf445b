package com.torlelin.device.android.minicap;

import com.torlelin.utils.OutputBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

/**
 * Ends the capture as soon as a display size parses from the buffer. The buffer is not cleared
 * here, so each check parses everything it holds.
 */
class DumpsysOutputFilter implements Predicate<OutputBuffer> {
    final AtomicReference<String> result;
    final RotationPoller owner;

    DumpsysOutputFilter(RotationPoller outer, AtomicReference<String> result) {
        this.owner = outer;
        this.result = result;
    }

    public boolean checkDumpsys(OutputBuffer output) {
        if (output.isEmpty())
            return false;
        String resultStr = owner.parseDisplaySize(output.toString(), false);
        return owner.runIf(!StringUtils.isEmpty(resultStr), () -> result.set(resultStr));
    }

    @Override
    public boolean test(OutputBuffer buffer) {
        return checkDumpsys(buffer);
    }
}
