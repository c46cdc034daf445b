package com.torlelin.device.instrumentation.ios;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FilePatternSearch {
    public static final int BUFFER_SIZE = 1024 * 1024;

    /**
     * Tests <i>file</i> for containing <i>pattern</i> bytes.
     * @param file The file in which to search.
     * @param pattern The sequence for which to search.
     * @return Returns true if <i>pattern</i> is found in the <i>file</i>.
     * @throws IOException
     */
    public static boolean containsPattern(final File file, final byte[] pattern) throws IOException {
        try (
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                FileChannel fc = raf.getChannel()
        ) {
            return -1 != searchChannel(fc, pattern, file.length());
        }
    }

    /**
     * Creates a failure table which is used during Knuth-Morris-Pratt search.
     * Table[n] will contain the first index of the pattern at which a search
     * needs to continue given a mismatch prior to a match of pattern[n}.
     */
    private static int[] buildFailureTable(final byte[] pattern) {
        final int[] table = new int[pattern.length];
        int pos = 1, index = 0;

        while (pos < pattern.length) {
            while (index > 0 && pattern[index] != pattern[pos]) {
                index = table[index - 1];
            }

            if (pattern[index] == pattern[pos]) {
                ++index;
            }

            table[pos++] = index;
        }

        return table;
    }

    /**
     * Performs a Knuth-Morris-Pratt search.
     * @return The position at which <i>pattern</i> was first found in <i>ch</i>. -1 if none found.
     */
    private static int searchChannel(final FileChannel ch, final byte[] pattern, final long size) throws IOException {
        final int[] failureTable = buildFailureTable(pattern);
        int patternIndex = 0, position = 0;
        if (size == 0) {
            // empty file, pattern is never found
            return -1;
        }
        final ByteBuffer buf = ByteBuffer.allocate(BUFFER_SIZE);
        int bufEndOffset = 0;
        ch.read(buf);
        while (position < size) {
            int bufPosition = position - bufEndOffset;
            if (bufPosition >= buf.limit()) {
                // position is past the buffer - read all next buffer
                buf.clear();
                bufEndOffset += BUFFER_SIZE;
                ch.read(buf);
                bufPosition = 0;
            }
            final byte ch1 = buf.get(bufPosition);
            while (patternIndex > 0 && pattern[patternIndex] != ch1) {
                patternIndex = failureTable[patternIndex - 1];
            }
            if (pattern[patternIndex] == ch1) {
                ++patternIndex;
            }
            ++position;
            if (patternIndex == pattern.length) {
                return position - pattern.length;
            }
        }
        return -1;
    }

}
