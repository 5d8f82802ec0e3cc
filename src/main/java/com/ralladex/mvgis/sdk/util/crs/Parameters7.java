/*
 * Holds the seven values as package-private fields with no getters. Ellip2Ellipsoid reads them
 * directly and turns the arc-seconds into radians and the ppm into a scale factor.
 */
package com.ralladex.mvgis.sdk.util.crs;

/**
 * Seven datum-shift parameters: translations dX, dY, dZ in metres, rotations rX, rY, rZ in
 * arc-seconds (coordinate-frame convention) and the scale difference in ppm.
 */
public class Parameters7 {
    double dX;
    double dY;
    double dZ;
    double rX;
    double rY;
    double rZ;
    double scale;

    public Parameters7(double dX, double dY, double dZ, double rX, double rY, double rZ, double scale) {
        this.dX = dX;
        this.dY = dY;
        this.dZ = dZ;
        this.rX = rX;
        this.rY = rY;
        this.rZ = rZ;
        this.scale = scale;
    }
}
