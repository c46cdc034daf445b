package com.torlelin.device.ios;

import java.nio.ByteBuffer;

/**
 * Reads the image width and height from the header of raw screenshot data.
 */
public final class IconSizeReader {
    byte data[] = null;

    private int directoryOffset = -1, entryCount = 0;

    int width = -1, height = -1;

    private ByteBuffer buf = null;

    /**
     * Parse the header of the given image data
     *
     * @param data raw image data
     */
    public IconSizeReader(byte data[]) {
        this.data = data;
        buf = ByteBuffer.wrap(this.data);
        buf.position(4);

        /** read the directory offset */
        directoryOffset = buf.getInt();

        /** position the buffer to read the entry count */
        buf.position(directoryOffset);

        /** read the entry count */
        entryCount = buf.getShort();

        readDimensions();
    }

    /**
     * Read the width and height entries from the directory
     */
    private void readDimensions() {
        boolean gotWidth = false, gotHeight = false;
        for (int i = 0; i < entryCount; ++i) {
            // Entries start 2 bytes after the directory offset, just past the count, and are 12
            // bytes each. Skipping 6 bytes after the 2-byte tag reads the value 8 bytes into the
            // entry.
            buf.position(directoryOffset + 2 + (i * 12));
            /** read the entry tag: 0x100 is the width, 0x101 the height */
            short w = buf.getShort();
            if (w == 0x100) {
                buf.position(buf.position() + 6);
                // getShort is signed, so a stored value above 32767 would read as negative.
                width = buf.getShort();
                gotWidth = true;
            }
            if (w == 0x101) {
                buf.position(buf.position() + 6);
                height = buf.getShort();
                gotHeight = true;
            }
            if (gotWidth && gotHeight) {
                break;
            }
        }
        if (!gotWidth || !gotHeight) {
            throw new RuntimeException("Fail to init image width / height");
        }
    }

}
