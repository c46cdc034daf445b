package com.torlelin.major.tom.rpc.thrift;

import com.torlelin.major.tom.rpc.InvocationDispatch;

import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * One remote call: which object (interface and optional object id), which method, and the
 * serialized arguments. The caller's stack may travel along for diagnostics.
 */
public class Invocation {
	private static final TStruct STRUCT = new TStruct("Invocation");
	private static final TField NUM = new TField("num", TType.I64, (short) 1);
	private static final TField TARGET_INTERFACE = new TField("targetInterface", TType.STRING, (short) 2);
	private static final TField TARGET_OBJECT_ID = new TField("targetObjectId", TType.STRING, (short) 3);
	private static final TField METHOD_NAME = new TField("methodName", TType.STRING, (short) 4);
	private static final TField SERIALIZED_ARGUMENTS = new TField("serializedArguments", TType.STRING, (short) 5);
	private static final TField CALLER_STACK = new TField("callerStack", TType.STRING, (short) 6);

	public long num;
	public String targetInterface;
	public Serializable targetObjectId;
	public String methodName;
	public ByteBuffer serializedArguments;
	private StackTraceElement[] callerStack;

	public Invocation setNum(long num) {
		this.num = num;
		return this;
	}

	public Invocation setTargetInterface(String targetInterface) {
		this.targetInterface = targetInterface;
		return this;
	}

	public Invocation setTargetObjectId(Serializable targetObjectId) {
		this.targetObjectId = targetObjectId;
		return this;
	}

	public Invocation setMethodName(String methodName) {
		this.methodName = methodName;
		return this;
	}

	public Invocation setSerializedArguments(byte[] serializedArguments) {
		this.serializedArguments = serializedArguments == null ? null : ByteBuffer.wrap(serializedArguments);
		return this;
	}

	public Invocation appendCallerStack(StackTraceElement[] stack) {
		this.callerStack = stack;
		return this;
	}

	public StackTraceElement[] getCallerStack() {
		return callerStack;
	}

	public void write(TProtocol out) throws TException {
		out.writeStructBegin(STRUCT);
		out.writeFieldBegin(NUM);
		out.writeI64(num);
		out.writeFieldEnd();
		if (targetInterface != null) {
			out.writeFieldBegin(TARGET_INTERFACE);
			out.writeString(targetInterface);
			out.writeFieldEnd();
		}
		if (targetObjectId != null) {
			out.writeFieldBegin(TARGET_OBJECT_ID);
			out.writeBinary(ByteBuffer.wrap(SerializationUtils.serialize(targetObjectId)));
			out.writeFieldEnd();
		}
		if (methodName != null) {
			out.writeFieldBegin(METHOD_NAME);
			out.writeString(methodName);
			out.writeFieldEnd();
		}
		if (serializedArguments != null) {
			out.writeFieldBegin(SERIALIZED_ARGUMENTS);
			out.writeBinary(serializedArguments);
			out.writeFieldEnd();
		}
		if (callerStack != null) {
			out.writeFieldBegin(CALLER_STACK);
			out.writeBinary(ByteBuffer.wrap(SerializationUtils.serialize(callerStack)));
			out.writeFieldEnd();
		}
		out.writeFieldStop();
		out.writeStructEnd();
	}

	public void read(TProtocol in) throws TException {
		in.readStructBegin();
		while (true) {
			TField field = in.readFieldBegin();
			if (field.type == TType.STOP) {
				break;
			}
			if (field.id == NUM.id && field.type == TType.I64) {
				num = in.readI64();
			} else if (field.id == TARGET_INTERFACE.id && field.type == TType.STRING) {
				targetInterface = in.readString();
			} else if (field.id == TARGET_OBJECT_ID.id && field.type == TType.STRING) {
				targetObjectId = InvocationDispatch.deserialize(Thrift.bytes(in.readBinary()));
			} else if (field.id == METHOD_NAME.id && field.type == TType.STRING) {
				methodName = in.readString();
			} else if (field.id == SERIALIZED_ARGUMENTS.id && field.type == TType.STRING) {
				serializedArguments = ByteBuffer.wrap(Thrift.bytes(in.readBinary()));
			} else if (field.id == CALLER_STACK.id && field.type == TType.STRING) {
				callerStack = InvocationDispatch.deserialize(Thrift.bytes(in.readBinary()));
			} else {
				TProtocolUtil.skip(in, field.type);
			}
			in.readFieldEnd();
		}
		in.readStructEnd();
	}
}
