/*
 * Holds a tile row bundle header's file code and tile count, set through setters; nothing here
 * checks fileCode against the FILE_CODE constant.
 */
package com.ralladex.mvgis.sdk.layer.tileLayer;

class TileRowBundleHeader {
    public static final int FILE_CODE = 3629;

    private int fileCode;
    private int tileCount;

    public TileRowBundleHeader() {
    }

    public int getFileCode() {
        return fileCode;
    }

    public void setFileCode(int fileCode) {
        this.fileCode = fileCode;
    }

    public int getTileCount() {
        return tileCount;
    }

    public void setTileCount(int tileCount) {
        this.tileCount = tileCount;
    }
}
