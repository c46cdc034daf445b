package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.Funcs;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A screenshot built from JPEG patches, each covering rows from its upper row downward. A whole
 * frame is a single patch at row 0.
 */
class ImageBuffer {

    ImageBuffer() {
        this(new LinkedList<>());
    }

    ImageBuffer(final byte[] buffer, final int orientation) {
        this(new ArrayList<>(1));
        addPatch(0, buffer);
    }

    private ImageBuffer(final List<Pair<byte[], Integer>> patches) {
        this.patches = patches;
    }

    final Pair<byte[], Integer> addPatch(final int row, final byte[] bytes) {
        Pair<byte[], Integer> patch = Pair.of(bytes, row);
        patches.add(patch);
        return patch;
    }

    public byte[] getBuffer() {
        // Throws IndexOutOfBoundsException when there are no patches. With JPEG_ALL the first
        // patch is the whole frame.
        return patches.get(0).getLeft();
    }

    /** This is expected to be called before {@link #prepare(ScreenDraw)}. */
    final void setMode(final int newMode) {
        mode = FrameEncoding.findByValue(newMode);
    }

    /** Apply all modifications at one time, or reuse the reset data of the current draw if there is one. */
    void applyTo(final ScreenDraw draw) {
        // A buffer that was already prepared reuses its result: the new draw gets the same reset
        // image and data instead of reapplying the patches.
        if (this.draw != null) {
            setReset(draw, this.draw.getResetInstraction().getImage(),
                    this.draw.getResetInstraction().getData());
            return;
        }
        // Only APPLY draws. NO_NEED_TO_APPLY has already set the data, and ERROR leaves the draw
        // untouched.
        if (prepare(draw) == ApplyState.APPLY) {
            finish(applyAll());
        }
    }

    /** Create internal resources for applying modifications one by one. */
    final ApplyState prepare(final ScreenDraw draw) {
        this.draw = draw;
        // A whole-frame JPEG replaces the previous frame: the reset data becomes the raw JPEG and
        // the image is cleared.
        if (mode == FrameEncoding.JPEG_ALL) {
            setReset(draw, null, getBuffer());
            return ApplyState.NO_NEED_TO_APPLY;
        }
        // Patches are drawn onto the previous frame's image, which is decoded from its JPEG when
        // no image is kept.
        BufferedImage reference = draw.getResetInstraction().getImage();
        if (reference == null) {
            final BufferedImage viaJpg = ConcurrencyUtils.plain(draw.getResetInstraction()).map(DrawInstraction::getData).map(ImageBuffer::decodeJpeg).get();
            if (viaJpg == null) {
                // Detached so that applyTo won't reuse a failed preparation.
                this.draw = null;
                MinicapClient._log.error("Failed to create a reference BufferedImage based on JPEG of the previous screenshot");
                return ApplyState.ERROR;
            }
            this.reference = viaJpg;
        } else {
            // Drawn onto a copy, so the previous draw's image is not changed.
            this.reference = copyImage(reference);
        }
        graphics = this.reference.createGraphics();
        return ApplyState.APPLY;
    }

    /** Dispose internal resources and let draw use the result of modifications according to the param. */
    synchronized final void finish(final boolean keepReference) {
        // Acts only while graphics are open, so a second call does nothing. With keepReference
        // false, both the reset image and the data are cleared and the draw is detached.
        if (graphics != null) {
            graphics.dispose();
            setReset(draw, keepReference ? reference : null, null);
            graphics = null;
            this.keepReference = keepReference;
            if (!keepReference) {
                draw = null;
            }
        }
    }

    /** All modifications are applied; this succeeds only if every one of them does. */
    private boolean applyAll() {
        if (patches.isEmpty() || (graphics == null)) {
            MinicapClient._log.error(patches.isEmpty() ? "Illegal situation: there are no modifications to apply" :
                    // This should never happen
                    "Graphics content where screenshot modifications are to be applied has either not been created or been disposed");
            return false;
        }
        boolean success = true;
        for (Pair<byte[], Integer> patch : patches) {
            // &= runs every patch even after a failure, and the result is false if any patch
            // failed.
            success &= applyPatch(patch);
        }
        return success;
    }

    /** Draws a single modified region onto the reference image, starting at its upper row. */
    final boolean applyPatch(Pair<byte[], Integer> patch) {
        // JpegReader calls this on background threads.
        if (graphics != null) {
            BufferedImage viaJpg = decodeJpeg(patch.getLeft());
            if (viaJpg == null) {
                // A failed decode closes the graphics without keeping the image, so the remaining
                // patches return false.
                finish(false);
                MinicapClient._log.f(() -> new StringBuilder("Failed to decompress a JPEG buffer of a modified region starting on row#")
                    .append(patch.getRight()).toString());
                return false;
            }
            // Checked again because finish may close the graphics during decoding. A patch at row
            // 100 with a JPEG 40 pixels high replaces rows 100 to 139 across its width.
            synchronized (this) {
                if (graphics != null) {
                    // ##TODO: Is drawImage() expensive? If so, require it to succeed for all patches at once.
                    graphics.drawImage(viaJpg, 0, patch.getRight(), viaJpg.getWidth(), patch.getRight() + viaJpg.getHeight(),
                            0, 0, viaJpg.getWidth(), viaJpg.getHeight(), null);
                }
            }
            return true;
        }
        MinicapClient._log.error("Graphics content where screenshot modifications are to be applied is null");
        return false;
    }

    private static BufferedImage copyImage(final BufferedImage orig) {
        // Deep copy: a new image over a copy of the original raster.
        final ColorModel cm = orig.getColorModel();
        final boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        final WritableRaster raster = orig.copyData(null);
        return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
    }

    private void setReset(final ScreenDraw draw, final BufferedImage reference, final byte[] data) {
        // A new reset instruction, since a shallow copy of a draw shares it with earlier draws.
        final DrawInstraction instraction = new DrawInstraction();
        instraction.setWidth(draw.getResetInstraction().getWidth());
        instraction.setHeight(draw.getResetInstraction().getHeight());
        instraction.setImage(reference);
        instraction.setData(data);
        draw.setResetInstraction(instraction);
        // The draw is remembered so applyTo can reuse its result.
        this.draw = draw;
    }

    /**
     * Returns null when decoding fails. ImageIO.read also returns null when no reader recognises
     * the data.
     */
    private static BufferedImage decodeJpeg(final byte[] data) {
        ByteArrayInputStream stream = null;
        try {
            stream = new ByteArrayInputStream(data);
            return ImageIO.read(stream);
        } catch (final IOException e) {
            MinicapClient._log.e(() -> "Could not read the byte-buffer containing an image", e);
        } finally {
            Funcs.closeQuietly(stream, MinicapClient._log);
        }
        return null;
    }

    public ResponseReader createReader(final MinicapClient owner) {
        return new JpegReader(this, owner);
    }

    /** Encoding of the frame as announced by the server. */
    private FrameEncoding mode = FrameEncoding.UNKNOWN;
    /** JPEG buffers of modified regions, each paired with its upper row. */
    private final List<Pair<byte[], Integer>> patches;
    /** Draw whose reset instruction receives the result of the modifications. */
    private ScreenDraw draw = null;
    /** While constructing an image, we hold Graphics2D. */
    private Graphics2D graphics = null;
    /** This should hold the reference image only during particular portion of code if {@link #keepReference} is {@code false}. */
    private BufferedImage reference = null;
    /** This parameter states, if we decide to keep the {@link #reference} for further use or not. */
    boolean keepReference = true;
}
