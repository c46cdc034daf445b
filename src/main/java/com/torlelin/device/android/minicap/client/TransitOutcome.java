/*
 * Named outcome token. Results compare it by identity, so matching works against the shared
 * constants on TransitResult.
 */
package com.torlelin.device.android.minicap.client;

final class TransitOutcome {
    private final String mName;

    TransitOutcome(String name) {
        this.mName = name;
    }

    TransitResult withState(DeviceState2 state) {
        return new TransitResult(this, state);
    }

    @Override
    public String toString() {
        return mName;
    }
}
