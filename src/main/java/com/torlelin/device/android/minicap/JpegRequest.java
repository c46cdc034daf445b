/*
 * One JPEG request to minicap's config server: write the request byte, a length byte and the
 * payload, then read a frame through the channel with readFrame. The frame, possibly null, goes to
 * jpegOut, and its number shifted by the session's indexOffset goes to timestampOut. A missing
 * frame is accepted only for E_NOT_MODIFIED and E_NOT_YET_READY. Any other error returns false,
 * which makes ConfigServerConnection close the connection.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class JpegRequest implements RequestTask {
    final MinicapSession owner;
    final byte[]        jpegData;
    final MutableObject<FrameBuffer> jpegOut;
    final MutableLong   timestampOut;

    JpegRequest( MinicapSession owner , byte[] data , MutableObject<FrameBuffer> jpegOut , MutableLong timestampOut ) {
        this.owner = owner;
        this.jpegData = data;
        this.jpegOut = jpegOut;
        this.timestampOut = timestampOut;
    }

    @Override
    @SneakyThrows
    public boolean execute( DataOutputStream out , DataInputStream in , ResponseChannel channel ) {
        synchronized( owner.lock ) {
            out.writeByte( MessageType.MSG_REQUEST_GET_JPEG.getType() );
            // The payload length, written as a single byte
            out.write( jpegData.length );
            out.write( jpegData );
            out.flush();

            final Triple<FrameBuffer,Long,ErrorCode> res =
                    channel.readResponse( in , MinicapSession::readFrame );

            if( res.getLeft() == null ) {
                if( ErrorCode.E_NOT_MODIFIED != res.getRight() && ErrorCode.E_NOT_YET_READY != res.getRight() ) {
                    MinicapSession.LOG.warn(() -> "Request for a JPEG resulted in " + res.getRight() );
                    return false;
                }
                else {
                    MinicapSession.LOG.trace(() -> "Status " + res.getRight() + " is acceptable instead of a jpeg" );
                }
            }
            
            jpegOut.setValue( res.getLeft() );
            
            // With no frame the number is -1, so an indexOffset of 100 reports 99.
            timestampOut.setValue( res.getMiddle() + owner.settings.indexOffset );
            
            return true;
        }
    }
}
