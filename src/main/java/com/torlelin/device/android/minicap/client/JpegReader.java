/*
 * Reads a list response that carries a screenshot as JPEG patches. The response is a mode byte,
 * then node entries each holding an upper row, a length and JPEG bytes, then an end marker, then a
 * length-prefixed decimal frame index. The first patch prepares the image buffer against the
 * owner's last draw. When drawing is needed, each patch is drawn on a background task while the
 * next one is read. readList waits for those tasks, finishes the buffer and returns it with the
 * frame index.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;

class JpegReader implements ResponseReader {

    JpegReader(final ImageBuffer buffer, final MinicapClient owner) {
        this.buffer = buffer;
        this.owner = owner;
        pending = new LinkedList<>();
    }

    /**
     * Only list responses are supported; a data response fails with an IOException, which
     * readResponse turns into E_EXCEPITON_IN_READING.
     */
    @Override
    public Pair<ImageBuffer, Long> readDat(final DataInputStream in) throws IOException {
        final String error = "MinicapJpegStaticReader.readDat() should never be called! (device#" + owner.deviceId + ')';
        MinicapClient._log.fatal(error);
        throw new IOException(error);
    }

    @Override
    @SneakyThrows
    public Pair<ImageBuffer, Long> readList(final DataInputStream in) {
        // In prepare, this mode decides whether the first patch is kept as a whole JPEG or drawn
        // onto a reference image.
        buffer.setMode(in.read());
        if (!readPatches(in, ApplyState.NOT_STARTED_YET)) {
            // A malformed list gives a null buffer and 0 without waiting for tasks already
            // submitted and without reading the frame index.
            return Pair.of(null, 0L);
        }
        boolean interrupted = false;
        for (Future<?> task : pending) {
            // Waiting is retried after an interrupt so every task ends before finish disposes the
            // graphics; the interrupt flag is restored afterwards.
            while (true) {
                try {
                    task.get();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                    MinicapClient._log.e(() -> new StringBuilder("Reading a part of a JPEG of device ").append(owner.deviceId)
                            .append(" has been interrupted").toString(), e);
                } catch (ExecutionException e) {
                    MinicapClient._log.e(() -> new StringBuilder("Reading a part of a JPEG of device ").append(owner.deviceId)
                            .append(" has caused an exception").toString(), e);
                    break;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Passing the buffer's own flag keeps the reference unless a failed patch already called
        // finish(false); in that case, or in whole-JPEG mode, graphics is null and finish does
        // nothing.
        buffer.finish(buffer.keepReference);
        // The frame index is one length byte followed by that many digits. For example, length 3
        // and "127" give 127L; non-numeric text throws NumberFormatException.
        int frameIndexLen = in.read();
        byte[] frameIndexBuf = new byte[frameIndexLen];
        in.readFully(frameIndexBuf);
        final String frameIndexString = new String(frameIndexBuf);
        return Pair.of(buffer, Long.parseLong(frameIndexString));
    }

    /**
     * Loops until the end marker. It returns false on any other type, on a negative row or on a
     * length outside 1 byte to 32 MiB. nextStep carries the prepare result across iterations, so
     * prepare runs only for the first patch.
     */
    private boolean readPatches(final DataInputStream in, ApplyState nextStep) throws IOException {
        while (true) {
            final int type = in.read();
            if (type == MessageType.MSG_RESPONSE_LIST_END.getType()) {
                return true;
            }
            if (type != MessageType.MSG_RESPONSE_LIST_NODE_DATA.getType()) {
                MinicapClient._log.f(() -> new StringBuilder("Unexpected response type ").append(MessageType.dispatch(type))
                        .append(" while reading a part of a JPEG of device ").append(owner.deviceId).toString());
                return false;
            }
            final int upperRow = MinicapClient.readNativeInt(in);
            if (upperRow < 0) {
                MinicapClient._log.f(() -> new StringBuilder("Illegal upper row#").append(upperRow)
                        .append(" of a modified part of a JPEG of device ").append(owner.deviceId).toString());
                return false;
            }
            final int length = MinicapClient.readNativeInt(in);
            // at most 32 MiB per part
            if ((length <= 0) || (length > 33554432)) {
                MinicapClient._log.f(() -> new StringBuilder("Illegal buffer length=").append(length)
                        .append(" while reading a part of a JPEG of device ").append(owner.deviceId).toString());
                return false;
            }
            final byte[] patch = new byte[length];
            in.readFully(patch);
            // Every patch is recorded in the buffer, even when it will not be drawn.
            final Pair<byte[], Integer> patchAndIndex = buffer.addPatch(upperRow, patch);
            if (nextStep == ApplyState.NOT_STARTED_YET) {
                // Prepare uses the draw returned by copyLastDraw, whose reset image or JPEG
                // supplies the reference the patches are drawn onto.
                ScreenDraw draw = owner.copyLastDraw();
                nextStep = buffer.prepare(draw);
            }
            if (nextStep == ApplyState.APPLY) {
                // Drawing starts as soon as a patch is read, so decoding overlaps with reading the
                // rest of the list; readList waits on the collected futures.
                final Future<?> response = BackgroundExecutor.getInstance()
                        .submitNamedCallable(new StringBuilder("Update minicap screenshot of ").append(owner.deviceId)
                                .append(" from row #").append(upperRow).toString(),
                                () -> buffer.applyPatch(patchAndIndex));
                pending.add(response);
            }
        }
    }

    final MinicapClient owner;

    /** Pending applications of the modified parts read so far. */
    private List<Future<?>> pending;
    final ImageBuffer buffer;
}
