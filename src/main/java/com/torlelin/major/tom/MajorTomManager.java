package com.torlelin.major.tom;

import com.torlelin.major.tom.rpc.InvocationDispatch;
import com.torlelin.utils.references.InstanceReference;

import java.io.Serializable;

public class MajorTomManager {

    private final InvocationDispatch invocationDispatch;

    public MajorTomManager() {
        this.invocationDispatch = new InvocationDispatch();
    }

    public InvocationDispatch getInvocationDispatch() {
        return this.invocationDispatch;
    }

    /**
     * An arbitrary service is registered without an object id.
     *
     * @param serviceInterfaceType Interface that will be used in the RPC
     * @param implementation       Logic of the interface
     * @param <T>                  Interface type
     */
    public <T> void registerArbitraryService(Class<? super T> serviceInterfaceType, T implementation) {
        doRegisterImplementation(implementation, serviceInterfaceType, null);
    }

    /**
     * Addressed services are ones that might have several slightly different instances of the same implementation for the same interface.
     *
     * @param serviceInterfaceType Interface that will be used in the RPC
     * @param objectId             Instance identifier
     * @param implementation       Logic of the interface
     * @param <T>                  Interface type
     */
    public <T> void registerAddressedService(Class<? super T> serviceInterfaceType, InstanceReference<T> implementation, Serializable objectId) {
        doRegisterImplementation(implementation, serviceInterfaceType, objectId);
    }

    private <T> void doRegisterImplementation(Object implementation, Class<? super T> serviceInterfaceType, Serializable objectId) {
        invocationDispatch.registerObject(serviceInterfaceType.getName(), objectId, implementation);
    }
}
