/*
 * Reads a shapefile set (.shp, .shx, .dbf) straight from disk by record number, without keeping
 * geometries in memory. The constructor only locates the three files. load reads the .shp and .shx
 * headers, counts the records and picks a CoordReader for the shape type, so it must run before
 * any query. Random access then needs readStart, which opens the .shp, .shx and dbf files under a
 * reference count, and readEnd, which closes them when the last user leaves. Each lookup finds the
 * record through getShpIndex and first reads only its box or point as a quick filter, then the
 * full record through coordReader.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import com.ralladex.mvgis.sdk.dataAccess.dbf.DiskModeDbfReader;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class DiskModeShpReader extends ShpReader {
    private static final GeometryFactory geomFac = new GeometryFactory();

    private File shpFile;
    private File shxFile;
    private RandomAccessFile rafShp = null;
    /**
     * Set by load; every query switches on its shape type, so none of them work before load.
     */
    private ShpHeader header = null;
    /**
     * shp要素数量
     */
    private int shpCount = -1;
    /**
     * 坐标读取器
     */
    private CoordReader coordReader;

    private DiskModeDbfReader dbfReader;

    private RandomAccessFile rafShx = null;

    /**
     * Number of readStart calls not yet matched by readEnd; the files close when it returns to
     * zero.
     */
    private int fileLockCount = 0;

    private Object fileLock = new Object();

    /**
     * Reused by every getShpIndex call to hold the 8-byte .shx entry.
     */
    private byte[] shxBuf = new byte[8];

    /**
     * May be null, in which case raw file coordinates are used unchanged.
     */
    private ICoordinateConverter coordinateConverter;

    public DiskModeShpReader(String shpPath, Charset charset, ICoordinateConverter coordinateConverter) throws IOException {
        this.coordinateConverter = coordinateConverter;

        shpFile = new File(shpPath);

        // 获取shx文件和dbf文件
        synchronized (fileLock) {
            if (!shpFile.exists()) {
                throw new FileNotFoundException("*.shp file not found");
            }

            // Replaces the last four characters of the name, expected to be .shp, so roads.shp
            // looks for roads.shx in the same folder.
            shxFile = new File(shpFile.getParent(), shpFile.getName().substring(0, shpFile.getName().length() - 4) + ".shx");
            if (!shxFile.exists()) {
                throw new FileNotFoundException("*.shx file not found");
            }

            File dbfFile = new File(shpFile.getParent(), shpFile.getName().substring(0, shpFile.getName().length() - 4) + ".dbf");
            if (!dbfFile.exists()) {
                throw new FileNotFoundException("*.dbf file not found");
            }

            dbfReader = new DiskModeDbfReader(dbfFile, charset);
        }
    }

    /**
     * 读入buf, 直到读满为止
     *
     * @param is
     * @param buf
     * @return 读的字节数
     * @throws IOException
     */
    private int read(InputStream is, byte[] buf) throws IOException {
        int readTotal = 0;
        int r;
        // A single read may return fewer bytes than asked, so the loop keeps reading; at end of
        // stream it returns the shorter count.
        while (readTotal < buf.length) {
            r = is.read(buf, readTotal, buf.length - readTotal);
            if (r == -1) {
                break;
            }
            readTotal += r;
        }
        return readTotal;
    }

    private int read(RandomAccessFile raf, byte[] buf) throws IOException {
        int readTotal = 0;
        int r;
        while (readTotal < buf.length) {
            r = raf.read(buf, readTotal, buf.length - readTotal);
            if (r == -1) {
                break;
            }
            readTotal += r;
        }
        return readTotal;
    }

    public ShpHeader getHeader() {
        return header;
    }

    public File getShpFile() {
        return shpFile;
    }

    public void load() throws IOException {
        synchronized (fileLock) {
            // 读取shp文件头
            InputStream is = new FileInputStream(shpFile);
            try {
                header = readHeader(is);
            } finally {
                is.close();
            }

            // 读取shx头,获取featureCount
            if (!shxFile.exists()) {
                throw new FileNotFoundException("*.shx file not found");
            }

            is = new FileInputStream(shxFile);
            try {
                ShpHeader shxHeader = readHeader(is);
                // The file length is in 16-bit words, and the 50-word header is followed by 4-word
                // entries, so a length of 90 gives (90 - 50) / 4 = 10 records.
                shpCount = (shxHeader.getFileLength() - 50) / 4;
            } finally {
                is.close();
            }

            // 根据shpHeader.getShapeType()选择对应的坐标读取器
            switch (header.getShapeType()) {
                case NullShape:
                    throw new UnsupportedOperationException();
                // The Z and M variants share the reader of the plain type.
                case Point:
                case PointZ:
                case PointM:
                    coordReader = new PointReader();
                    break;

                case MultiPoint:
                case MultiPointZ:
                case MultiPointM:
                    coordReader = new MultiPointReader();
                    break;

                case PolyLineZ:
                case PolyLineM:
                case PolyLine:
                    coordReader = new PolyReader(GeometryType.MultiLineString);
                    break;

                case PolygonZ:
                case Polygon:
                case PolygonM:
                    coordReader = new PolyReader(GeometryType.MultiPolygon);
                    break;

                case MultiPatch:
                    throw new UnsupportedOperationException();
                default:
                    throw new UnsupportedOperationException();
            }

            dbfReader.load();
        }
    }

    public List<Integer> getEnvelopeIntersectingFeatureIndicesWith(
            Envelope envelope) throws IOException {
        // Point records carry one coordinate and no box, so they are tested directly. The other
        // types are filtered by their stored bounding box alone, which can include records whose
        // shape misses the envelope.
        switch (header.getShapeType()) {
            case Point:
            case PointZ:
            case PointM:
                return getEnvelopeIntersectingFeatureIndicesOfNonBBType(envelope);
            case MultiPoint:
            case MultiPointZ:
            case MultiPointM:
            case PolyLineZ:
            case PolyLineM:
            case PolyLine:
            case PolygonZ:
            case Polygon:
            case PolygonM:
                return getEnvelopeIntersectingFeatureIndicesOfBBType(envelope);
            default:
                throw new UnsupportedOperationException();
        }
    }

    private List<Integer> getEnvelopeIntersectingFeatureIndicesOfNonBBType(
            Envelope envelope) throws IOException {
        List<Integer> result = new ArrayList<Integer>();
        byte[] bytes = new byte[16];
        // Scans every record in order, so indices come out ascending; this needs readStart to have
        // opened the files.
        for (int i = 0; i < shpCount; i++) {
            ShpIndex index = getShpIndex(i);
            // A null record (2 words, its type alone) has no coordinate to test.
            if (index.getContentLength() == 2) {
                continue;
            }
            // Skip to the feature's offset
            rafShp.seek(index.getOffset() * 2);

            // Turn the next two values into a coordinate
            rafShp.skipBytes(12);
            // The 12 bytes skipped above are the 8-byte record header and the 4-byte shape type,
            // so the 16 bytes read here are X then Y.
            if (rafShp.read(bytes) < 0)
                throw new IOException();

            DoubleBuffer doubles = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();

            double x, y;
            if (coordinateConverter == null) {
                x = doubles.get(0);
                y = doubles.get(1);
            } else {
                Coordinate converted = coordinateConverter.convert(doubles.get(0), doubles.get(1));
                x = converted.x;
                y = converted.y;
            }

            // Envelope.intersects(x, y) includes the boundary.
            if (envelope.intersects(x, y)) {
                result.add(i);
            }
        }

        return result;

    }

    private ShpIndex getShpIndex(int idx) throws IOException {
        // After the 100-byte header, each .shx entry holds a big-endian offset and content length,
        // both in 16-bit words; entry 3 starts at 100 + 24 = 124.
        rafShx.seek(100 + idx * 8); // 每条索引信息占用8个字节
        rafShx.read(shxBuf);
        IntBuffer intBuffer = ByteBuffer.wrap(shxBuf).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        int offset = intBuffer.get();
        int contentLength = intBuffer.get();
        return new ShpIndex(offset, contentLength);
    }

    public Geometry intersects(final int idx, Envelope ext) throws IOException {
        switch (header.getShapeType()) {
            case Point:
            case PointZ:
            case PointM:
                return nonBBTypeIntersectsWith(idx, ext);
            case MultiPoint:
            case MultiPointZ:
            case MultiPointM:
            case PolyLineZ:
            case PolyLineM:
            case PolyLine:
            case PolygonZ:
            case Polygon:
            case PolygonM:
                return bbTypeIntersectsWith(idx, ext);
            default:
                throw new UnsupportedOperationException();
        }
    }

    private Geometry bbTypeIntersectsWith(final int idx, Envelope ext) throws IOException {
        byte[] boxBytes = new byte[32];

        ShpIndex index = getShpIndex(idx);
        // Offsets are in 16-bit words, so doubling gives the byte position; skipping 12 bytes
        // reaches the record's box, stored as Xmin, Ymin, Xmax, Ymax.
        rafShp.seek(index.getOffset() * 2);
        rafShp.skipBytes(12);
        rafShp.read(boxBytes);

        DoubleBuffer doubles = ByteBuffer.wrap(boxBytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();

        double xMin = doubles.get(0);
        double yMin = doubles.get(1);
        double xMax = doubles.get(2);
        double yMax = doubles.get(3);

        Envelope shpExt;
        if (coordinateConverter == null) {
            shpExt = new Envelope(xMin, xMax, yMin, yMax);
        } else {
            // Only two opposite corners are converted; the box spans those two converted points,
            // and Envelope takes the min and max of each axis from them.
            shpExt = new Envelope(coordinateConverter.convert(xMin, yMax), coordinateConverter.convert(xMax, yMin));
        }
        // The box test is cheap. Only when it passes is the whole record read and compared exactly
        // with the envelope as a polygon, returning the geometry on a hit and null otherwise.
        if (ext.intersects(shpExt)) {
            Geometry geom = readAsGeometry(idx);
            if (geomFac.toGeometry(ext).intersects(geom)) {
                return geom;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private Geometry nonBBTypeIntersectsWith(final int idx, Envelope ext) throws IOException {
        byte[] bytes = new byte[16];

        ShpIndex index = getShpIndex(idx);
        // Skip to the feature's offset
        rafShp.seek(index.getOffset() * 2);

        // Turn the next two values into a coordinate
        rafShp.skipBytes(12);
        if (rafShp.read(bytes) < 0)
            throw new IOException();

        DoubleBuffer doubles = ByteBuffer.wrap(bytes).order(
                ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();

        Coordinate coord;
        if (coordinateConverter == null) {
            coord = new Coordinate(doubles.get(0), doubles.get(1));
        } else {
            coord = coordinateConverter.convert(doubles.get(0), doubles.get(1));
        }

        // The point comes back as a new Point only when it lies in or on the envelope.
        if (ext.contains(coord)) {
            return geomFac.createPoint(coord);
        } else {
            return null;
        }
    }

    public boolean intersects(int idx, Coordinate coordinate) throws IOException {
        switch (header.getShapeType()) {
            case Point:
            case PointZ:
            case PointM:
                return nonBBTypeIntersectsWith(idx, coordinate);
            case MultiPoint:
            case MultiPointZ:
            case MultiPointM:
            case PolyLineZ:
            case PolyLineM:
            case PolyLine:
            case PolygonZ:
            case Polygon:
            case PolygonM:
                return bbTypeIntersectsWith(idx, coordinate);
            default:
                throw new UnsupportedOperationException();
        }
    }

    private boolean bbTypeIntersectsWith(int idx, Coordinate coordinate) throws IOException {
        byte[] boxBytes = new byte[32];

        ShpIndex index = getShpIndex(idx);
        rafShp.seek(index.getOffset() * 2);
        rafShp.skipBytes(12);
        rafShp.read(boxBytes);

        DoubleBuffer doubles = ByteBuffer.wrap(boxBytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();

        double xMin = doubles.get(0);
        double yMin = doubles.get(1);
        double xMax = doubles.get(2);
        double yMax = doubles.get(3);

        Envelope shpEnv;
        if (coordinateConverter == null) {
            shpEnv = new Envelope(xMin, xMax, yMin, yMax);
        } else {
            shpEnv = new Envelope(coordinateConverter.convert(xMin, yMax), coordinateConverter.convert(xMax, yMin));
        }

        // Bounds are inclusive, so a coordinate on the box edge goes on to the exact test.
        if (shpEnv.getMinX() <= coordinate.x && coordinate.x <= shpEnv.getMaxX()
                && shpEnv.getMinY() <= coordinate.y && coordinate.y <= shpEnv.getMaxY()) {
            Geometry geom = readAsGeometry(idx);
            try {
                return geom.intersects(geomFac.createPoint(coordinate));
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

        } else {
            return false;
        }
    }

    private boolean nonBBTypeIntersectsWith(final int idx, Coordinate coordinate) throws IOException {
        byte[] bytes = new byte[16];

        ShpIndex index = getShpIndex(idx);
        // Skip to the feature's offset
        rafShp.seek(index.getOffset() * 2);

        // Turn the next two values into a coordinate
        rafShp.skipBytes(12);
        if (rafShp.read(bytes) < 0)
            throw new IOException();

        DoubleBuffer doubles = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();

        Coordinate coord;
        if (coordinateConverter == null) {
            coord = new Coordinate(doubles.get(0), doubles.get(1));
        } else {
            coord = coordinateConverter.convert(doubles.get(0), doubles.get(1));
        }

        // Exact floating-point equality: a point feature matches only the very same converted
        // coordinate.
        if (coordinate.x == coord.x && coordinate.y == coord.y) {
            return true;
        } else {
            return false;
        }
    }

    private List<Integer> getEnvelopeIntersectingFeatureIndicesOfBBType(
            Envelope envelope) throws IOException {
        List<Integer> result = new ArrayList<Integer>();

        byte[] boxBytes = new byte[32];
        for (int i = 0; i < shpCount; i++) {
            ShpIndex index = getShpIndex(i);
            // A null record (2 words, its type alone) has no box to test.
            if (index.getContentLength() == 2) {
                continue;
            }

            // Skip to the feature's offset
            rafShp.seek(index.getOffset() * 2);

            rafShp.skipBytes(12);
            rafShp.read(boxBytes);

            DoubleBuffer doubles = ByteBuffer.wrap(boxBytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();

            Envelope envOfShp;
            if (coordinateConverter == null) {
                // Without conversion the box is built as Envelope(x1, x2, y1, y2) from Xmin, Xmax,
                // Ymin, Ymax.
                envOfShp = new Envelope(doubles.get(0), doubles.get(2), doubles.get(1), doubles.get(3));
            } else {
                Coordinate leftTop = coordinateConverter.convert(doubles.get(0), doubles.get(1));
                Coordinate rightBottom = coordinateConverter.convert(doubles.get(2), doubles.get(3));
                envOfShp = new Envelope(leftTop, rightBottom);
            }

            if (envelope.intersects(envOfShp)) {
                result.add(i);
            }
        }

        return result;
    }

    public int getShpCount() {
        return shpCount;
    }

    public void readStart() throws FileNotFoundException {
        synchronized (fileLock) {
            // Only the first caller opens the files; later callers only raise the count.
            if (rafShp == null) {
                rafShp = new RandomAccessFile(shpFile, "r");
                rafShx = new RandomAccessFile(shxFile, "r");
                dbfReader.readStart();
            }
            fileLockCount++;
        }
    }

    public List<DoubleBuffer> read(int index) throws IOException {
        ShpIndex shpIndex = getShpIndex(index);
        // A null record has no coordinates, so it yields an empty list.
        if (shpIndex.getContentLength() == 2) {
            return new ArrayList<>();
        }

        rafShp.seek(shpIndex.getOffset() * 2);

        // The buffer also covers the 8-byte record header, so coordReader receives the record
        // starting from its header.
        byte[] buf = newRecordBuffer(shpIndex, 8);

        read(rafShp, buf);

        return coordReader.read(buf);
    }

    public Geometry readAsGeometry(int index) throws IOException {
        ShpIndex shpIndex = getShpIndex(index);
        // A null record, such as a deleted shape, holds only its type: it reads as empty.
        if (shpIndex.getContentLength() == 2) {
            return geomFac.createGeometryCollection(null);
        }

        rafShp.seek(shpIndex.getOffset() * 2);

        byte[] buf = newRecordBuffer(shpIndex, 8);

        read(rafShp, buf);

        // The converter is passed on, so the geometry comes back in converted coordinates.
        return coordReader.readAsGeometry(buf, coordinateConverter);
    }

    private byte[] newRecordBuffer(ShpIndex shpIndex, int extra) throws IOException {
        // Computed as long so a large word offset cannot wrap. A record at 50 words with content
        // length 10 gives byte 100 and a 28-byte buffer, which must end within the .shp length.
        long offset = (long) shpIndex.getOffset() * 2;
        long size = (long) shpIndex.getContentLength() * 2 + extra;
        if (shpIndex.getContentLength() < 0 || offset < 0 || size > Integer.MAX_VALUE
                || offset + size > rafShp.length()) {
            throw new IOException("Invalid shx record");
        }
        return new byte[(int) size];
    }

    public void readEnd() throws IOException {
        synchronized (fileLock) {
            fileLockCount--;
            // The last readEnd closes all three files and clears the handles, so the next
            // readStart reopens them.
            if (fileLockCount == 0) {
                rafShp.close();
                rafShx.close();
                dbfReader.readEnd();

                rafShp = null;
                rafShx = null;
            }
        }
    }

    public DiskModeDbfReader getDbfReader() {
        return dbfReader;
    }
}
