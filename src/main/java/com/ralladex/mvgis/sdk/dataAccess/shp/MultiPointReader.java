/*
 * Decodes a multipoint shape record from a raw byte array into a JTS multipoint. It reads a
 * little-endian point count, then a flat run of x,y doubles. read exposes that run as a view over
 * the array, and readAsGeometry walks it pairwise, passing each pair through the converter when
 * one is given.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.List;

class MultiPointReader extends CoordReader {

    @Override
    public List<DoubleBuffer> read(byte[] buf) {
        List<DoubleBuffer> result = new ArrayList<>();

        // The count is a little-endian int at byte 44 and the doubles start at byte 48, 16 bytes
        // per point; for 3 points the view covers bytes 48 to 95.
        int numPoints = ByteBuffer.wrap(buf, 44, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get();
        result.add(ByteBuffer.wrap(buf, 48, numPoints * 2 * 8).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer());

        return result;
    }

    @Override
    public Geometry readAsGeometry(byte[] buf, ICoordinateConverter converter) {
        DoubleBuffer doubleBuffer = read(buf).get(0);
        // The view's limit counts doubles, so halving it gives the point count.
        Coordinate[] coords = new Coordinate[doubleBuffer.limit() / 2];
        if (converter == null) {
            for (int i = 0; i < coords.length; i++) {
                double x = doubleBuffer.get();
                double y = doubleBuffer.get();
                coords[i] = new Coordinate(x, y);
            }
        } else {
            // 坐标转换
            for (int i = 0; i < coords.length; i++) {
                double x = doubleBuffer.get();
                double y = doubleBuffer.get();
                coords[i] = converter.convert(x,y);
            }
        }

        return factory.createMultiPoint(coords);
    }
}
