/*
 * Reads metadata from the end of an APK: the ZIP end-of-central-directory record and an optional
 * trailer made of a UTF-8 comment, its two-byte little-endian length and a fixed END_MAGIC.
 * parseApk first gets the record through readZipSection, which opens and closes the file itself,
 * then reopens the file to read the trailer. Errors are stored in the returned object instead of
 * thrown. isSigned separately checks for a manifest and a .SF entry.
 */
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

public class ApkInfoReader {
    public static ApkInfo parseApk(File file, String absolutePath) {
        ApkInfo apk = new ApkInfo();
        apk.path = absolutePath;
        RandomAccessFile randomAccessFile = null;
        try {
            ZipCentralDirectory centralDirectory = readZipSection(file);
            if (centralDirectory != null) {
                // Offset 20 of the end-of-central-directory record holds the archive comment
                // length, so the stored offset and the buffer read below both address that field.
                apk.commentFieldOffset = centralDirectory.getSecond() + 20;
                ByteBuffer eocd = centralDirectory.getFirst();
                eocd.position(20);
                short commentFieldLength = eocd.getShort();
                randomAccessFile = new RandomAccessFile(file, "r");

                // The trailer is read backwards: with a 1000-byte file and an 8-byte magic, the
                // magic is read at 992, the length at 990, and a 30-byte comment at 960.
                long length = randomAccessFile.length();
                byte[] magic = new byte[ApkConstants.END_MAGIC.length];
                long position = length - ApkConstants.END_MAGIC.length;
                randomAccessFile.seek(position);
                randomAccessFile.readFully(magic);
                if (isEndMagic(magic)) {
                    position -= 2;
                    randomAccessFile.seek(position);
                    short commentLength = readShortLe(randomAccessFile);
                    // A zero length, or a stored value of 0x8000 or more that reads as a negative
                    // short, leaves comment and signingBlockSize unset; a length reaching before
                    // the file start makes seek throw, which lands in error.
                    if (commentLength > 0) {
                        randomAccessFile.seek(position - commentLength);
                        byte[] commentBytes = new byte[commentLength];
                        randomAccessFile.readFully(commentBytes);
                        apk.comment = new String(commentBytes, "UTF-8");
                        // What remains of the field after our trailer, e.g. a 100-byte field,
                        // 30-byte comment and 8-byte magic leave 100-30-2-8 = 60.
                        apk.signingBlockSize = (short) (commentFieldLength - commentLength - 2 - ApkConstants.END_MAGIC.length);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            apk.error = e;
        } catch (ZipParseException e) {
            e.printStackTrace();
            apk.error = e;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return apk;
    }

    /**
     * Reads exactly two bytes and decodes them little-endian; a short read throws EOFException
     * through readFully.
     */
    private static short readShortLe(DataInput dataInput) throws IOException {
        byte[] bytes = new byte[2];
        dataInput.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
    }

    public static boolean isEndMagic(byte[] bytes) {
        if (bytes.length != ApkConstants.END_MAGIC.length) {
            return false;
        }
        for (int i = 0; i < ApkConstants.END_MAGIC.length; i++) {
            if (bytes[i] != ApkConstants.END_MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null instead of throwing when the file is null, missing or not a regular file, and
     * throws ZipParseException for ZIP64 archives. A close failure is only printed, so it never
     * replaces the result or a parsing exception.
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
            if (Zip64Checker.isZip64(randomAccessFile, centralDirectory.getSecond())) {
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
     * Counts a file as signed when META-INF/MANIFEST.MF and one matching .SF entry both exist;
     * only names are checked, no contents are read or verified. Any IOException, such as a file
     * that cannot be opened as a jar, gives false.
     */
    public static boolean isSigned(File file) {
        try (JarFile jarFile = new JarFile(file)) {
            JarEntry manifestEntry = jarFile.getJarEntry("META-INF/MANIFEST.MF");
            JarEntry signatureEntry = null;
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // matches needs the whole name to fit, so META-INF/CERT.SF qualifies while
                // META-INF/sub/CERT.SF or a name with a hyphen does not; the first match ends the
                // search.
                if (entry.getName().matches("META-INF/\\w+\\.SF")) {
                    signatureEntry = jarFile.getJarEntry(entry.getName());
                    break;
                }
            }
            return manifestEntry != null && signatureEntry != null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
