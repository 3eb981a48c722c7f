package com.c.a.apk;

import com.apkinfo.core.common.ApkConstants;
import com.apkinfo.core.common.ZipCentralDirectory;
import com.apkinfo.core.common.model.ApkInfo;
import com.apkinfo.core.common.zip.ZipParser;
import com.apkinfo.core.common.zip.ZipParser.ZipParseException;
import com.apkinfo.core.common.zip.Zip64Checker;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the APK trailer: a UTF-8 comment, a 2-byte little-endian length, then END_MAGIC as the
 * last bytes of the file.
 */
public class ApkInfoReader {
    /**
     * Never returns null; a failure is kept in error, and a missing or non-regular file leaves
     * only path set.
     */
    public static ApkInfo parseApk(File file, String absolutePath) {
        ApkInfo apk = new ApkInfo();
        apk.path = absolutePath;
        RandomAccessFile randomAccessFile2 = null;
        try {
            ZipCentralDirectory readZipSection = readZipSection(file);
            if (readZipSection != null) {
                // Byte 20 of the record located by getSecond() holds the comment length, so this
                // is that field's file offset.
                apk.commentFieldOffset = Long.valueOf(((Long) readZipSection.getSecond()).longValue() + 20);
                ByteBuffer byteBuffer = (ByteBuffer) readZipSection.getFirst();
                byteBuffer.position(20);
                // Total comment-field length, which holds our comment, its length short and the
                // magic.
                short s = byteBuffer.getShort();
                randomAccessFile2 = new RandomAccessFile(file, "r");

                long j;
                long length = randomAccessFile2.length();
                byte[] bArr = new byte[ApkConstants.END_MAGIC.length];
                // The magic must sit at the very end of the file, or nothing further is read.
                j = length - ((long) ApkConstants.END_MAGIC.length);
                randomAccessFile2.seek(j);
                randomAccessFile2.readFully(bArr);
                if (isEndMagic(bArr)) {
                    j -= 2;
                    randomAccessFile2.seek(j);
                    short shortLe = readShortLe(randomAccessFile2);
                    // A length of zero, or over 32767 (negative as a short), skips the comment.
                    if (shortLe > (short) 0) {
                        randomAccessFile2.seek(j - ((long) shortLe));
                        byte[] bArr2 = new byte[shortLe];
                        randomAccessFile2.readFully(bArr2);
                        apk.comment = new String(bArr2, "UTF-8");
                        // What remains of the field after our trailer, e.g. a 100-byte field,
                        // 30-byte comment and 8-byte magic leave 100-30-2-8 = 60.
                        apk.signingBlockSize = (short) (((s - shortLe) - 2) - ApkConstants.END_MAGIC.length);
                    }
                }
            }
        } catch (IOException e3) {
            e3.printStackTrace();
            apk.error = e3;
        } catch (ZipParseException e2) {
            e2.printStackTrace();
            apk.error = e2;
        } finally {
            if (randomAccessFile2 != null) {
                try {
                    randomAccessFile2.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return apk;
    }

    /**
     * ZIP fields are little-endian, which DataInput's own readShort does not use.
     */
    private static short readShortLe(DataInput dataInput) throws IOException {
        byte[] bArr = new byte[2];
        dataInput.readFully(bArr);
        return ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
    }

    /**
     * Only an array of exactly the magic's length can match.
     */
    public static boolean isEndMagic(byte[] bArr) {
        if (bArr.length != ApkConstants.END_MAGIC.length) {
            return false;
        }
        for (int i = 0; i < ApkConstants.END_MAGIC.length; i++) {
            if (bArr[i] != ApkConstants.END_MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a null, missing or non-regular file and rejects ZIP64. The file is closed
     * before returning, so callers reopen it.
     */
    public static ZipCentralDirectory readZipSection(File file) throws IOException, ZipParseException {
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        RandomAccessFile randomAccessFile = null;
        ZipCentralDirectory centralDirectory;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            centralDirectory = ZipParser.readCentralDirectory(randomAccessFile);
            if (Zip64Checker.isZip64(randomAccessFile, ((Long) centralDirectory.getSecond()).longValue())) {
                throw new ZipParseException("ZIP64 APK not supported");
            }
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return centralDirectory;
    }

    /**
     * True only when both the manifest and a .SF file sit directly in META-INF. \w excludes names
     * with '-' or '.', and any read error gives false.
     */
    public static boolean isSigned(File file) {
        try (JarFile jarFile = new JarFile(file)) {
            JarEntry manifestEntry = (JarEntry) jarFile.getJarEntry("META-INF/MANIFEST.MF");
            JarEntry jarEntry = null;
            Enumeration entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry2 = (JarEntry) entries.nextElement();
                if (jarEntry2.getName().matches("META-INF/\\w+\\.SF")) {
                    jarEntry = (JarEntry) jarFile.getJarEntry(jarEntry2.getName());
                    break;
                }
            }
            return manifestEntry != null && jarEntry != null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
