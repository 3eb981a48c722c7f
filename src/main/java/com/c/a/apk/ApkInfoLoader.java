/*
 * Reads an APK's ZIP end-of-central-directory data, rejects ZIP64 archives, finds the signing
 * block and parses an ApkFullInfo from it for a chosen ID. Failures never escape: an IO or ZIP
 * parse error is printed and stored in the result's error field, and the file is closed in every
 * case, so callers must check error instead of catching.
 */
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

        // The signing-block ID the value is read from; use parseApkWithFlags for another ID.
        return parseApkWithFlags(file, -2012129793, absolutePath);
    }

    /**
     * Always returns a non-null object whose path is absolutePath, whether parsing succeeded,
     * found nothing or failed.
     */
    static ApkFullInfo parseApkWithFlags(File file, int id, String absolutePath) {
        RandomAccessFile randomAccessFile = null;
        ApkFullInfo apkFullInfo = new ApkFullInfo();
        apkFullInfo.path = absolutePath;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            ZipCentralDirectory centralDirectory = ZipParser.readCentralDirectory(randomAccessFile);
            ByteBuffer eocd = centralDirectory.getFirst();
            long eocdOffset = centralDirectory.getSecond();
            // Checked before the signing block is searched, so a ZIP64 archive ends up with only
            // path set and a ZipParseException in error.
            if (Zip64Checker.isZip64(randomAccessFile, eocdOffset)) {
                throw new ZipParseException("ZIP64 APK not supported");
            }
            // The parsed result replaces the placeholder, so path must be set again; a null result
            // keeps the placeholder.
            ApkFullInfo parsed = ZipParser.parseFullInfo(randomAccessFile, ZipParser.findSigningBlock(eocd, eocdOffset), id);
            if (parsed != null) {
                apkFullInfo = parsed;
                apkFullInfo.path = absolutePath;
                // In the ZIP end-of-central-directory layout, offset 16 is the field holding the
                // central directory's start offset, so this points at that field when getSecond()
                // is the record's start.
                apkFullInfo.signatureOffset = centralDirectory.getSecond() + 16;
            }
        } catch (IOException e) {
            e.printStackTrace();
            apkFullInfo.error = e;
        } catch (ZipParseException e) {
            e.printStackTrace();
            apkFullInfo.error = e;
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
