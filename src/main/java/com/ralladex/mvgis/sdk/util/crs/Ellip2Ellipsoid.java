/*
 * Converts a point to geocentric coordinates on the source ellipsoid, applies the seven parameters
 * there, and converts back to latitude, longitude and height on the target. reverseTransform runs
 * the same steps in the opposite order with the shift inverted. Both methods read src fully before
 * they write dst, so the two may be the same object.
 */
package com.ralladex.mvgis.sdk.util.crs;

/**
 * Moves geodetic coordinates from one ellipsoid to another through geocentric X, Y, Z and a
 * seven-parameter Helmert shift in the coordinate-frame convention.
 */
public class Ellip2Ellipsoid {
    /**
     * One arc-second is π / 648000 radians, about 4.848e-6.
     */
    private static final double SEC_TO_RAD = Math.PI / (180d * 3600d);

    private final Ellipsoid from;
    private final Ellipsoid to;
    private final Parameters7 p;

    public Ellip2Ellipsoid(Ellipsoid from, Ellipsoid to, Parameters7 p) {
        this.from = from;
        this.to = to;
        this.p = p;
    }

    /**
     * src (lat, lon, h on from) to dst (lat, lon, h on to).
     */
    public void transfom(Values3 src, Values3 dst) {
        double[] xyz = toGeocentric(from, src);
        double rx = p.rX * SEC_TO_RAD, ry = p.rY * SEC_TO_RAD, rz = p.rZ * SEC_TO_RAD;
        // Scale is given in ppm, so 2 ppm gives k = 1.000002.
        double k = 1d + p.scale * 1e-6;
        // Small-angle rotation: each sine is taken as its angle and each cosine as 1, which holds
        // for rotations of a few arc-seconds.
        double x = p.dX + k * (xyz[0] + rz * xyz[1] - ry * xyz[2]);
        double y = p.dY + k * (-rz * xyz[0] + xyz[1] + rx * xyz[2]);
        double z = p.dZ + k * (ry * xyz[0] - rx * xyz[1] + xyz[2]);
        toGeodetic(to, x, y, z, dst);
    }

    /**
     * src (lat, lon, h on to) back to dst (lat, lon, h on from).
     */
    public void reverseTransform(Values3 src, Values3 dst) {
        double[] xyz = toGeocentric(to, src);
        double rx = p.rX * SEC_TO_RAD, ry = p.rY * SEC_TO_RAD, rz = p.rZ * SEC_TO_RAD;
        double k = 1d + p.scale * 1e-6;
        // Removes the translation and the scale before the rotation, the reverse of the forward
        // order.
        double x = (xyz[0] - p.dX) / k;
        double y = (xyz[1] - p.dY) / k;
        double z = (xyz[2] - p.dZ) / k;
        // The rotation matrix is orthogonal to first order, so its transpose undoes it.
        toGeodetic(from, x - rz * y + ry * z, rz * x + y - rx * z, -ry * x + rx * y + z, dst);
    }

    private static double[] toGeocentric(Ellipsoid e, Values3 v) {
        double lat = Math.toRadians(v.V1), lon = Math.toRadians(v.V2);
        double e2 = e.f * (2d - e.f);
        double n = e.a / Math.sqrt(1d - e2 * Math.sin(lat) * Math.sin(lat));
        return new double[]{
                (n + v.V3) * Math.cos(lat) * Math.cos(lon),
                (n + v.V3) * Math.cos(lat) * Math.sin(lon),
                (n * (1d - e2) + v.V3) * Math.sin(lat)
        };
    }

    private static void toGeodetic(Ellipsoid e, double x, double y, double z, Values3 dst) {
        double e2 = e.f * (2d - e.f);
        double r = Math.hypot(x, y);
        double lat = Math.atan2(z, r * (1d - e2));
        double n = e.a;
        // Runs ten fixed rounds with no convergence test. Each round recomputes n from the latest
        // latitude and then refines the latitude.
        for (int i = 0; i < 10; i++) {
            n = e.a / Math.sqrt(1d - e2 * Math.sin(lat) * Math.sin(lat));
            lat = Math.atan2(z + e2 * n * Math.sin(lat), r);
        }
        dst.V1 = Math.toDegrees(lat);
        // atan2 puts the longitude in (−180, 180].
        dst.V2 = Math.toDegrees(Math.atan2(y, x));
        dst.V3 = r / Math.cos(lat) - n;
    }
}
