/*
 * Describes one level of detail of a tiled layer. Instances come either from XStream filling the
 * aliased fields out of XML or from a Parcel, since the only constructor reads a Parcel.
 */
package com.ralladex.mvgis.sdk.layer.tileLayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One level of detail of a tile layer: its level number, resolution in map units per pixel and
 * the number of tile rows and columns. XStream reads it from tilelayer.xml as a "LODInfo" element.
 */
@XStreamAlias("LODInfo")
public class LODInfo implements Parcelable {

    @XStreamAlias("Level")
    private int level;

    /**
     * At resolution 0.5, a span of 100 pixels covers 50 map units.
     */
    @XStreamAlias("Resolution")
    private double resolution;

    /**
     * rowCount times colCount gives the number of tiles at the level, for example 4 × 8 = 32.
     */
    @XStreamAlias("RowCount")
    private int rowCount;

    @XStreamAlias("ColCount")
    private int colCount;

    protected LODInfo(Parcel in) {
        // Reads in the order writeToParcel writes: int, double, int, int. Changing one side alone
        // shifts every value after it.
        level = in.readInt();
        resolution = in.readDouble();
        rowCount = in.readInt();
        colCount = in.readInt();
    }

    public int getLevel() {
        return level;
    }

    public double getResolution() {
        return resolution;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(level);
        parcel.writeDouble(resolution);
        parcel.writeInt(rowCount);
        parcel.writeInt(colCount);
    }

    public static final Creator<LODInfo> CREATOR = new Creator<LODInfo>() {
        @Override
        public LODInfo createFromParcel(Parcel in) {
            return new LODInfo(in);
        }

        @Override
        public LODInfo[] newArray(int size) {
            return new LODInfo[size];
        }
    };
}
