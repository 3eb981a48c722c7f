package com.apkinfo.core.common;

import java.nio.charset.StandardCharsets;

/**
 * Constants of the ZIP and APK formats, and the magic that ends a trailer comment.
 */
public class ApkConstants {
    /** The last bytes of a file whose ZIP comment holds a trailer. */
    public static final byte[] END_MAGIC = "ApkTrail".getBytes(StandardCharsets.US_ASCII);

    public static final int EOCD_SIGNATURE = 0x06054b50;
    public static final int EOCD_MIN_SIZE = 22;
    public static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;
    public static final int ZIP64_LOCATOR_SIZE = 20;
    public static final byte[] SIGNING_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
}
