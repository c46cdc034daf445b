/*
 * One banner request to minicap's config server: write the banner request byte, read one response
 * through the channel with the banner frame reader, and store the bytes in the caller's holder.
 * Returning false when no frame came back makes ConfigServerConnection close the connection.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class BannerRequest implements RequestTask {
    final MinicapSession owner;
    final MutableObject<byte[]> bannerOut;

    BannerRequest( MinicapSession owner , MutableObject<byte[]> out ) {
        this.owner = owner;
        this.bannerOut = out;
    }

    @Override
    @SneakyThrows
    public boolean execute( DataOutputStream out , DataInputStream in , ResponseChannel channel ) {
        synchronized( owner.lock ) {
            out.writeByte( MessageType.MSG_REQUEST_GET_BANNER.getType() );
            out.flush();

            final Triple<FrameBuffer,Long,ErrorCode> res = channel.readResponse( in , MinicapSession::readBannerFrame );
            final byte[] banner = res.getLeft() == null ? null : res.getLeft().getBuffer();

            // An error status leaves the frame null, so bannerOut keeps its previous value.
            if( banner == null ) {
                return false;
            }

            bannerOut.setValue( banner );
            
            MinicapSession.LOG.debug( "A banner from device#" , owner.deviceId , " has just been received" );
            
            return true;
        }
    }
}
