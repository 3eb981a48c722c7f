package com.apkinfo.core.common;

import java.nio.ByteBuffer;

/**
 * The End Of Central Directory record, comment included, and the file offset it starts at.
 */
public class ZipCentralDirectory {
    private final ByteBuffer eocd;
    private final Long offset;

    public ZipCentralDirectory(ByteBuffer eocd, Long offset) {
        this.eocd = eocd;
        this.offset = offset;
    }

    /** The record as a little-endian buffer at position 0. */
    public ByteBuffer getFirst() {
        return eocd;
    }

    /** The record's offset in the file. */
    public Long getSecond() {
        return offset;
    }
}
