/*
 * Serves the Thrift MajorTom service by passing each invocation to an InvocationDispatch and
 * packing the outcome into an InvocationResult that echoes the invocation's num. The call runs
 * with the caller's stack exposed through MajorTomCallerInfo. A non-null return value is
 * serialized as the result; any exception is logged, serialized instead, and marks the result as
 * unsuccessful. invokeAndForget runs the same path and drops the result.
 */
package com.torlelin.major.tom.rpc;

import com.torlelin.major.tom.rpc.thrift.Invocation;
import com.torlelin.major.tom.rpc.thrift.InvocationResult;
import com.torlelin.major.tom.rpc.thrift.MajorTom;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MajorTomDelegate implements MajorTom.Iface {
	private Logger log = LoggerFactory.getLogger(MajorTomDelegate.class);
	private InvocationDispatch invocationDispatch;

	public MajorTomDelegate(InvocationDispatch dispatch) {
		invocationDispatch = dispatch;
	}

	@Override
	public boolean ping() {
		return true;
	}

	@Override
	public InvocationResult invoke(Invocation invocation) {
		return getInvocationResult(invocation);
	}

	private InvocationResult getInvocationResult(Invocation invocation) {
		InvocationResult invocationResult = new InvocationResult();
		invocationResult.setNum(invocation.num);
		Exception x = null;
		try {
			log.trace("Started " + invocation.methodName + ", on:" + invocation.targetInterface);
			Object result = MajorTomCallerInfo.wrap(invocation.getCallerStack(), () -> invocationDispatch.invoke(invocation.targetInterface, invocation.targetObjectId, invocation.methodName, invocation.serializedArguments));
			invocationResult.setSuccess(true);
			if (result != null) {
				// The return value must be Serializable, or the cast throws ClassCastException.
				// That exception is caught below and reported as a failure even though the method
				// already ran, and success is then reset to false.
				invocationResult.setSerializedResult(SerializationUtils.serialize((Serializable)result));
			}
			log.trace("Finished " + invocation.methodName + ", on:" + invocation.targetInterface);
		} catch (Exception e) {
			// InvocationDispatch passes the reflective InvocationTargetException through
			// unchanged, so this branch covers exceptions thrown by the target method itself; the
			// wrapper is still what gets serialized.
			if (e instanceof InvocationTargetException) { // method has thrown, send this exception back to the client
				log.warn(invocation.targetInterface + '.' + invocation.methodName + " has failed: ", ((InvocationTargetException)e).getTargetException());
			} else if (e.getCause() == null) {
				log.warn(invocation.targetInterface + '.' + invocation.methodName + " failed: ", e);
			} else {
				log.warn(invocation.targetInterface + ',' + invocation.methodName + " failed with cause: " + e , e.getCause());
			}
			x = e;
		}
		if (x != null) {
			invocationResult.setSuccess(false);
			byte[] exBytes;
			try {
				exBytes = SerializationUtils.serialize(x);
			} catch (Exception e) { // maybe this exception is not serializable?
				log.error(invocation.targetInterface + "," + invocation.methodName + " failed to serialize exception: " + x, e);
				exBytes = SerializationUtils.serialize(e);
			}
			invocationResult.setSerializedException(exBytes);
		}
		return invocationResult;
	}

	@Override
	public void invokeAndForget(Invocation invocation) {
		// Runs the call only for its effects; the result, including any serialized exception, is
		// discarded.
		getInvocationResult(invocation);
	}
}
