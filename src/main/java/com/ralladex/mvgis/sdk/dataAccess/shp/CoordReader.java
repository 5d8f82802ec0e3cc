/*
 * Turns the bytes of one shapefile record into coordinate buffers or a JTS geometry, optionally
 * converting coordinates, with one GeometryFactory shared by all subclasses.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.nio.DoubleBuffer;
import java.util.List;

abstract class CoordReader {
    protected static GeometryFactory factory = new GeometryFactory();

    public abstract List<DoubleBuffer> read(byte buff[]);
    public abstract Geometry readAsGeometry(byte buff[], ICoordinateConverter converter);
}
