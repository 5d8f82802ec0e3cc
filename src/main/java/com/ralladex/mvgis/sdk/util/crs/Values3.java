/*
 * Mutable point that is passed into Ellip2Ellipsoid and filled by it. The empty constructor gives
 * an all-zero target for results.
 */
package com.ralladex.mvgis.sdk.util.crs;

/**
 * Three values of a point: V1 latitude (degrees), V2 longitude (degrees), V3 height (metres).
 */
public class Values3 {
    public double V1;
    public double V2;
    public double V3;

    public Values3() {
    }

    public Values3(double v1, double v2, double v3) {
        this.V1 = v1;
        this.V2 = v2;
        this.V3 = v3;
    }
}
