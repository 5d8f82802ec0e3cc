/*
 * Immutable entry whose two values are doubled to get bytes, so offset 50 addresses byte 100, the
 * first record after the 100-byte header.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

/**
 * One .shx record: offset of the .shp record and its content length, both in 16-bit words.
 */
public class ShpIndex {
    private int offset;
    private int contentLength;

    public ShpIndex(int offset, int contentLength) {
        this.offset = offset;
        this.contentLength = contentLength;
    }

    public int getOffset() {
        return offset;
    }

    public int getContentLength() {
        return contentLength;
    }
}
