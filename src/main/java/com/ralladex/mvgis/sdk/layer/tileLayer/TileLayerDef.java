/*
 * Holds a tile layer's definition for XStream to read or write as a TileLayer element, with each
 * field mapped to an element such as TileOriginMinX. The tile origin pair, tile image size and DPI
 * are plain values set one by one through setters. The level list is created empty in the
 * constructor and has no setter, so callers change the same list that getLevels returns.
 */
package com.ralladex.mvgis.sdk.layer.tileLayer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("TileLayer")
class TileLayerDef {

    @XStreamAlias("Name")
    private String name;

    @XStreamAlias("TileOriginMinX")
    private double tileOriginMinX;

    @XStreamAlias("TileOriginMaxY")
    private double tileOriginMaxY;

    @XStreamAlias("TileImageSize")
    private int tileImageSize;

    @XStreamAlias("TileImageDPI")
    private double tileImageDPI;

    @XStreamAlias("LODDef")
    private List<LODInfo> levels;

    public TileLayerDef()
    {
        levels = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTileOriginMinX() {
        return tileOriginMinX;
    }

    public void setTileOriginMinX(double tileOriginMinX) {
        this.tileOriginMinX = tileOriginMinX;
    }

    public double getTileOriginMaxY() {
        return tileOriginMaxY;
    }

    public void setTileOriginMaxY(double tileOriginMaxY) {
        this.tileOriginMaxY = tileOriginMaxY;
    }

    public int getTileImageSize() {
        return tileImageSize;
    }

    public void setTileImageSize(int tileImageSize) {
        this.tileImageSize = tileImageSize;
    }

    public double getTileImageDPI() {
        return tileImageDPI;
    }

    public void setTileImageDPI(double tileImageDPI) {
        this.tileImageDPI = tileImageDPI;
    }

    public List<LODInfo> getLevels() {
        return levels;
    }
}
