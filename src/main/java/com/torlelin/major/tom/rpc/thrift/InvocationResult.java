package com.torlelin.major.tom.rpc.thrift;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The outcome of one remote call: its number, whether it succeeded, and the serialized return
 * value or exception.
 */
public class InvocationResult {
	private static final TStruct STRUCT = new TStruct("InvocationResult");
	private static final TField NUM = new TField("num", TType.I64, (short) 1);
	private static final TField SUCCESS = new TField("success", TType.BOOL, (short) 2);
	private static final TField SERIALIZED_RESULT = new TField("serializedResult", TType.STRING, (short) 3);
	private static final TField SERIALIZED_EXCEPTION = new TField("serializedException", TType.STRING, (short) 4);

	public long num;
	public boolean success;
	private byte[] serializedResult;
	private byte[] serializedException;

	public InvocationResult setNum(long num) {
		this.num = num;
		return this;
	}

	public InvocationResult setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public boolean isSuccess() {
		return success;
	}

	public InvocationResult setSerializedResult(byte[] serializedResult) {
		this.serializedResult = serializedResult;
		return this;
	}

	public byte[] getSerializedResult() {
		return serializedResult;
	}

	public boolean isSetSerializedResult() {
		return serializedResult != null;
	}

	public InvocationResult setSerializedException(byte[] serializedException) {
		this.serializedException = serializedException;
		return this;
	}

	public byte[] getSerializedException() {
		return serializedException;
	}

	public boolean isSetSerializedException() {
		return serializedException != null;
	}

	public void write(TProtocol out) throws TException {
		out.writeStructBegin(STRUCT);
		out.writeFieldBegin(NUM);
		out.writeI64(num);
		out.writeFieldEnd();
		out.writeFieldBegin(SUCCESS);
		out.writeBool(success);
		out.writeFieldEnd();
		if (serializedResult != null) {
			out.writeFieldBegin(SERIALIZED_RESULT);
			out.writeBinary(ByteBuffer.wrap(serializedResult));
			out.writeFieldEnd();
		}
		if (serializedException != null) {
			out.writeFieldBegin(SERIALIZED_EXCEPTION);
			out.writeBinary(ByteBuffer.wrap(serializedException));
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
			} else if (field.id == SUCCESS.id && field.type == TType.BOOL) {
				success = in.readBool();
			} else if (field.id == SERIALIZED_RESULT.id && field.type == TType.STRING) {
				serializedResult = Thrift.bytes(in.readBinary());
			} else if (field.id == SERIALIZED_EXCEPTION.id && field.type == TType.STRING) {
				serializedException = Thrift.bytes(in.readBinary());
			} else {
				TProtocolUtil.skip(in, field.type);
			}
			in.readFieldEnd();
		}
		in.readStructEnd();
	}
}
