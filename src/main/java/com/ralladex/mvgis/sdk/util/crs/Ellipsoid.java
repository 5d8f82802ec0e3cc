/*
 * Holds an ellipsoid's semi-major axis and flattening, which the constructor stores unchanged.
 */
package com.ralladex.mvgis.sdk.util.crs;

public class Ellipsoid {
    // 长半轴a
    double a;
    // 扁率f
    double f;


    public Ellipsoid(double semiMajorAxis, double flattening) {
        this.a = semiMajorAxis;
        this.f = flattening;
    }
}
