/*
 * Stops the client through stopClient and records in the shared AtomicBoolean whether that worked.
 * On success it moves the state machine to the stored state with the next id. When that state is
 * ALMOST_STOPPED, it first registers a default processor for the device that moves to STOPPED with
 * the id after the one it receives.
 */
package com.torlelin.device.android.minicap.client;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.mutable.MutableObject;

class StateProcessor implements DeviceStateHandler {
    StateProcessor(MinicapClient client, AtomicBoolean booleanReference, DeviceState2 beforeId,
                   MinicapStateMachine initialCall) {
        session = client;
        succeeded = booleanReference;
        state = beforeId;
        next = initialCall;
    }

    @Override
    public void process(MinicapClient client, int lastId) {
        MutableObject<Future<?>> result = new MutableObject<>(null);
        boolean wrapperOk = client.stopClient(() -> client.stopWithFuture(result), result);
        succeeded.set(wrapperOk);
        if (wrapperOk) {
            if (state == DeviceState2.ALMOST_STOPPED) {
                DeviceState2.ALMOST_STOPPED.setDefaultProcessor(session.deviceId,
                        (minicapClient, otherId) -> next.transitOnId(DeviceState2.STOPPED, ++otherId,
                                minicapClient));
            }
            // The machine receives one more than the id passed in, so 4 becomes 5.
            next.transitOnDevice(state, ++lastId, client);
        }
    }

    final MinicapClient session;
    final AtomicBoolean succeeded;
    final DeviceState2 state;
    final MinicapStateMachine next;
}
