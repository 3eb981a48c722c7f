package com.apkinfo.core.common.model;

/**
 * What ApkInfoLoader read from the APK Signing Block: the value found is kept in comment.
 */
public class ApkFullInfo extends ApkInfo {
    public Long signatureOffset;
}
