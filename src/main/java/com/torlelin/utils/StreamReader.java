/*
 * Copies an input stream byte by byte into a buffer shared with Adb.readProcessOutput, where the
 * stdout and stderr readers may both append.
 */
package com.torlelin.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

class StreamReader implements Runnable
{
    final InputStream stream;
    final ByteArrayBuffer buffer; //access must be synchronised!
    final Adb owner;

    StreamReader(final Adb owner, final InputStream stream, final ByteArrayBuffer buffer)
    {
        this.owner = owner;
        this.stream = stream;
        this.buffer = buffer;
    }

    @Override
    public void run()
    {
        int b;
        try
        {
            while ((b = stream.read()) >= 0)
            {
               // Locking each append keeps the two readers and the final toByteArray apart, though
               // bytes from the two streams may interleave.
               synchronized (buffer){
                   buffer.append(b);
               }
            }
        } catch (IOException ignored)
        {
        }
    }
}
