/*
 * A connection to minicap's config server that runs one RequestTask at a time and decodes its
 * replies. Every reply starts with a type byte. Data replies are decoded by a FrameReader into a
 * frame and a number; status replies carry a code byte, a length byte and optional text. The
 * connection releases itself once, when its streams cannot be opened or when a task fails or
 * throws, and from then on execute refuses all work.
 */
package com.torlelin.device.android.minicap;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

import com.torlelin.utils.Funcs;
import com.torlelin.utils.lifecycle.Stoppable;

class ConfigServerConnection implements ResponseChannel , Stoppable , Closeable {
    /**
     * Guards release so the streams are closed only once, even if release and close run together.
     */
    private final AtomicBoolean        closed = new AtomicBoolean( false );
    /**
     * Monitor supplied by the caller and held for a whole request and reply, so two tasks never
     * interleave bytes on the socket.
     */
    private final Object lock;
    private final MinicapConnection endpoint;
    private Socket socket;
    private DataOutputStream out;
    DataInputStream in;

    public ConfigServerConnection( MinicapConnection endpoint ,
            Object lock ) {
        this.lock = lock;
        this.endpoint = endpoint;
        this.socket = endpoint.getSocket();

        // A null socket or a failure to open either stream leaves the connection released from the
        // start, so isRunning is false right after construction.
        if (socket != null) {
            try {
                out = new DataOutputStream( socket.getOutputStream() );
                in = new DataInputStream( socket.getInputStream() );
                return;
            } catch( UnknownHostException e ) {
                MinicapSession.LOG.e( () -> "Could not reach :" + endpoint , e );
            } catch( IOException e ) {
                MinicapSession.LOG.e( () -> "Could not open streams for communicating with :" + endpoint , e );
            } catch( Throwable e ) {
                MinicapSession.LOG.e( () -> "An unknown error while opening streams for communicating with :" + endpoint , e );
            }
        }
        release();
    }

    public boolean isRunning() {
        return !closed.get();
    }

    @Override
    public void release() {
        // Only the first call closes anything; the fields are replaced with whatever closeQuietly
        // returns.
        if( closed.compareAndSet( false , true ) ) {
            in = Funcs.closeQuietly( in , MinicapSession.LOG );
            out = Funcs.closeQuietly( out , MinicapSession.LOG );
            socket = Funcs.closeQuietly( socket , MinicapSession.LOG );
        }
    }
    
    @Override
    public void close() {
        release();
    }

    /**
     * Returns true only when the task succeeds; a false result or any Throwable releases the
     * connection, so a single failed request ends it for good. failureMessage is evaluated only
     * when an error is logged.
     */
    public boolean execute( RequestTask request , Supplier<String> failureMessage ) {
        if( !isRunning() ) {
            return false;
        }

        synchronized( lock ) {
            try {
                boolean res = request.execute( out , in , this );

                if( res ) {
                    return res;
                }
            }
            catch( Throwable t ) {
                MinicapSession.LOG.e(() -> "Execution of task '" + failureMessage.get() + "' has caused an error" , t );
            }

            release();
            return false;
        }
    }

    @Override
    public Triple<FrameBuffer,Long,ErrorCode> readResponse(
            DataInputStream in , FrameReader frameReader ) {
        try {
            // in.read gives one unsigned byte or -1 at end of stream; anything other than the data
            // marker is read as a status reply, so end of stream also takes the status path.
            if( in.read() == MessageType.MSG_RESPONSE_DATA.getType() ) {
                final Pair<FrameBuffer,Long> p = frameReader.read( in );
                return Triple.of( p.getLeft() , p.getRight() , null );
            }
            else {
                final MutableObject<ErrorCode> errorCode = new MutableObject<>( ErrorCode.E_NOT_GIVEN );
                readErrorStatus( in , errorCode );
                
                // -1 stands for the missing frame number, e.g. an E_NOT_MODIFIED status yields
                // (null, -1, E_NOT_MODIFIED).
                return Triple.of( null , -1L , errorCode.getValue() );
            }
        }
        catch( IOException e ) {
            MinicapSession.LOG.warn(() -> "Could not fully read a response from minicap's config-server (" + endpoint + ')' );
            return Triple.of( null , -1L , ErrorCode.E_EXCEPITON_IN_READING );
        }
    }

    @Override
    public boolean readStatus(DataInputStream in) {
        try {
            final int statusHeader = in.read();
            if( statusHeader == MessageType.MSG_RESPONSE_STATUS.getType() ) {
                // True only for the success codes accepted in readErrorStatus; any other header
                // byte is logged by name and gives false.
                return readErrorStatus(in, new MutableObject<>());
            }
            else {
                MinicapSession.LOG.warn(() -> "Unexpected response from minicap's config-server (" + endpoint + "): " + MessageType.nameOf(statusHeader) );
            }
        }
        catch( IOException e ) {
            MinicapSession.LOG.warn(() -> "Could not fully read a response from minicap's config-server (" + endpoint + ')' );
        }
        return false;
    }

    /**
     * Reads the code byte and the description length, an unsigned byte, so at most 255 bytes of
     * text. E_NO_ERROR and E_NOT_MODIFIED return true before any description is read. At end of
     * stream both reads give -1, which maps to E_UNHANDLED_ERROR with no text.
     */
    private boolean readErrorStatus(DataInputStream in , MutableObject<ErrorCode> errorCode) {
        try {
            final int statusCode = in.read();
            final int descLength = in.read();

            errorCode.setValue( ErrorCode.fromCode( statusCode ) );
            
            if( errorCode.getValue() == ErrorCode.E_NO_ERROR || 
                    errorCode.getValue() == ErrorCode.E_NOT_MODIFIED ) {
                return true;
            }
            if( descLength > 0 ) {
                final byte[] desc = new byte[descLength];
                in.readFully( desc );
                // The description bytes are decoded with the platform default charset.
                MinicapSession.LOG.warn(() -> "minicap's config-server (" + endpoint + ") failed with error code=" 
                        + errorCode.getValue() 
                        + ": " + new String( desc ) );
            }
            else {
                MinicapSession.LOG.warn(() -> "minicap's config-server (" + endpoint + ") failed with error code=" 
                        + errorCode.getValue() 
                        + " without returning a descriptive message" );
            }
        }
        catch( IOException e ) {
            MinicapSession.LOG.warn(() -> "Could not fully read a response from minicap's config-server (" + endpoint + ')' );
        }
        return false;
    }
    
}
