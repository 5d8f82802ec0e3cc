/*
 * Decodes a multi-part shape record into either a JTS multipolygon or a multilinestring, chosen by
 * the geometry type fixed at construction. read splits the record's flat point array into one
 * double view per part, using the part start indices. readAsGeometry turns each view into
 * coordinates, raw or converted. For polygons it then sorts the rings into shells and holes by
 * orientation and assigns each hole to the first shell that contains it.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

class PolyReader extends CoordReader {

    /**
     * Selects the branch in readAsGeometry; any value other than MultiPolygon or MultiLineString
     * makes that method throw.
     */
    private GeometryType geometryType;

    public PolyReader(GeometryType geomType) {
        geometryType = geomType;
    }

    @Override
    public List<DoubleBuffer> read(byte[] buf) {
        List<DoubleBuffer> result = new ArrayList<>();

        // Part count and total point count are consecutive little-endian ints at bytes 44 and 48.
        IntBuffer intBuffer = ByteBuffer.wrap(buf, 44, 8).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        int numParts = intBuffer.get();
        int numPoints = intBuffer.get(); // total points among ALL parts

        // Part start indices follow at byte 52, one int per part, and the point array begins right
        // after them at byte 52 + 4 * numParts.
        intBuffer = ByteBuffer.wrap(buf, 52, 4*numParts).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        int nextIndex;
        int partIndex = intBuffer.get();
        int pointCntOfPart; // point count of each part
        for (int i = 0; i < numParts; i++) {
            // A part ends where the next one begins, and the last part ends at the total count.
            // Example: 2 parts, 10 points, starts [0, 4] put 4 points at byte 60 for 64 bytes,
            // then 6 points at byte 124 for 96 bytes.
            if (i < numParts - 1) {
                nextIndex = intBuffer.get();
            } else {
                nextIndex = numPoints;
            }
            pointCntOfPart = (nextIndex - partIndex);

            // Each part gets its own view over buf rather than a copy, with its limit equal to
            // twice its point count.
            result.add(ByteBuffer.wrap(buf, 52+4*numParts + 16 * partIndex, 16 * pointCntOfPart).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer());

            partIndex = nextIndex;
        }

        return result;
    }

    @Override
    public Geometry readAsGeometry(byte[] buf, ICoordinateConverter converter) {
        List<DoubleBuffer> list = read(buf);

        if (geometryType == GeometryType.MultiPolygon) {
            List<LinearRing> exteriors = new ArrayList<>();
            List<LinearRing> holes = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                DoubleBuffer doubleBuffer = list.get(i);
                // Each part becomes one ring, so its coordinates must already close on themselves
                // for createLinearRing to accept them.
                Coordinate[] coords = new Coordinate[doubleBuffer.limit() / 2];
                if (converter == null) {
                    for (int j = 0; j < coords.length; j++) {
                        double x = doubleBuffer.get();
                        double y = doubleBuffer.get();
                        coords[j] = new Coordinate(x, y);
                    }
                } else {
                    // 坐标转换
                    for (int j = 0; j < coords.length; j++) {
                        double x = doubleBuffer.get();
                        double y = doubleBuffer.get();
                        coords[j] = converter.convert(x, y);
                    }
                }

                // 逆时针的环是洞
                if (CGAlgorithms.isCCW(coords)) {
                    holes.add(factory.createLinearRing(coords));
                } else {
                    exteriors.add(factory.createLinearRing(coords));
                }
            } // end for

            // Shells are processed in file order. Each claims every remaining hole that it
            // contains, so a hole inside two shells goes to the earlier one.
            List<Polygon> polygons = new ArrayList<>();

            // 给多边形添加洞
            LinearRing extRing;
            for (int i = 0; i < exteriors.size(); i++) {
                extRing = exteriors.get(i);
                // This hole-free polygon serves for the containment test and is returned unchanged
                // when no hole is claimed.
                Polygon shell = factory.createPolygon(extRing);
                List<LinearRing> holesOfThisPolygon = new ArrayList<>(); // 当前多边形里包含的洞
                for (int j = 0; j < holes.size(); j++) {
                	if(shell.contains(holes.get(j)))
                	{                		
                		holesOfThisPolygon.add(holes.get(j));
                	}
               }
                if (holesOfThisPolygon.size() > 0) {
                    LinearRing[] holeRings = new LinearRing[holesOfThisPolygon.size()];
                    for (int j = 0; j < holesOfThisPolygon.size(); j++) {
                        // Removing claimed holes keeps a later shell from taking them again and
                        // leaves only unmatched holes for the final loop.
                        holes.remove(holesOfThisPolygon.get(j)); // 将洞从集合中中剔除
                        holeRings[j] = holesOfThisPolygon.get(j);
                    }

                    polygons.add(factory.createPolygon(extRing, holeRings));
                } else { // 没有洞
                    polygons.add(shell);
                }
            } // end for
            // 没有外环的洞自成多边形
            for (LinearRing hole : holes) {
                // The unmatched ring becomes a polygon shell as it stands, keeping its
                // counter-clockwise order.
                polygons.add(factory.createPolygon(hole));
            }

            return factory.createMultiPolygon(polygons.toArray(new Polygon[0]));
        } else if (geometryType == GeometryType.MultiLineString) {
            // Each part maps to one line string in part order, with no orientation test.
            LineString[] lineStrings = new LineString[list.size()];

            for (int i = 0; i < list.size(); i++) {
                DoubleBuffer doubleBuffer = list.get(i);
                Coordinate[] coords = new Coordinate[doubleBuffer.limit() / 2];
                if (converter == null) {
                    for (int j = 0; j < coords.length; j++) {
                        double x = doubleBuffer.get();
                        double y = doubleBuffer.get();
                        coords[j] = new Coordinate(x, y);
                    }
                } else {
                    // 坐标转换
                    for (int j = 0; j < coords.length; j++) {
                        double x = doubleBuffer.get();
                        double y = doubleBuffer.get();
                        coords[j] = converter.convert(x, y);
                    }
                }

                lineStrings[i] = factory.createLineString(coords);
            }

            return factory.createMultiLineString(lineStrings);
        } else {
            throw new UnsupportedOperationException();
        }
    }

}
