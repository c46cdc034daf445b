/*
 * Pairs the outcome of a transit attempt with a state. That state is the destination for
 * TRANSITED, even when the move is only queued, and otherwise the state the device stayed in.
 * hasOutcome compares by identity with the constants declared here.
 */
package com.torlelin.device.android.minicap.client;

final class TransitResult {

    static final TransitOutcome TRANSITED = new TransitOutcome("TRANSIT");
    static final TransitOutcome ILLEGAL_OUTCOME = new TransitOutcome("ILLEGAL");
    static final TransitOutcome NO_REQUEST_OUTCOME = new TransitOutcome("NO_REQUEST");
    static final TransitOutcome STAYED_OUTCOME = new TransitOutcome("STAYED");

    public final DeviceState2 resultState;
    final TransitOutcome outcome;

    TransitResult(TransitOutcome result, DeviceState2 state) {
        this.outcome = result;
        resultState = state;
    }

    public boolean hasOutcome(TransitOutcome other) {
        return outcome == other;
    }
}
