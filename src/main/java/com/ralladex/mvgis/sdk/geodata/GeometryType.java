/*
 * Geometry kinds a GeoDataTable holds; parcels store them by name.
 */
package com.ralladex.mvgis.sdk.geodata;

public enum GeometryType {
    Point,
    MultiPoint,
    LineString,
    MultiLineString,
    Polygon,
    MultiPolygon
}
