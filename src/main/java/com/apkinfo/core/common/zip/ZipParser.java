package com.apkinfo.core.common.zip;

import com.apkinfo.core.common.ApkConstants;
import com.apkinfo.core.common.ZipCentralDirectory;
import com.apkinfo.core.common.model.ApkFullInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Finds the End Of Central Directory record and reads the APK Signing Block before the central
 * directory. All fields are little-endian.
 */
public class ZipParser {

    public static class ZipParseException extends Exception {
        public ZipParseException(String message) {
            super(message);
        }
    }

    /**
     * The EOCD is the record whose comment length reaches exactly to the end of the file.
     */
    public static ZipCentralDirectory readCentralDirectory(RandomAccessFile file) throws IOException, ZipParseException {
        long length = file.length();
        if (length < ApkConstants.EOCD_MIN_SIZE) {
            throw new ZipParseException("Not a ZIP file: too short");
        }
        int maxComment = (int) Math.min(0xffff, length - ApkConstants.EOCD_MIN_SIZE);
        long tailOffset = length - ApkConstants.EOCD_MIN_SIZE - maxComment;
        ByteBuffer tail = read(file, tailOffset, ApkConstants.EOCD_MIN_SIZE + maxComment);
        for (int commentLength = 0; commentLength <= maxComment; commentLength++) {
            int start = maxComment - commentLength;
            if (tail.getInt(start) == ApkConstants.EOCD_SIGNATURE
                    && (tail.getShort(start + 20) & 0xffff) == commentLength) {
                tail.position(start);
                return new ZipCentralDirectory(tail.slice().order(ByteOrder.LITTLE_ENDIAN), tailOffset + start);
            }
        }
        throw new ZipParseException("Not a ZIP file: no End Of Central Directory record");
    }

    /**
     * The central directory's offset, which is where an APK Signing Block ends.
     */
    public static long findSigningBlock(ByteBuffer eocd, long eocdOffset) throws ZipParseException {
        long centralDirectoryOffset = eocd.getInt(16) & 0xffffffffL;
        if (centralDirectoryOffset > eocdOffset) {
            throw new ZipParseException("Central directory offset past the EOCD");
        }
        return centralDirectoryOffset;
    }

    /**
     * Walks the ID-value pairs of the APK Signing Block that ends at blockEnd; comment holds the
     * UTF-8 value stored under id, or null when no pair has it.
     */
    public static ApkFullInfo parseFullInfo(RandomAccessFile file, long blockEnd, int id) throws IOException, ZipParseException {
        if (blockEnd < 32) {
            throw new ZipParseException("No APK Signing Block");
        }
        // A block ends with its size (not counting that first size field) and the magic.
        ByteBuffer footer = read(file, blockEnd - 24, 24);
        if (!Arrays.equals(Arrays.copyOfRange(footer.array(), 8, 24), ApkConstants.SIGNING_BLOCK_MAGIC)) {
            throw new ZipParseException("No APK Signing Block");
        }
        long size = footer.getLong(0);
        if (size < 24 || size + 8 > blockEnd) {
            throw new ZipParseException("APK Signing Block size out of range");
        }
        ByteBuffer pairs = read(file, blockEnd - size - 8, (int) size - 16);
        if (pairs.getLong() != size) {
            throw new ZipParseException("APK Signing Block sizes differ");
        }
        ApkFullInfo apkFullInfo = new ApkFullInfo();
        while (pairs.remaining() >= 12) {
            long pairLength = pairs.getLong();
            if (pairLength < 4 || pairLength > pairs.remaining()) {
                throw new ZipParseException("APK Signing Block pair length out of range");
            }
            int pairId = pairs.getInt();
            byte[] value = new byte[(int) pairLength - 4];
            pairs.get(value);
            if (pairId == id) {
                apkFullInfo.comment = new String(value, StandardCharsets.UTF_8);
            }
        }
        return apkFullInfo;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
