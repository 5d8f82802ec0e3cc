/*
 * Holds the header values of a shapefile, fills them from a geo table through toShpHeader, and
 * writes them out with write in the fixed 100-byte layout. The file length is the one value the
 * caller must set between those two calls, since only the writer knows how many records follow. Z
 * and M bounds stay 0 unless their setters are called.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import com.ralladex.mvgis.sdk.geodata.IGeoDataTable;
import com.ralladex.mvgis.sdk.util.EndianUtil;
import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The 100-byte header shared by .shp and .shx files. The file length is in 16-bit words.
 */
public class ShpHeader {
    private int fileCode;
    /**
     * A file holding only the header is 100 bytes long, so its length here is 50.
     */
    private int fileLength;
    private int version;
    private ShpType shapeType;
    private double xMin, yMin, xMax, yMax, zMin, zMax, mMin, mMax;

    /**
     * Code 9994, version 1000, the shape type ShpWriter writes for the table's geometry type and
     * the table's extent as bounds. The file length is left for the writer to set.
     */
    public static ShpHeader toShpHeader(IGeoDataTable table) {
        ShpHeader header = new ShpHeader();
        header.setFileCode(9994);
        header.setVersion(1000);
        // A geometry type not matched below leaves shapeType null, and write then throws a
        // NullPointerException at getValue.
        switch (table.getGeometryType()) {
            case Point:
                header.setShapeType(ShpType.Point);
                break;
            case MultiPoint:
                header.setShapeType(ShpType.MultiPoint);
                break;
            case LineString:
            case MultiLineString:
                header.setShapeType(ShpType.PolyLine);
                break;
            case Polygon:
            case MultiPolygon:
                header.setShapeType(ShpType.Polygon);
                break;
        }
        Envelope extent = table.getExtent();
        // A null or empty extent leaves all four bounds at 0.
        if (extent != null && !extent.isNull()) {
            header.setXMin(extent.getMinX());
            header.setYMin(extent.getMinY());
            header.setXMax(extent.getMaxX());
            header.setYMax(extent.getMaxY());
        }
        return header;
    }

    /**
     * Writes the layout ShpReader.readHeader reads.
     */
    public void write(OutputStream out) throws IOException {
        // Bytes 0 to 3 hold the code and bytes 24 to 27 the length, both big-endian. Bytes 28 to
        // 31 hold the version and 32 to 35 the type, both little-endian, and bytes 36 to 99 hold
        // the eight bounds as little-endian doubles: 4 + 20 + 4 + 4 + 4 + 64 = 100.
        out.write(EndianUtil.toBigBytes(fileCode));
        // Bytes 4 to 23 are unused and are written as zeros.
        out.write(new byte[20]);
        out.write(EndianUtil.toBigBytes(fileLength));
        out.write(EndianUtil.toLittleBytes(version));
        out.write(EndianUtil.toLittleBytes(shapeType.getValue()));
        // The format fixes the order: xMin, yMin, xMax, yMax, then Z, then M. Reordering this
        // array moves the bounds to the wrong slots.
        for (double v : new double[]{xMin, yMin, xMax, yMax, zMin, zMax, mMin, mMax}) {
            out.write(EndianUtil.toLittleBytes(v));
        }
    }

    public int getFileCode() {
        return fileCode;
    }

    public void setFileCode(int fileCode) {
        this.fileCode = fileCode;
    }

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ShpType getShapeType() {
        return shapeType;
    }

    public void setShapeType(ShpType shapeType) {
        this.shapeType = shapeType;
    }

    public double getXMin() {
        return xMin;
    }

    public void setXMin(double xMin) {
        this.xMin = xMin;
    }

    public double getYMin() {
        return yMin;
    }

    public void setYMin(double yMin) {
        this.yMin = yMin;
    }

    public double getXMax() {
        return xMax;
    }

    public void setXMax(double xMax) {
        this.xMax = xMax;
    }

    public double getYMax() {
        return yMax;
    }

    public void setYMax(double yMax) {
        this.yMax = yMax;
    }

    public void setZMin(double zMin) {
        this.zMin = zMin;
    }

    public void setZMax(double zMax) {
        this.zMax = zMax;
    }

    public void setMMin(double mMin) {
        this.mMin = mMin;
    }

    public void setMMax(double mMax) {
        this.mMax = mMax;
    }
}
