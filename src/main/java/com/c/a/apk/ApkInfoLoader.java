package com.c.a.apk;

import com.apkinfo.core.common.ZipCentralDirectory;
import com.apkinfo.core.common.model.ApkFullInfo;
import com.apkinfo.core.common.zip.ZipParser;
import com.apkinfo.core.common.zip.ZipParser.ZipParseException;
import com.apkinfo.core.common.zip.Zip64Checker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class ApkInfoLoader {
    public static ApkFullInfo parseApk(File file, String absolutePath) {

        // Fixed flag set passed to parseFullInfo; use parseApkWithFlags for a different set.
        return parseApkWithFlags(file, -2012129793, absolutePath);
    }

    /**
     * Never returns null on a parse failure; the error is stored on a placeholder that already has
     * path.
     */
    static ApkFullInfo parseApkWithFlags(File file, int flags, String absolutePath) {
        RandomAccessFile randomAccessFile = null;
        ApkFullInfo apkFullInfo = new ApkFullInfo();
        apkFullInfo.path = absolutePath;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            ZipCentralDirectory readCentralDirectory = ZipParser.readCentralDirectory(randomAccessFile);
            ByteBuffer byteBuffer = (ByteBuffer) readCentralDirectory.getFirst();
            long longValue = ((Long) readCentralDirectory.getSecond()).longValue();
            if (Zip64Checker.isZip64(randomAccessFile, longValue)) {
                throw new ZipParseException("ZIP64 APK not supported");
            }
            // The parsed result replaces the placeholder, so path must be set again; a null result
            // keeps the placeholder.
            ApkFullInfo parsed = ZipParser.parseFullInfo(randomAccessFile, ZipParser.findSigningBlock(byteBuffer, longValue), flags);
            if (parsed != null) {
                apkFullInfo = parsed;
                apkFullInfo.path = absolutePath;
                // Byte 16 of the record located by getSecond() is where this offset points.
                apkFullInfo.signatureOffset = Long.valueOf(((Long) readCentralDirectory.getSecond()).longValue() + 16);
            }
        } catch (IOException iOException) {
            iOException.printStackTrace();
            apkFullInfo.error = iOException;
        } catch (ZipParseException zipParseException) {
            zipParseException.printStackTrace();
            apkFullInfo.error = zipParseException;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return apkFullInfo;
    }
}
