/*
 * Keeps one socket connection to minicap's config-server, taken from a SocketConnector, and wraps
 * it in data streams. If no socket is available or opening the streams fails, the connection is
 * stopped before the constructor returns. execute runs one Request2 at a time under a lock
 * supplied by the caller, and passes this object as the ResponseHandler the request uses to parse
 * replies. A request that returns false or throws stops the connection, so every later execute
 * call returns false. Stopping is guarded by an atomic flag, so it happens at most once.
 */
package com.torlelin.device.android.minicap.client;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import com.torlelin.utils.Funcs;
import com.torlelin.utils.scheduling.ManagedProcess;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Connection to minicap's config-server: sends requests and reads their responses.
 */

class ConfigConnection implements ResponseHandler, ManagedProcess, Closeable {

    /**
     * Streams are opened only when the connector yields a socket; for a null socket or any failure
     * the object is already stopped on return, so isRunning is false from the start.
     */
    ConfigConnection(final SocketConnector connector, final Object lock) {
        this.lock = lock;
        address = connector;
        socket = address.getSocket();
        if (socket != null) {
            try {
                out = new DataOutputStream(socket.getOutputStream());
                in = new DataInputStream(socket.getInputStream());
                // Returning here is the only way to skip the requestStop below, which therefore
                // covers both a null socket and every caught failure.
                return;
            } catch (final UnknownHostException e) {
                MinicapClient._log.e(() -> "Could not reach :" + connector, e);
            } catch (final IOException e2) {
                MinicapClient._log.e(() -> "Could not open streams for communicating with :" + connector, e2);
            } catch (final Exception e3) {
                MinicapClient._log.e(() -> "An unknown error while opening streams for communicating with :" + connector, e3);
            }
        }
        requestStop();
    }

    @Override
    public boolean isRunning() {
        // True until requestStop has run, including a stop made by the constructor.
        return !closed.get();
    }

    @Override
    public void requestStop() {
        // compareAndSet lets exactly one caller close the streams and socket, even when several
        // threads stop at once; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            in = Funcs.closeQuietly(in, MinicapClient._log);
            out = Funcs.closeQuietly(out, MinicapClient._log);
            socket = Funcs.closeQuietly(socket, MinicapClient._log);
        }
    }

    @Override
    public void close() {
        // ##TODO: Should we be really closing the underlying socket after command has been executed?
        requestStop();
    }

    /**
     * Returns true only when the request reports success; a false result or an exception stops the
     * connection for good.
     */
    boolean execute(final Request2 request, final Supplier<String> requestDescription) {
        if (!isRunning()) {
            return false;
        }
        // Holding the lock from the write through the reply read keeps one request's bytes from
        // interleaving with another's on the same streams.
        synchronized (lock) {
            try {
                if (request.execute(out, in, this)) {
                    return true;
                }
            } catch (final Exception e) {
                MinicapClient._log.e(() -> "Execution of task '" + requestDescription.get() + "' has caused an error", e);
            }
            requestStop();
            return false;
        }
    }

    /**
     * Reads one type byte. 'd' is handed to the reader's readDat and 's' to readList. Any other
     * byte is treated as the start of a status code, which gives a null buffer, -1 and that code.
     */
    @Override
    public Triple<ImageBuffer, Long, ErrorCode> readResponse(final DataInputStream in, final ResponseReader reader) {
        try {
            final int type = in.read();
            if (type == MessageType.MSG_RESPONSE_DATA.getType()) {
                final Pair<ImageBuffer, Long> pr = reader.readDat(in);
                return Triple.of(pr.getLeft(), pr.getRight(), null);
            }
            if (type == MessageType.MSG_RESPONSE_LIST_START.getType()) {
                final Pair<ImageBuffer, Long> pr = reader.readList(in);
                return Triple.of(pr.getLeft(), pr.getRight(), null);
            }
            // E_NOT_GIVEN remains only when reading the status bytes throws before a code is
            // stored.
            final MutableObject<ErrorCode> code = new MutableObject<>(ErrorCode.E_NOT_GIVEN);
            readStatusCode(in, code);
            // Even a success code comes back with a null buffer and -1, so the code alone tells
            // success here.
            return Triple.of(null, -1L, code.getValue());
        } catch (final IOException e) {
            MinicapClient._log.e(() -> "Could not fully read a response from minicap's config-server (" + address + ')', e);
            // I/O failures become an error code instead of propagating; this method does not stop
            // the connection itself.
            return Triple.of(null, -1L, ErrorCode.E_EXCEPITON_IN_READING);
        }
    }

    /**
     * Succeeds only for a status message ('r') whose code is E_NO_ERROR or E_NOT_MODIFIED; any
     * other type byte is logged and gives false.
     */
    @Override
    public boolean readStatus(final DataInputStream in) {
        try {
            final int type = in.read();
            if (type == MessageType.MSG_RESPONSE_STATUS.getType()) {
                return readStatusCode(in, new MutableObject<>());
            }
            MinicapClient._log.f(() -> "Unexpected response from minicap's config-server (" + address + "): " + MessageType.dispatch(type));
        } catch (final IOException e) {
            MinicapClient._log.f(() -> "Could not fully read a response from minicap's config-server (" + address + ')');
        }
        return false;
    }

    /**
     * Reads a code byte and then a length byte, and stores the code in the holder before testing
     * it so readResponse can return it. For example, code 3 with length 5 reads five more bytes
     * and logs them as the text of E_ILLEGAL_ARGUMENT(3).
     */
    private boolean readStatusCode(final DataInputStream in, final MutableObject<ErrorCode> code) {
        try {
            final int statusCode = in.read();
            final int size = in.read();
            code.setValue(ErrorCode.dispatch(statusCode));
            if ((code.getValue() == ErrorCode.E_NO_ERROR) || (code.getValue() == ErrorCode.E_NOT_MODIFIED)) {
                return true;
            }
            // A length of 0, or -1 at the end of the stream, skips reading any message bytes.
            if (size > 0) {
                final byte[] message = new byte[size];
                in.readFully(message);
                MinicapClient._log.f(() -> "minicap's config-server (" + address + ") failed with error code=" + code.getValue() + ": " +
                        new String(message));
            } else {
                MinicapClient._log.f(() -> "minicap's config-server (" + address + ") failed with error code=" + code.getValue() +
                        " without returning a descriptive message");
            }
        } catch (final IOException e) {
            MinicapClient._log.f(() -> "Could not fully read a response from minicap's config-server (" + address + ')');
        }
        return false;
    }

    DataInputStream in;
    private final SocketConnector address;
    /**
     * Set once by requestStop and never reset, so a stopped connection cannot run requests again.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Supplied by the caller; execute holds it for the whole request and reply.
     */
    private final Object lock;
    private DataOutputStream out;
    private Socket socket;
}
