/*
 * Maps the integer shape codes of shapefile headers and records to constants and back, and tells
 * which geometry type records of a code become. Z and M codes share the geometry type of their
 * plain code.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import android.support.annotation.Nullable;

import com.ralladex.mvgis.sdk.geodata.GeometryType;

/**
 * Shape type codes of the shapefile header and records.
 */
public enum ShpType {
    NullShape(0),
    Point(1),
    PolyLine(3),
    Polygon(5),
    MultiPoint(8),
    PointZ(11),
    PolyLineZ(13),
    PolygonZ(15),
    MultiPointZ(18),
    PointM(21),
    PolyLineM(23),
    PolygonM(25),
    MultiPointM(28),
    MultiPatch(31);

    private int value;
    private ShpType(int v) {
        value = v;
    }

    /**
     * An unknown code returns null.
     */
    @Nullable
    public static ShpType toShpType(int value) {
        // Scans the fourteen constants in order. A code with no constant, such as 2 or 4, falls
        // through to null.
        for (ShpType e : ShpType.values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }

    /**
     * The geometry type the readers build for this shape type; null for NullShape and MultiPatch.
     */
    public GeometryType toGeometryType() {
        // Line and polygon codes always map to the Multi types, so a file of single-part lines
        // still reads as MultiLineString.
        switch (this) {
            case Point:
            case PointZ:
            case PointM:
                return GeometryType.Point;
            case MultiPoint:
            case MultiPointZ:
            case MultiPointM:
                return GeometryType.MultiPoint;
            case PolyLine:
            case PolyLineZ:
            case PolyLineM:
                return GeometryType.MultiLineString;
            case Polygon:
            case PolygonZ:
            case PolygonM:
                return GeometryType.MultiPolygon;
            default:
                return null;
        }
    }
}
