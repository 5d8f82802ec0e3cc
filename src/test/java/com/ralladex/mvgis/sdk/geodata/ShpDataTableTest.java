/*
 * Checks ShpDataTable on files written by TestFiles.shapefile into a temporary folder: spatial
 * queries on point, line and polygon files, the same queries through a hand-built .mvqt quad tree,
 * coordinate conversion, errors from broken or missing sidecars, attribute lookups by scan, built
 * index and .mvidx column index, and a Parcel round trip of a DataTable. Each test builds its own
 * files, so none depends on another. Spatial queries come in two strengths: envelope queries
 * return features whose bounding box meets the area, while exact queries need the geometry itself
 * to meet it.
 */
package com.ralladex.mvgis.sdk.geodata;

import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.fieldDescriptor;
import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.little;
import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.ralladex.mvgis.sdk.coordinateConverters.KcsCenterToWcsCenter;
import com.ralladex.mvgis.sdk.dataAccess.TestFiles;
import com.ralladex.mvgis.sdk.dataAccess.columnIndex.ColumnIndexRecord;
import com.ralladex.mvgis.sdk.dataAccess.quadTree.QuadTreeIndex;
import com.ralladex.mvgis.sdk.dataAccess.shp.DiskModeShpReader;
import com.ralladex.mvgis.sdk.util.CRSUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShpDataTableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Features 1 and 2 share the value b, so lookups by name can return more than one row.
     */
    private static final String[] NAMES = {"a", "b", "b", "d"};

    private String shapefile(String name, GeometryType type, String... wkts) throws Exception {
        return TestFiles.shapefile(tmp.getRoot(), name, type, NAMES, wkts);
    }

    /**
     * Two unit squares and a triangle whose hypotenuse runs from (10, 20) to (20, 10): its
     * bounding box is 10..20, but points with x + y above 30 lie outside it.
     */
    private static final String[] POLYGONS = {"POLYGON ((0 0, 0 1, 1 1, 1 0, 0 0))", "POLYGON ((5 5, 5 6, 6 6, 6 5, 5 5))",
            "POLYGON ((10 10, 10 20, 20 10, 10 10))"};

    @Test
    public void queriesPointLineAndPolygonFilesOnDisk() throws Exception {
        // A capital in the name: the .shx and .dbf beside it keep the name's case.
        ShpDataTable points = new ShpDataTable(shapefile("Points", GeometryType.Point, "POINT (0 0)", "POINT (10 10)", "POINT (20 20)"),
                StandardCharsets.UTF_8, null);
        // The table name is the file's base name in lower case.
        assertEquals("points", points.getName());
        assertEquals(3, points.getRowCount());
        assertEquals(new Envelope(0, 20, 0, 20), points.getExtent());
        assertEquals(new Coordinate(10, 10), points.getFeature(1).getGeometry().getCoordinate());
        assertEquals("b", points.getFeature(1).getValue(0));
        assertEquals("b", points.getAttributes(2).getValue(0));
        assertEquals(new Coordinate(20, 20), points.getFeatures(Arrays.asList(0, 2)).get(1).getGeometry().getCoordinate());
        // Only (10, 10) lies in 5..15; for points the envelope and exact answers agree.
        assertEquals(Arrays.asList(1), points.getIntersectingFeatureIndicesWith(new Envelope(5, 15, 5, 15)));
        assertEquals(Arrays.asList(1), points.getEnvelopeIntersectingFeatureIndicesWith(new Envelope(5, 15, 5, 15)));
        assertEquals(Arrays.asList(2), points.getIntersectingFeatureIndicesWith(new Coordinate(20, 20)));

        String linesPath = shapefile("lines", GeometryType.LineString, "LINESTRING (0 0, 4 4)", "LINESTRING (10 10, 20 10, 20 20)");
        ShpDataTable lines = new ShpDataTable(linesPath, StandardCharsets.UTF_8, null);
        // Written as LineString, the file reads back as MultiLineString.
        assertEquals(GeometryType.MultiLineString, lines.getGeometryType());
        assertEquals(Arrays.asList(1), lines.getEnvelopeIntersectingFeatureIndicesWith(new Envelope(11, 12, 11, 12)));
        assertEquals(Collections.emptyList(), lines.getIntersectingFeatureIndicesWith(new Envelope(11, 12, 11, 12)));
        assertEquals(Arrays.asList(0), lines.getIntersectingFeatureIndicesWith(new Coordinate(2, 2)));
        assertEquals(3, lines.getGeometry(1).getNumPoints());
        DiskModeShpReader reader = new DiskModeShpReader(linesPath, StandardCharsets.UTF_8, null);
        reader.load();
        reader.readStart();
        // Between readStart and readEnd the reader returns each part as a buffer of interleaved x,
        // y values: three points give 6 doubles, and index 4 is the third point's x, 20.
        DoubleBuffer part = reader.read(1).get(0);
        reader.readEnd();
        assertEquals(6, part.limit());
        assertEquals(20.0, part.get(4), 0);

        ShpDataTable polygons = new ShpDataTable(shapefile("polygons", GeometryType.Polygon, POLYGONS), StandardCharsets.UTF_8, null);
        // 18 + 18 = 36 exceeds 30, so the box is inside the triangle's envelope but outside the
        // triangle.
        assertEquals(Arrays.asList(2), polygons.getEnvelopeIntersectingFeatureIndicesWith(new Envelope(18, 19, 18, 19)));
        assertEquals(Collections.emptyList(), polygons.getIntersectingFeatureIndicesWith(new Envelope(18, 19, 18, 19)));
        // The box 0.5..5.5 overlaps a corner of each unit square.
        assertEquals(Arrays.asList(0, 1), polygons.getIntersectingFeatureIndicesWith(new Envelope(0.5, 5.5, 0.5, 5.5)));
        assertEquals(Arrays.asList(2), polygons.getIntersectingFeatureIndicesWith(new Coordinate(11, 11)));
        assertEquals(Collections.emptyList(), polygons.getIntersectingFeatureIndicesWith(new Coordinate(19, 19)));
    }

    @Test
    public void quadTreeSidecarServesTheSameQueries() throws Exception {
        String path = shapefile("indexed", GeometryType.Polygon, POLYGONS);
        // Root (0..20) with four leaves; the lower left holds items 0 and 1, the upper right item 2.
        double[][] extents = {{0, 20, 0, 20}, {0, 10, 10, 20}, {10, 20, 10, 20}, {0, 10, 0, 10}, {10, 20, 0, 10}};
        // Leaf numbers of the five nodes: the lower left node (3) is leaf 0 and the upper right
        // node (2) is leaf 1; -1 marks a node without a leaf.
        int[] leafNos = {-1, -1, 1, 0, -1};
        // Size: a 20-byte header, 56 bytes per node (number, leaf number, four extent doubles,
        // four child numbers) and 16 bytes per leaf. The header's 5 and 2 equal the nodes and
        // leaves written below.
        ByteBuffer b = little(20 + 56 * 5 + 2 * 16).putInt(0x1DD7).putInt(1).putInt(5).putInt(2).putInt(4);
        for (int n = 0; n < 5; n++) {
            b.putInt(n).putInt(leafNos[n]);
            for (double d : extents[n]) b.putDouble(d);
            // Only the root has children, nodes 1 to 4; every other child slot is -1.
            for (int c = 1; c <= 4; c++) b.putInt(n == 0 ? c : -1);
        }
        // Two leaves of four item slots each: leaf 0 holds items 0 and 1, leaf 1 holds item 2, and
        // -1 fills the rest.
        b.putInt(0).putInt(1).putInt(-1).putInt(-1).putInt(2).putInt(-1).putInt(-1).putInt(-1);
        // Named after the shapefile: indexed.mvqt beside indexed.shp.
        write(new File(tmp.getRoot(), "indexed.mvqt"), b.array());

        ShpDataTable table = new ShpDataTable(path, StandardCharsets.UTF_8, null);
        assertEquals(Arrays.asList(0, 1), table.getIntersectingFeatureIndicesWith(new Envelope(0.5, 5.5, 0.5, 5.5)));
        assertEquals(Arrays.asList(2), table.getEnvelopeIntersectingFeatureIndicesWith(new Envelope(18, 19, 18, 19)));
        assertEquals(Collections.emptyList(), table.getIntersectingFeatureIndicesWith(new Envelope(18, 19, 18, 19)));
        assertEquals(Arrays.asList(2), table.getIntersectingFeatureIndicesWith(new Coordinate(11, 11)));
        // (5.5, 5.5) lies in the lower left leaf, whose items are 0 and 1; only square 1 contains
        // it.
        assertEquals(Arrays.asList(1), table.getIntersectingFeatureIndicesWith(new Coordinate(5.5, 5.5)));

        // A point in the upper left leaf, which holds no items, finds no leaf.
        QuadTreeIndex quadTree = new QuadTreeIndex();
        quadTree.init(new File(tmp.getRoot(), "indexed.mvqt"));
        quadTree.readStart();
        // The query runs between readStart and readEnd, the same bracket the shp reader uses
        // above.
        assertEquals(0, quadTree.getLeafNodesHasItemsContainsPoint(new Coordinate(5, 15)).size());
        quadTree.readEnd();
    }

    @Test
    public void coordinateConverterMovesExtentAndGeometries() throws Exception {
        String path = shapefile("bessel", GeometryType.Point, "POINT (200000 500000)", "POINT (201000 501000)");
        ShpDataTable table = new ShpDataTable(path, StandardCharsets.UTF_8, new KcsCenterToWcsCenter());
        Coordinate second = CRSUtil.kcsCenterToWcsCenter(201000, 501000);
        // The test expects the extent from the converted upper-left (200000, 501000) and
        // lower-right (201000, 500000) corners of the source extent, not from the converted
        // points.
        assertEquals(new Envelope(CRSUtil.kcsCenterToWcsCenter(200000, 501000), CRSUtil.kcsCenterToWcsCenter(201000, 500000)),
                table.getExtent());
        assertEquals(second, table.getGeometry(1).getCoordinate());
        // Queries take converted coordinates: a zero-size envelope at the converted second point
        // finds feature 1.
        assertEquals(Arrays.asList(1), table.getIntersectingFeatureIndicesWith(new Envelope(second)));
    }

    @Test
    public void diskModeErrorPaths() throws Exception {
        String path = shapefile("broken", GeometryType.Point, "POINT (1 1)", "POINT (2 2)");
        File shx = new File(tmp.getRoot(), "broken.shx");
        try (RandomAccessFile raf = new RandomAccessFile(shx, "rw")) {
            // Byte 108 is the second .shx entry's offset, after the 100-byte header and the first
            // 8-byte entry; writeInt is big-endian like the file. 1000 words is byte 2000, far
            // past the 156 bytes of a two-point .shp.
            raf.seek(108);
            raf.writeInt(1000);
        }
        ShpDataTable table = new ShpDataTable(path, StandardCharsets.UTF_8, null);
        // The first entry is untouched, so record 0 still reads; the bad entry fails only when its
        // record is asked for.
        assertEquals(new Coordinate(1, 1), table.getGeometry(0).getCoordinate());
        try {
            table.getGeometry(1);
            fail();
        } catch (IOException expected) {
            assertEquals("Invalid shx record", expected.getMessage());
        }

        // The .dbf goes first and is reported; then the .shx is deleted too, and with both missing
        // the .shx is the one reported, so it is checked first.
        for (String ext : new String[]{".dbf", ".shx"}) {
            new File(tmp.getRoot(), "broken" + ext).delete();
            try {
                new ShpDataTable(path, StandardCharsets.UTF_8, null);
                fail();
            } catch (FileNotFoundException expected) {
                assertEquals("*" + ext + " file not found", expected.getMessage());
            }
        }
    }

    /**
     * Only match is given; the index lookups below find rows with it.
     */
    private static Query<String> equalTo(final String value) {
        return new Query<String>() {
            public boolean match(String item) {
                return value.equals(item);
            }
        };
    }

    @Test
    public void findsRowsByScanAndBuiltIndex() throws Exception {
        ShpDataTable table = new ShpDataTable(TestFiles.shapefile(tmp.getRoot(), "cities", GeometryType.Point,
                new String[]{"Seoul", "seoul", "Busan", "Seoul"}, "POINT (0 0)", "POINT (1 1)", "POINT (2 2)", "POINT (3 3)"),
                StandardCharsets.UTF_8, null);
        // The scan and the index both match the value exactly, case included.
        for (int pass = 0; pass < 2; pass++) {
            // Field names match in any case, NAME and name alike. The second pass runs after
            // buildIndexOfStringField and must give the same answers as the scan.
            assertEquals(Arrays.asList(0, 3), table.findRow("NAME", "Seoul"));
            assertEquals(Arrays.asList(2), table.findRow("name", "Busan"));
            assertEquals(Collections.emptyList(), table.findRow("name", "z"));
            table.buildIndexOfStringField("name");
        }
        // Only row 1 holds the lower-case seoul.
        assertEquals(Arrays.asList(1), table.findByIndex("name", equalTo("seoul")));
        int name = table.getFieldIndex("name");
        // First and last return the row numbers of the earliest and latest match, 0 and 3 for
        // Seoul, and -1 when nothing matches.
        assertEquals(0, table.findFirstIndexByIndex(name, equalTo("Seoul")));
        assertEquals(3, table.findLastIndexByIndex(name, equalTo("Seoul")));
        assertEquals(-1, table.findFirstIndexByIndex(name, equalTo("z")));
        assertEquals(-1, table.findLastIndexByIndex(name, equalTo("z")));
    }

    /**
     * compare orders the key against the record's first value, negative when the key sorts before
     * it, which suits records sorted by that value.
     */
    private static Query<ColumnIndexRecord> key(final String value) {
        return new Query<ColumnIndexRecord>() {
            public boolean match(ColumnIndexRecord item) {
                return value.equals(item.getValues().get(0));
            }

            public int compare(ColumnIndexRecord item) {
                return value.compareTo((String) item.getValues().get(0));
            }
        };
    }

    @Test
    public void findsRowsThroughColumnIndex() throws Exception {
        String path = shapefile("coded", GeometryType.Point, "POINT (0 0)", "POINT (1 1)", "POINT (2 2)", "POINT (3 3)");
        ShpDataTable plain = new ShpDataTable(path, StandardCharsets.UTF_8, null);
        // With no .mvidx beside the shapefile, column index lookups throw FileNotFoundException.
        try {
            plain.findFirstIndexByColIndex(key("b"));
            fail();
        } catch (FileNotFoundException expected) {
        }

        // Sorted records "a" -> 3, "b" -> 0, "b" -> 2, "c" -> 1 in a C(200) column: 200 bytes of value, then the
        // record number.
        String[] values = {"a", "b", "b", "c"};
        int[] recordNos = {3, 0, 2, 1};
        File mvidx = new File(tmp.getRoot(), "coded.mvidx");
        // A header of four little-endian ints, the third being the record count and the fourth the
        // 200-byte value width, then one 32-byte descriptor and four 204-byte records.
        ByteBuffer b = little(16 + 32 + 204 * 4).putInt(1).putInt(1).putInt(4).putInt(200).put(fieldDescriptor("CODE", 'C', 200, 0));
        // Each value is zero-padded ASCII to 200 bytes, followed by its row number.
        for (int i = 0; i < 4; i++) b.put(Arrays.copyOf(values[i].getBytes(StandardCharsets.US_ASCII), 200)).putInt(recordNos[i]);
        write(mvidx, b.array());
        ShpDataTable table = new ShpDataTable(path, StandardCharsets.UTF_8, null);
        // These return positions in the sorted index, not row numbers: b spans positions 1 and 2.
        int first = table.findFirstIndexByColIndex(key("b"));
        int last = table.findLastIndexByColIndex(key("b"));
        // getIndicesFromColIndex maps positions 1..2 to their row numbers 0 and 2.
        assertEquals(Arrays.asList(0, 2), table.getIndicesFromColIndex(first, last));
        assertEquals(Arrays.asList(3), table.getIndicesFromColIndex(table.findFirstIndexByColIndex(key("a")), table.findLastIndexByColIndex(key("a"))));
        // c sits at position 3 though its row is 1, which shows the result is a position.
        assertEquals(3, table.findLastIndexByColIndex(key("c")));
        // bb sorts between b and c, 0 before a and z after c; none is present, so each gives -1.
        assertEquals(-1, table.findFirstIndexByColIndex(key("bb")));
        assertEquals(-1, table.findLastIndexByColIndex(key("0")));
        assertEquals(-1, table.findFirstIndexByColIndex(key("z")));

        // With no records, nothing matches, not even an empty key.
        b.putInt(8, 0);
        write(mvidx, Arrays.copyOf(b.array(), 48));
        assertEquals(-1, new ShpDataTable(path, StandardCharsets.UTF_8, null).findFirstIndexByColIndex(key("")));

        // A numeric column with no decimals holds values past the int range.
        ByteBuffer wide = little(16 + 32 + 16).putInt(1).putInt(1).putInt(1).putInt(12).put(fieldDescriptor("PNU", 'N', 12, 0));
        // The 12-byte value is right-aligned with a leading space, then row number 2; its match is
        // at position 0.
        write(mvidx, wide.put(" 12345678901".getBytes(StandardCharsets.US_ASCII)).putInt(2).array());
        assertEquals(0, new ShpDataTable(path, StandardCharsets.UTF_8, null).findFirstIndexByColIndex(new Query<ColumnIndexRecord>() {
            public boolean match(ColumnIndexRecord item) {
                return Long.valueOf(12345678901L).equals(item.getValues().get(0));
            }

            public int compare(ColumnIndexRecord item) {
                return Long.compare(12345678901L, ((Number) item.getValues().get(0)).longValue());
            }
        }));

        // A count of 5 with only four records in the file is rejected when the table is opened,
        // not at lookup time.
        b.putInt(8, 5);
        write(mvidx, b.array());
        try {
            new ShpDataTable(path, StandardCharsets.UTF_8, null);
            fail();
        } catch (IOException expected) {
            assertEquals(true, expected.getMessage().startsWith("Invalid column index header"));
        }
    }

    @Test
    public void booleanAndWideValuesSurviveAParcel() {
        DataTable table = new DataTable("flags", Arrays.asList(new Field("OK", FieldType.Boolean, true, 1),
                new Field("PNU", FieldType.Integer, true, 0)));
        table.add(new DataRow(0, new Object[]{true, 12345678901L}));
        Parcel parcel = Parcel.obtain();
        table.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        DataRow row = DataTable.CREATOR.createFromParcel(parcel).get(0);
        // The values come back as a Boolean and a Long, without being narrowed or changed to other
        // types.
        assertEquals(Boolean.TRUE, row.getValue(0));
        assertEquals(12345678901L, row.getValue(1));
    }
}
