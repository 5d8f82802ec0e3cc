/*
 * Decodes a point shape record into a JTS point. read wraps the 16 bytes at offset 12 as two
 * little-endian doubles, and readAsGeometry turns them into one coordinate, either raw or through
 * the converter.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Transforms Shape geometry to JTS geometry
 */
class PointReader extends CoordReader {

    @Override
    public List<DoubleBuffer> read(byte[] buf) {
        List<DoubleBuffer> result = new ArrayList<>();
        result.add(ByteBuffer.wrap(buf, 12, 16).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer());

        return result;
    }

    @Override
    public Geometry readAsGeometry(byte[] buf, ICoordinateConverter converter) {
        List<DoubleBuffer> lst = read(buf);

        if(converter == null) {
            // Both arguments read the same buffer, and Java evaluates them left to right, so the
            // first get yields x and the second y; the same holds for the converter call below.
            return factory.createPoint(new Coordinate(lst.get(0).get(), lst.get(0).get()));
        } else {
            Coordinate coordinate = converter.convert(lst.get(0).get(),lst.get(0).get());
            return factory.createPoint(coordinate);
        }
    }
}
