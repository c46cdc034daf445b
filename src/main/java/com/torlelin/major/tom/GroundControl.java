/*
 * Client side of a Thrift RPC link to a MajorTom server on localhost. The constructor opens a
 * socket on the given port and wraps it in a binary-protocol MajorTom client. createService
 * returns a dynamic proxy that turns each call into an Invocation carrying a sequence number, the
 * method name, the interface name and the Java-serialized arguments. The result or thrown
 * exception comes back serialized and is rebuilt here. All proxies from one instance share its
 * single socket, which close releases once.
 */
package com.torlelin.major.tom;

import com.torlelin.major.tom.rpc.thrift.Invocation;
import com.torlelin.major.tom.rpc.thrift.InvocationResult;
import com.torlelin.major.tom.rpc.thrift.MajorTom;
import com.google.common.reflect.Reflection;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

public class GroundControl {

    private final TSocket transport;

    private final MajorTom.Client client;

    private final AtomicBoolean alive;

    /**
     * Source of the per-call sequence numbers; the first invocation gets 1 because incrementAndGet
     * runs before the value is used.
     */
    private final AtomicLong counter;

    public GroundControl(int port) throws TTransportException {
        alive = new AtomicBoolean(false);

        counter = new AtomicLong(0);

        transport = new TSocket("localhost", port);
        // open throws TTransportException when the port cannot be reached, so any instance that
        // finishes construction starts alive.
        transport.open();

        TBinaryProtocol protocol = new TBinaryProtocol(transport);
        client = new MajorTom.Client(protocol);

        alive.compareAndSet(false, true);
    }

    public void close() {
        // The compare-and-set lets only the first close shut the socket; later calls do nothing.
        if (alive.compareAndSet(true, false)) {
            transport.close();
        }
    }

    public boolean isAlive() {
        return alive.get();
    }

    boolean ping() throws TException {
        return client.ping();
    }

    InvocationResult invoke(Invocation invocation) throws TException {
        return client.invoke(invocation);
    }

    private Object handleMethodCall(Method method,
                                    Object[] args,
                                    String targetInterface) throws Throwable {
        Invocation invocation = new Invocation();
        invocation.setNum(counter.incrementAndGet());
        invocation.setMethodName(method.getName());
        invocation.setTargetInterface(targetInterface);
        // Methods without parameters send no argument bytes, so that field stays unset.
        if (method.getParameterCount() > 0) {
            byte[] params = SerializationUtils.serialize(args);
            invocation.setSerializedArguments(params);
        }

        InvocationResult invocationResult = invoke(invocation);

        // A remote exception arrives as serialized bytes and is rethrown as the same Throwable
        // type the server raised.
        if (invocationResult.isSetSerializedException()) {
            throw (Throwable) SerializationUtils.
                    deserialize(invocationResult.getSerializedException());
        }

        // An unset result, as for a void method, yields null.
        return invocationResult.isSetSerializedResult() ? SerializationUtils
                .deserialize(invocationResult.getSerializedResult()) : null;
    }

    /**
     * The interface's fully qualified name is captured once and sent as the target of every call
     * made through this proxy.
     */
    public <T> T createService(Class<T> interfaceClass) {
        String interfaceClassName = interfaceClass.getName();

        return Reflection.newProxy(interfaceClass,
                (proxy, method, args) -> handleMethodCall(method, args,
                        interfaceClassName));
    }
}
