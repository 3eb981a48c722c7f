package com.apkinfo.core.common.zip;

import com.apkinfo.core.common.ApkConstants;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Zip64Checker {
    /**
     * True where a ZIP64 End Of Central Directory locator stands right before the EOCD.
     */
    public static boolean isZip64(RandomAccessFile file, long eocdOffset) throws IOException {
        if (eocdOffset < ApkConstants.ZIP64_LOCATOR_SIZE) {
            return false;
        }
        file.seek(eocdOffset - ApkConstants.ZIP64_LOCATOR_SIZE);
        return Integer.reverseBytes(file.readInt()) == ApkConstants.ZIP64_LOCATOR_SIGNATURE;
    }
}
