package com.torlelin.major.tom.rpc.thrift;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The MajorTom remote call service over thrift: ping, invoke (answered with the call's result)
 * and invokeAndForget (one-way, not answered).
 */
public final class MajorTom {
	private static final String PING = "ping";
	private static final String INVOKE = "invoke";
	private static final String INVOKE_AND_FORGET = "invokeAndForget";
	private static final TStruct ARGS = new TStruct("args");
	private static final TStruct RESULT = new TStruct("result");
	private static final TField INVOCATION = new TField("invocation", TType.STRUCT, (short) 1);
	private static final TField BOOL_SUCCESS = new TField("success", TType.BOOL, (short) 0);
	private static final TField STRUCT_SUCCESS = new TField("success", TType.STRUCT, (short) 0);

	private MajorTom() {
	}

	public interface Iface {
		boolean ping() throws TException;

		InvocationResult invoke(Invocation invocation) throws TException;

		void invokeAndForget(Invocation invocation) throws TException;
	}

	/**
	 * Calls a MajorTom server over the given protocol. One call at a time.
	 */
	public static class Client implements Iface {
		private final TProtocol protocol;
		private final AtomicInteger seqId = new AtomicInteger();

		public Client(TProtocol protocol) {
			this.protocol = protocol;
		}

		@Override
		public synchronized boolean ping() throws TException {
			int id = send(PING, TMessageType.CALL, null);
			boolean[] success = new boolean[1];
			boolean found = receive(PING, id, (in, field) -> {
				if (field.id == 0 && field.type == TType.BOOL) {
					success[0] = in.readBool();
					return true;
				}
				return false;
			});
			if (!found) {
				throw new TApplicationException(TApplicationException.MISSING_RESULT, "ping failed: unknown result");
			}
			return success[0];
		}

		@Override
		public synchronized InvocationResult invoke(Invocation invocation) throws TException {
			int id = send(INVOKE, TMessageType.CALL, invocation);
			InvocationResult result = new InvocationResult();
			boolean found = receive(INVOKE, id, (in, field) -> {
				if (field.id == 0 && field.type == TType.STRUCT) {
					result.read(in);
					return true;
				}
				return false;
			});
			if (!found) {
				throw new TApplicationException(TApplicationException.MISSING_RESULT, "invoke failed: unknown result");
			}
			return result;
		}

		@Override
		public synchronized void invokeAndForget(Invocation invocation) throws TException {
			send(INVOKE_AND_FORGET, TMessageType.ONEWAY, invocation);
		}

		private int send(String name, byte type, Invocation invocation) throws TException {
			int id = seqId.incrementAndGet();
			protocol.writeMessageBegin(new TMessage(name, type, id));
			protocol.writeStructBegin(ARGS);
			if (invocation != null) {
				protocol.writeFieldBegin(INVOCATION);
				invocation.write(protocol);
				protocol.writeFieldEnd();
			}
			protocol.writeFieldStop();
			protocol.writeStructEnd();
			protocol.writeMessageEnd();
			protocol.getTransport().flush();
			return id;
		}

		/**
		 * Reads the reply to the call; true when the reader found the result field.
		 */
		private boolean receive(String name, int id, FieldReader reader) throws TException {
			TProtocol in = protocol;
			TMessage message = in.readMessageBegin();
			if (message.type == TMessageType.EXCEPTION) {
				TApplicationException x = TApplicationException.read(in);
				in.readMessageEnd();
				throw x;
			}
			if (message.seqid != id) {
				throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, name + " failed: out of sequence response");
			}
			boolean found = false;
			in.readStructBegin();
			while (true) {
				TField field = in.readFieldBegin();
				if (field.type == TType.STOP) {
					break;
				}
				if (reader.read(in, field)) {
					found = true;
				} else {
					TProtocolUtil.skip(in, field.type);
				}
				in.readFieldEnd();
			}
			in.readStructEnd();
			in.readMessageEnd();
			return found;
		}
	}

	private interface FieldReader {
		boolean read(TProtocol in, TField field) throws TException;
	}

	/**
	 * Serves calls to the handler: reads each call, runs it and writes the answer.
	 */
	public static class Processor<I extends Iface> implements TProcessor {
		private final I handler;

		public Processor(I handler) {
			this.handler = handler;
		}

		@Override
		public boolean process(TProtocol in, TProtocol out) throws TException {
			TMessage message = in.readMessageBegin();
			Invocation invocation = null;
			in.readStructBegin();
			while (true) {
				TField field = in.readFieldBegin();
				if (field.type == TType.STOP) {
					break;
				}
				if (field.id == INVOCATION.id && field.type == TType.STRUCT) {
					invocation = new Invocation();
					invocation.read(in);
				} else {
					TProtocolUtil.skip(in, field.type);
				}
				in.readFieldEnd();
			}
			in.readStructEnd();
			in.readMessageEnd();

			if (INVOKE_AND_FORGET.equals(message.name)) {
				handler.invokeAndForget(invocation);
				return true;
			}
			try {
				if (PING.equals(message.name)) {
					boolean alive = handler.ping();
					reply(out, message, () -> {
						out.writeFieldBegin(BOOL_SUCCESS);
						out.writeBool(alive);
						out.writeFieldEnd();
					});
				} else if (INVOKE.equals(message.name)) {
					InvocationResult result = handler.invoke(invocation);
					reply(out, message, () -> {
						if (result != null) {
							out.writeFieldBegin(STRUCT_SUCCESS);
							result.write(out);
							out.writeFieldEnd();
						}
					});
				} else {
					fail(out, message, new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + message.name + "'"));
				}
			} catch (RuntimeException e) {
				fail(out, message, new TApplicationException(TApplicationException.INTERNAL_ERROR, "Internal error processing " + message.name + ": " + e));
			}
			return true;
		}

		private interface FieldWriter {
			void write() throws TException;
		}

		private static void reply(TProtocol out, TMessage call, FieldWriter fields) throws TException {
			out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
			out.writeStructBegin(RESULT);
			fields.write();
			out.writeFieldStop();
			out.writeStructEnd();
			out.writeMessageEnd();
			out.getTransport().flush();
		}

		private static void fail(TProtocol out, TMessage call, TApplicationException x) throws TException {
			out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
			x.write(out);
			out.writeMessageEnd();
			out.getTransport().flush();
		}
	}
}
