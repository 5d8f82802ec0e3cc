/*
 * Reads a shapefile's geometry records and its companion .dbf attributes into a GeoDataTable of
 * features. The path-based read overloads derive the .dbf path from the .shp path, check that both
 * files exist and hand off to the File-based read. That method parses the 100-byte header, lets
 * the header's shape type pick one record parser and collects its geometries, then reads the
 * attribute rows and pairs geometry i with row i. Each parser loops over records until an
 * IOException stops it. They share the helpers for part indices, count checks and ring grouping.
 * The class keeps no state between calls; each read opens and closes its own stream.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import android.util.Log;

import com.ralladex.mvgis.sdk.dataAccess.dbf.DbfReader;
import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.ralladex.mvgis.sdk.geodata.DataTable;
import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.geodata.GeoDataTable;
import com.ralladex.mvgis.sdk.util.EndianUtil;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so one instance can serve any number of reads, including concurrent ones, as long
 * as the helpers it calls keep no shared state either.
 */
public class ShpReader {

    /**
     * The .dbf path is the .shp name with every ".shp" removed plus ".dbf", in the same folder:
     * "/data/roads.shp" gives "/data/roads.dbf". The match is case-sensitive, so "Roads.SHP" gives
     * "Roads.SHP.dbf". A bare file name has a null parent and resolves against the working
     * directory.
     */
    public GeoDataTable read(final String shpFilePath) throws IOException
    {
        File shpFile = new File(shpFilePath);
        File dbfFile = new File(
            shpFile.getParent(),
            shpFile.getName().replace(".shp", "") + ".dbf"
        );

        // Both files must exist before any byte is read. The exception carries no message, so the
        // caller cannot tell which file was missing.
        if (shpFile.exists() == false || dbfFile.exists() == false) {
            throw new FileNotFoundException();
        }

        // The platform default charset depends on the device; it is used only to decode the .dbf
        // text fields.
        return this.read(shpFile, dbfFile, Charset.defaultCharset());
    }

    /**
     * Same path handling as the single-argument overload, but the caller chooses how the .dbf text
     * is decoded.
     */
    public GeoDataTable read(final String shpFilePath,
                             final Charset charset) throws IOException
    {
        File shpFile = new File(shpFilePath);
        File dbfFile = new File(
            shpFile.getParent(),
            shpFile.getName().replace(".shp", "") + ".dbf"
        );

        if (shpFile.exists() == false || dbfFile.exists() == false) {
            throw new FileNotFoundException();
        }

        return this.read(shpFile, dbfFile, charset);
    }

    public GeoDataTable read(final String shpFilePath,
                             final String charsetName) throws IOException
    {
        File shpFile = new File(shpFilePath);
        File dbfFile = new File(
            shpFile.getParent(),
            shpFile.getName().replace(".shp", "") + ".dbf"
        );

        if (shpFile.exists() == false || dbfFile.exists() == false) {
            throw new FileNotFoundException();
        }

        // Charset.forName runs only after both files are found. A bad or unknown name then fails
        // with an unchecked charset exception rather than an IOException.
        return this.read(shpFile, dbfFile, Charset.forName(charsetName));
    }

    /**
     * Files are used as given, with no existence check here; a missing .shp makes FileInputStream
     * throw FileNotFoundException. The whole .shp is parsed into memory before the .dbf is opened.
     */
    public GeoDataTable read(final File shpFile,
                             final File dbfFile,
                             final Charset charset) throws IOException
    {
        // The base name becomes the table name for both the attribute table and the returned
        // GeoDataTable.
        String shpName = shpFile.getName().replace(".shp", "");


        InputStream is = new FileInputStream(shpFile);
        ShpHeader header;
        List<Geometry> geometries;
        try {
            // The header must be read first; it consumes exactly 100 bytes, so the chosen parser
            // starts at the first record header.
            header = this.readHeader(is);

            // Only the header's shape type chooses the parser. Every record is then read with that
            // layout; of the types stored in the records, only a null record is told apart.
            switch (header.getShapeType()) {
                // A file whose header declares NullShape, MultiPatch or any other unmatched type
                // is refused before any record is read.
                case NullShape: throw new UnsupportedOperationException();
                case Point: {
                    geometries = this.readPoints(is);
                } break;
                case PointZ: {
                    geometries = this.readPointZs(is);
                } break;
                case PointM: {
                    geometries = this.readPointMs(is);
                } break;
                case MultiPoint:
                    geometries = this.readMultiPoints(is);
                    break;
                case MultiPointZ:
                    geometries = this.readMultiPointZs(is);
                    break;
                case MultiPointM:
                    geometries = this.readMultiPointMs(is);
                    break;
                case PolyLineZ:
                    geometries = this.readPolyLineZs(is);
                    break;
                case PolygonZ:
                    geometries = this.readPolygonZs(is);
                    break;
                case PolyLine:
                    geometries = this.readPolyLines(is);
                    break;
                case Polygon:
                    geometries = this.readPolygons(is);
                    break;
                case PolyLineM:
                    geometries = this.readPolyLineMs(is);
                    break;
                case PolygonM:
                    geometries = this.readPolygonMs(is);
                    break;
                case MultiPatch:
                    throw new UnsupportedOperationException();
                default:
                    throw new UnsupportedOperationException();
            }
        } finally {
            // The stream is closed whether parsing succeeds or throws, and before the .dbf is
            // opened, so the two files are never open together here.
            is.close();
        }

        DbfReader dbfReader = new DbfReader();
        // Any failure reading the .dbf propagates after the geometries have already been parsed
        // and discarded.
        DataTable attrTable = dbfReader.read(shpName, dbfFile, charset);

        // The field list is cloned from the attribute table, and the geometry type comes from the
        // header's shape type, not from the records.
        final GeoDataTable shp = new GeoDataTable(
            shpName,
            shpFile.getAbsolutePath(),
            attrTable.cloneFieldList(),
            header.getShapeType().toGeometryType()
        );

        // The index i serves as both the feature id and the attribute row index. Pairing stays
        // correct only because every parser adds one entry per record, null records included. The
        // geometry count, not the row count, sets the number of features.
        for (int i = 0; i < geometries.size(); ++i) {
            Geometry geom = geometries.get(i);
            final DataRow row = attrTable.get(i);
            final Feature feature = new Feature(i, geom, row);
            shp.add(feature);
        }

        return shp;
    }

    /**
     * A PolygonZ record holds the type, a 32-byte box, two counts, part indices and XY pairs, then
     * a Z range and array and an M range and array. Only X and Y are kept. The loop has no exit of
     * its own: any IOException, from end of stream or from a failed count check, returns the
     * geometries read so far and drops the partial record. Unchecked exceptions from JTS propagate
     * to the caller.
     */
    private List<Geometry> readPolygonZs(InputStream is) throws IOException {
        List<Geometry> geometries = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();
        try {
            while (true) {
                // Skip record number and content length, then read shape type.
                is.skip(8);
                int shpType = EndianUtil.readAsLittleInt(is);
                // A null record, such as a deleted shape, holds only its type. An empty geometry
                // keeps the records after it paired with their rows.
                if (shpType == ShpType.NullShape.getValue()) {
                    // A null-record placeholder is an empty MultiPolygon, so every entry in the
                    // list has the same geometry class.
                    geometries.add(geomFac.createMultiPolygon(null));
                    continue;
                }

                // 4 box.
                is.skip(32);

                // The record's content length is skipped, never used, so each branch must consume
                // exactly the record's bytes. If even one byte is left over, every later record is
                // misread.
                int numParts = EndianUtil.readAsLittleInt(is);
                int numPoints = EndianUtil.readAsLittleInt(is);

                // Counts are checked before any allocation. Part indices take 4 bytes each, and
                // numPoints is checked only after the indices are read, against the bytes still
                // left.
                checkCount(is, numParts, 4);
                int[] partIndex = this.readPartIndices(is, numParts);
                checkCount(is, numPoints, 16);
                // Non-decreasing indices no larger than numPoints keep every part length computed
                // below at zero or more.
                checkPartIndices(partIndex, numPoints);

                // Each point is two little-endian doubles, 16 bytes. Because checkCount bounded
                // numPoints * 16 by available(), this size cannot overflow an int.
                byte[] bytes = new byte[2 * numPoints * 8];
                is.read(bytes);
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                // With numParts zero this stays empty, and the record becomes an empty
                // MultiPolygon.
                Coordinate[][] rings = new Coordinate[numParts][];
                int pntIdx = 0;
                for (int i = 0; i < numParts; ++i) {
                    // A part runs up to the next part's start index, and the last part runs to
                    // numPoints. With numPoints 10 and indices [0, 4], part 0 gets 4 points and
                    // part 1 gets 6.
                    int cnt = i < numParts - 1
                            ? partIndex[i + 1] - partIndex[i]
                            : numPoints - partIndex[i];
                    Coordinate[] coords = new Coordinate[cnt];
                    for (int j = 0; j < cnt; ++j) {
                        // X and Y are interleaved, so pntIdx advances by two per point and is not
                        // reset between parts. Parts are taken in file order.
                        coords[j] = new Coordinate(
                            doubles.get(pntIdx++),
                            doubles.get(pntIdx++)
                        );
                    }
                    // Each part is a ring; toMultiPolygon sorts shells from holes. JTS rejects a
                    // ring that is not closed or has fewer than four points with an
                    // IllegalArgumentException, which is not caught here.
                    rings[i] = coords;
                }
                MultiPolygon mpg = toMultiPolygon(geomFac, rings);
                geometries.add(mpg);

                // The trailing Z and M blocks are skipped so the stream lands on the next record
                // header. With 5 points this is 16 + 40 + 16 + 40 = 112 bytes.
                is.skip(16);            // Zmin and Zmax
                is.skip(8 * numPoints); // Zarray
                is.skip(16);            // Mmin and Mmax
                is.skip(8 * numPoints); // Marray
            }
        } catch (IOException ex) {
            // Normal termination: reaching the end of the file surfaces here as an IOException.
            return geometries;
        }
    }

    /**
     * Same layout as PolygonZ but without the Z block. Only the M range and M array follow the XY
     * pairs, and both are discarded.
     */
    private List<Geometry> readPolygonMs(InputStream is) throws IOException {
        List<Geometry> geometries = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();
        try {
            while (true) {
                // Skip record number and content length, then read shape type.
                is.skip(8);
                int shpType = EndianUtil.readAsLittleInt(is);
                if (shpType == ShpType.NullShape.getValue()) {
                    geometries.add(geomFac.createMultiPolygon(null));
                    continue;
                }

                // 4 box.
                is.skip(32);

                int numParts = EndianUtil.readAsLittleInt(is);
                int numPoints = EndianUtil.readAsLittleInt(is);

                checkCount(is, numParts, 4);
                int[] partIndex = this.readPartIndices(is, numParts);
                checkCount(is, numPoints, 16);
                checkPartIndices(partIndex, numPoints);

                byte[] bytes = new byte[2 * numPoints * 8];
                is.read(bytes);
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                Coordinate[][] rings = new Coordinate[numParts][];
                int pntIdx = 0;
                for (int i = 0; i < numParts; ++i) {
                    int cnt = i < numParts - 1
                            ? partIndex[i + 1] - partIndex[i]
                            : numPoints - partIndex[i];
                    Coordinate[] coords = new Coordinate[cnt];
                    for (int j = 0; j < cnt; ++j) {
                        coords[j] = new Coordinate(
                            doubles.get(pntIdx++),
                            doubles.get(pntIdx++)
                        );
                    }
                    rings[i] = coords;
                }
                MultiPolygon mpg = toMultiPolygon(geomFac, rings);
                geometries.add(mpg);

                // With 5 points this skips 16 + 40 = 56 bytes to reach the next record.
                is.skip(16);            // Mmin and Mmax
                is.skip(8 * numPoints); // Marray
            }
        } catch (IOException ex) {
            return geometries;
        }
    }

    /**
     * A plain Polygon record ends right after its XY pairs, so nothing is skipped after them.
     */
    private List<Geometry> readPolygons(InputStream is) throws IOException {
        List<Geometry> geometries = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();
        // Counts only the non-null records, since the null branch continues before the log call.
        int recCnt = 0;
        try {
            while (true) {
                // Skip record number and content length, then read shape type.
                is.skip(8);
                int shpType = EndianUtil.readAsLittleInt(is);
                if (shpType == ShpType.NullShape.getValue()) {
                    geometries.add(geomFac.createMultiPolygon(null));
                    continue;
                }

                // 4 box.
                is.skip(32);

                int numParts = EndianUtil.readAsLittleInt(is);
                int numPoints = EndianUtil.readAsLittleInt(is);

                checkCount(is, numParts, 4);
                int[] partIndex = this.readPartIndices(is, numParts);
                checkCount(is, numPoints, 16);
                checkPartIndices(partIndex, numPoints);

                byte[] bytes = new byte[2 * numPoints * 8];
                is.read(bytes);
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                Coordinate[][] rings = new Coordinate[numParts][];
                int pntIdx = 0;
                for (int i = 0; i < numParts; ++i) {
                    int cnt = i < numParts - 1
                            ? partIndex[i + 1] - partIndex[i]
                            : numPoints - partIndex[i];
                    Coordinate[] coords = new Coordinate[cnt];
                    for (int j = 0; j < cnt; ++j) {
                        coords[j] = new Coordinate(
                            doubles.get(pntIdx++),
                            doubles.get(pntIdx++)
                        );
                    }
                    rings[i] = coords;
                }
                MultiPolygon mpg = toMultiPolygon(geomFac, rings);
                geometries.add(mpg);

                // Writes one Android debug log entry per polygon record, tagged "ShpReader".
                Log.d("ShpReader", Integer.toString(recCnt++));
            }
        } catch (IOException ex) {
            return geometries;
        }
    }

    /**
     * Clockwise rings are shells and counter-clockwise rings are holes, as the shapefile lays
     * them out. A hole goes into the first shell that contains it; a hole that no shell takes
     * stays a polygon of its own.
     */
    private static MultiPolygon toMultiPolygon(GeometryFactory geomFac, Coordinate[][] rings) {
        // Orientation alone decides each ring's role; no ring is tested against another to
        // classify it.
        List<LinearRing> shells = new ArrayList<>();
        List<LinearRing> holes = new ArrayList<>();
        // CGAlgorithms.isCCW is checked on the raw coordinates before the ring is built, so ring
        // validity is enforced by createLinearRing only after orientation has been computed.
        for (Coordinate[] coords : rings) {
            (CGAlgorithms.isCCW(coords) ? holes : shells).add(geomFac.createLinearRing(coords));
        }
        List<Polygon> polygons = new ArrayList<>();
        for (LinearRing shell : shells) {
            // A shell-only polygon serves as the containment test, so holes already matched to
            // other shells have no effect on the test.
            Polygon outer = geomFac.createPolygon(shell);
            List<LinearRing> inner = new ArrayList<>();
            for (LinearRing hole : holes) {
                if (outer.contains(hole)) {
                    inner.add(hole);
                }
            }
            // Claimed holes are removed after the inner loop, not during it, which avoids
            // modifying the list while iterating it. A hole contained by two shells goes only to
            // the first in ring order.
            holes.removeAll(inner);
            polygons.add(geomFac.createPolygon(shell, inner.toArray(new LinearRing[0])));
        }
        // A leftover hole keeps its counter-clockwise order and becomes a polygon with no holes.
        for (LinearRing hole : holes) {
            polygons.add(geomFac.createPolygon(hole));
        }
        // With no rings, both lists are empty and the result is an empty MultiPolygon.
        return geomFac.createMultiPolygon(polygons.toArray(new Polygon[0]));
    }

    /**
     * Reads numParts little-endian 4-byte ints in one block. With numParts zero, the buffer is
     * empty, read returns 0 rather than -1, and an empty array comes back.
     */
    private int[] readPartIndices(InputStream is, int numParts) throws IOException {
        int[] indices = new int[numParts];

        byte[] buff = new byte[4 * numParts];
        // Only end of stream, a return of -1, is treated as failure; the IOException then ends the
        // caller's record loop.
        if (is.read(buff) < 0) {
            throw new IOException();
        }

        ByteBuffer.wrap(buff)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asIntBuffer()
            .get(indices);

        return indices;
    }

    private static void checkCount(InputStream is, int count, int bytesPerItem) throws IOException {
        // The long cast keeps the product from overflowing: 200,000,000 points times 16 bytes is
        // 3.2 billion, which wraps negative as an int but correctly exceeds available() as a long.
        // A negative count from a corrupt record is also refused.
        if (count < 0 || (long) count * bytesPerItem > is.available()) {
            throw new IOException("Invalid record");
        }
    }

    /**
     * Indices must be non-decreasing and within [0, numPoints]: [0, 5, 3] with 10 points fails at
     * 3, and [0, 12] fails at 12. Since prev starts at 0, a negative first index is also refused.
     */
    private static void checkPartIndices(int[] partIndex, int numPoints) throws IOException {
        int prev = 0;
        for (int idx : partIndex) {
            if (idx < prev || idx > numPoints) {
                throw new IOException("Invalid record");
            }
            prev = idx;
        }
    }

    /**
     * PolyLineZ records share the polygon layout. Each part becomes its own LineString, with no
     * orientation handling, and only X and Y are kept. JTS rejects a part of exactly one point
     * with an IllegalArgumentException, which propagates.
     */
    private List<Geometry> readPolyLineZs(InputStream is) throws IOException {
        List<Geometry> geometries = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();
        try {
            while (true) {
                // Skip record number and content length, then read shape type.
                is.skip(8);
                int shpType = EndianUtil.readAsLittleInt(is);
                if (shpType == ShpType.NullShape.getValue()) {
                    geometries.add(geomFac.createMultiLineString(null));
                    continue;
                }

                // 4 box.
                is.skip(32);

                int numParts = EndianUtil.readAsLittleInt(is);
                int numPoints = EndianUtil.readAsLittleInt(is);

                checkCount(is, numParts, 4);
                int[] partIndex = this.readPartIndices(is, numParts);
                checkCount(is, numPoints, 16);
                checkPartIndices(partIndex, numPoints);

                byte[] bytes = new byte[2 * numPoints * 8];
                // Returning -1 means the stream ended mid-record; the IOException ends the loop
                // without adding this record.
                if (is.read(bytes) < 0) {
                    throw new IOException();
                }
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                LineString[] lineStrings = new LineString[numParts];
                int pntIdx = 0;
                for (int i = 0; i < numParts; ++i) {
                    int cnt = i < numParts - 1
                            ? partIndex[i + 1] - partIndex[i]
                            : numPoints - partIndex[i];
                    Coordinate[] coords = new Coordinate[cnt];
                    for (int j = 0; j < cnt; ++j) {
                        coords[j] = new Coordinate(
                            doubles.get(pntIdx++),
                            doubles.get(pntIdx++)
                        );
                    }
                    lineStrings[i] = geomFac.createLineString(coords);
                }

                // Parts stay in file order; with numParts zero this is an empty MultiLineString.
                MultiLineString mls = geomFac.createMultiLineString(lineStrings);
                geometries.add(mls);

                // With 3 points, the Z and M blocks together span 16 + 24 + 16 + 24 = 80 bytes,
                // all skipped.
                is.skip(16);            // Zmin and Zmax
                is.skip(8 * numPoints); // Zarray
                is.skip(16);            // Mmin and Mmax
                is.skip(8 * numPoints); // Marray
            }
        } catch (IOException ex) {
            return geometries;
        }
    }

    /**
     * Same as PolyLineZ minus the Z block; the M values that follow the XY pairs are skipped, not
     * kept.
     */
    private List<Geometry> readPolyLineMs(InputStream is) throws IOException {
        List<Geometry> geometries = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();
        try {
            while (true) {
                // Skip record number and content length, then read shape type.
                is.skip(8);
                int shpType = EndianUtil.readAsLittleInt(is);
                if (shpType == ShpType.NullShape.getValue()) {
                    geometries.add(geomFac.createMultiLineString(null));
                    continue;
                }

                // 4 box.
                is.skip(32);

                int numParts = EndianUtil.readAsLittleInt(is);
                int numPoints = EndianUtil.readAsLittleInt(is);

                checkCount(is, numParts, 4);
                int[] partIndex = this.readPartIndices(is, numParts);
                checkCount(is, numPoints, 16);
                checkPartIndices(partIndex, numPoints);

                byte[] bytes = new byte[2 * numPoints * 8];
                if (is.read(bytes) < 0) {
                    throw new IOException();
                }
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                LineString[] lineStrings = new LineString[numParts];
                int pntIdx = 0;
                for (int i = 0; i < numParts; ++i) {
                    int cnt = i < numParts - 1
                            ? partIndex[i + 1] - partIndex[i]
                            : numPoints - partIndex[i];
                    Coordinate[] coords = new Coordinate[cnt];
                    for (int j = 0; j < cnt; ++j) {
                        coords[j] = new Coordinate(
                            doubles.get(pntIdx++),
                            doubles.get(pntIdx++)
                        );
                    }
                    lineStrings[i] = geomFac.createLineString(coords);
                }

                MultiLineString mls = geomFac.createMultiLineString(lineStrings);
                geometries.add(mls);

                // With 3 points this skips 16 + 24 = 40 bytes to the next record header.
                is.skip(16);            // Mmin and Mmax
                is.skip(8 * numPoints); // Marray
            }
        } catch (IOException ex) {
            return geometries;
        }
    }

    /**
     * A plain PolyLine record ends with its XY pairs, so the next loop pass starts directly at the
     * next record header.
     */
    private List<Geometry> readPolyLines(InputStream is) throws IOException {
        List<Geometry> geometries = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();
        try {
            while (true) {
                // Skip record number and content length, then read shape type.
                is.skip(8);
                int shpType = EndianUtil.readAsLittleInt(is);
                if (shpType == ShpType.NullShape.getValue()) {
                    geometries.add(geomFac.createMultiLineString(null));
                    continue;
                }

                // 4 box.
                is.skip(32);

                int numParts = EndianUtil.readAsLittleInt(is);
                int numPoints = EndianUtil.readAsLittleInt(is);

                checkCount(is, numParts, 4);
                int[] partIndex = this.readPartIndices(is, numParts);
                checkCount(is, numPoints, 16);
                checkPartIndices(partIndex, numPoints);

                byte[] bytes = new byte[2 * numPoints * 8];
                if (is.read(bytes) < 0) {
                    throw new IOException();
                }

                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                LineString[] lineStrings = new LineString[numParts];
                int pntIdx = 0;
                for (int i = 0; i < numParts; ++i) {
                    int cnt = i < numParts - 1
                            ? partIndex[i + 1] - partIndex[i]
                            : numPoints - partIndex[i];
                    Coordinate[] coords = new Coordinate[cnt];
                    for (int j = 0; j < cnt; ++j) {
                        coords[j] = new Coordinate(
                            doubles.get(pntIdx++),
                            doubles.get(pntIdx++)
                        );
                    }
                    lineStrings[i] = geomFac.createLineString(coords);
                }

                // Lines are added in record order, keeping geometry indices aligned with attribute
                // rows.
                final MultiLineString mls = geomFac.createMultiLineString(lineStrings);
                geometries.add(mls);

            }
        } catch (IOException ex) {
            return geometries;
        }
    }

    /**
     * A Point record is the 4-byte type followed by X and Y, with no box or counts.
     */
    private List<Geometry> readPoints(InputStream is) throws IOException {
        List<Geometry> points = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();
        try {
            while (true) {
                // Skip record number and content length.
                is.skip(8);
                // Shape type.
                int shpType = EndianUtil.readAsLittleInt(is);

                if (shpType == ShpType.NullShape.getValue()) {
                    // The cast chooses the Coordinate overload, because a bare null would match
                    // more than one createPoint signature. A null coordinate yields an empty
                    // point.
                    points.add(geomFac.createPoint((Coordinate) null));
                    continue;
                }

                // 16 bytes hold X and Y as little-endian doubles.
                byte[] bytes = new byte[2 * 8];
                if (is.read(bytes) < 0) {
                    throw new IOException();
                }
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                Point point = geomFac.createPoint(new Coordinate(
                    doubles.get(0),
                    doubles.get(1)
                ));
                points.add(point);
            }
        } catch (IOException ex) {
            return points;
        }
    }

    /**
     * A PointM record carries X, Y and M, three doubles or 24 bytes. The M value is kept as the
     * point's user data, not in the coordinate.
     */
    private List<Geometry> readPointMs(InputStream is) throws IOException {
        List<Geometry> points = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();
        try {
            while (true) {
                // Skip record number and content length.
                is.skip(8);
                // Shape type.
                int shpType = EndianUtil.readAsLittleInt(is);

                if (shpType == ShpType.NullShape.getValue()) {
                    points.add(geomFac.createPoint((Coordinate) null));
                    continue;
                }

                byte[] bytes = new byte[3 * 8];
                if (is.read(bytes) < 0) {
                    throw new IOException();
                }
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                Point point = geomFac.createPoint(new Coordinate(
                    doubles.get(0),
                    doubles.get(1)
                ));
                // The double is boxed to a Double; readers of the user data must cast it back.
                point.setUserData(doubles.get(2));
                points.add(point);
            }
        } catch (IOException ex) {
            return points;
        }
    }

    /**
     * A PointZ record carries X, Y, Z and M in 32 bytes. Z goes into the coordinate and M into the
     * user data.
     */
    private List<Geometry> readPointZs(InputStream is) throws IOException {
        List<Geometry> points = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();
        try {
            while (true) {
                // Skip record number and content length.
                is.skip(8);
                // Shape type.
                int shpType = EndianUtil.readAsLittleInt(is);

                if (shpType == ShpType.NullShape.getValue()) {
                    points.add(geomFac.createPoint((Coordinate) null));
                    continue;
                }

                byte[] bytes = new byte[4 * 8];
                if (is.read(bytes) < 0) {
                    throw new IOException();
                }
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                Point point = geomFac.createPoint(new Coordinate(
                    doubles.get(0),
                    doubles.get(1),
                    doubles.get(2)
                ));
                point.setUserData(doubles.get(3));
                points.add(point);
            }
        } catch (IOException ex) {
            return points;
        }
    }

    /**
     * A MultiPointM record holds a box, a point count, XY pairs, an M range and M values. Only the
     * XY pairs are kept.
     */
    private List<Geometry> readMultiPointMs(InputStream is) throws IOException {
        List<Geometry> geometries = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();

        try {
            while (true) {
                // Skip record number and content length.
                is.skip(8);
                // Shape type.
                int shpType = EndianUtil.readAsLittleInt(is);

                if (shpType == ShpType.NullShape.getValue()) {
                    // The Point[] cast picks one createMultiPoint overload out of several that
                    // accept null; the result is an empty MultiPoint.
                    geometries.add(geomFac.createMultiPoint((Point[]) null));
                    continue;
                }

                // Box.
                is.skip(4 * 8);
                // NumPoints.
                int numPoints = EndianUtil.readAsLittleInt(is);
                // Checked against 16 bytes per point before the buffer is sized, so a corrupt
                // count ends reading instead of forcing a huge allocation.
                checkCount(is, numPoints, 16);

                // With 4 points, 64 bytes hold the interleaved X and Y values.
                byte[] bytes = new byte[2 * numPoints * 8];
                is.read(bytes);
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                Coordinate[] coords = new Coordinate[numPoints];
                int pntIdx = 0;
                for (int i = 0; i < numPoints; ++i) {
                    coords[i] = new Coordinate(
                        doubles.get(pntIdx++),
                        doubles.get(pntIdx++)
                    );
                }
                // Skip MRanges
                is.skip(2 * 8);

                // Skip MValues
                is.skip(8 * numPoints);

                // Built from the coordinates, one Point per coordinate in file order.
                MultiPoint mp = geomFac.createMultiPoint(coords);
                geometries.add(mp);
            }
        } catch (IOException ex) {
            return geometries;
        }
    }

    /**
     * Like the M variant, but a Z range and Z values sit between the XY pairs and the M block; all
     * Z and M data is discarded.
     */
    private List<Geometry> readMultiPointZs(InputStream is) throws IOException {
        List<Geometry> geometries = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();

        try {
            while (true) {
                // Skip record number and content length.
                is.skip(8);
                // Shape type.
                int shpType = EndianUtil.readAsLittleInt(is);

                if (shpType == ShpType.NullShape.getValue()) {
                    geometries.add(geomFac.createMultiPoint((Point[]) null));
                    continue;
                }

                // Box.
                is.skip(4 * 8);
                // NumPoints.
                int numPoints = EndianUtil.readAsLittleInt(is);
                checkCount(is, numPoints, 16);

                byte[] bytes = new byte[2 * numPoints * 8];
                is.read(bytes);
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                Coordinate[] coords = new Coordinate[numPoints];
                int pntIdx = 0;
                for (int i = 0; i < numPoints; ++i) {
                    coords[i] = new Coordinate(
                        doubles.get(pntIdx++),
                        doubles.get(pntIdx++)
                    );
                }
                // Skip ZRanges
                is.skip(2 * 8);

                // Skip ZValues
                is.skip(8 * numPoints);

                // Skip MRanges
                is.skip(2 * 8);

                // Skip MValues
                is.skip(8 * numPoints);

                // Holds 2D points only, since the Z values were skipped.
                MultiPoint mp = geomFac.createMultiPoint(coords);
                geometries.add(mp);
            }
        } catch (IOException ex) {
            return geometries;
        }
    }

    /**
     * A plain MultiPoint record ends with its XY pairs; nothing trails them.
     */
    private List<Geometry> readMultiPoints(InputStream is) throws IOException {
        List<Geometry> geometries = new ArrayList<>();

        GeometryFactory geomFac = new GeometryFactory();

        try {
            while (true) {
                // Skip record number and content length.
                is.skip(8);
                // Shape type.
                int shpType = EndianUtil.readAsLittleInt(is);

                if (shpType == ShpType.NullShape.getValue()) {
                    geometries.add(geomFac.createMultiPoint((Point[]) null));
                    continue;
                }

                // Box.
                is.skip(4 * 8);
                // NumPoints.
                int numPoints = EndianUtil.readAsLittleInt(is);
                checkCount(is, numPoints, 16);

                byte[] bytes = new byte[2 * numPoints * 8];
                is.read(bytes);
                DoubleBuffer doubles = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();
                Coordinate[] coords = new Coordinate[numPoints];
                int pntIdx = 0;
                for (int i = 0; i < numPoints; ++i) {
                    coords[i] = new Coordinate(
                        doubles.get(pntIdx++),
                        doubles.get(pntIdx++)
                    );
                }
                // With numPoints zero this is an empty MultiPoint, and the record still takes its
                // slot in the list.
                MultiPoint mp = geomFac.createMultiPoint(coords);
                geometries.add(mp);
            }
        } catch (IOException ex) {
            return geometries;
        }
    }

    /**
     * The reads must stay in this order because the stream is sequential: 4 + 20 + 4 + 4 + 4 + 8 *
     * 8 = 100 bytes, leaving the stream at the first record.
     */
    protected ShpHeader readHeader(InputStream is) throws IOException
    {
        ShpHeader header = new ShpHeader();

        // Always big endian.
        int fileCode = EndianUtil.readAsBigInt(is);
        header.setFileCode(fileCode);
        // Any other leading code means the file is not a shapefile, and read fails before any
        // geometry parsing.
        if (header.getFileCode() != 9994) {
            throw new IOException("Invalid shp file");
        }

        is.skip(20); // Skip 5 * 4 unused int32.

        // Always big endian.
        header.setFileLength(EndianUtil.readAsBigInt(is));
        // Unlike the file code and the length, the version and everything after it are
        // little-endian.
        header.setVersion(EndianUtil.readAsLittleInt(is));
        // This type alone selects the record parser in read.
        header.setShapeType(ShpType.toShpType(
            EndianUtil.readAsLittleInt(is)
        ));
        // The bounding box and the Z and M ranges are stored in the header but never used to
        // filter or check records.
        header.setXMin(EndianUtil.readAsLittleDouble(is));
        header.setYMin(EndianUtil.readAsLittleDouble(is));
        header.setXMax(EndianUtil.readAsLittleDouble(is));
        header.setYMax(EndianUtil.readAsLittleDouble(is));
        header.setZMin(EndianUtil.readAsLittleDouble(is));
        header.setZMax(EndianUtil.readAsLittleDouble(is));
        header.setMMin(EndianUtil.readAsLittleDouble(is));
        header.setMMax(EndianUtil.readAsLittleDouble(is));

        return header;
    }
}
