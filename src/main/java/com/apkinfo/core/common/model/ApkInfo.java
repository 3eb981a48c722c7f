package com.apkinfo.core.common.model;

/**
 * What ApkInfoReader read from an APK's trailer comment.
 */
public class ApkInfo {
    public String path;
    public String comment;
    public Long commentFieldOffset;
    public short signingBlockSize;
    public Exception error;
}
