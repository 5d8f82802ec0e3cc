/*
 * Checks shapefile and dBASE reading and writing end to end on bytes built by hand. content
 * encodes one record of any supported shape type, the TestFiles helpers wrap records into .shp,
 * .shx and .dbf bytes, and shapefile writes them into a temporary folder. The tests read through
 * ShpReader into memory, through ShpDataTable from disk, and through DbfReader and
 * DiskModeDbfReader. They also write with ShpWriter and read the output back, and each file is
 * named after its case so the cases of one test don't overwrite each other.
 */
package com.ralladex.mvgis.sdk.dataAccess;

import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.dbf;
import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.fieldDescriptor;
import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.little;
import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.record;
import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.shp;
import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralladex.mvgis.sdk.dataAccess.dbf.DbfHeader;
import com.ralladex.mvgis.sdk.dataAccess.dbf.DbfReader;
import com.ralladex.mvgis.sdk.dataAccess.dbf.DiskModeDbfReader;
import com.ralladex.mvgis.sdk.dataAccess.shp.ShpReader;
import com.ralladex.mvgis.sdk.dataAccess.shp.ShpType;
import com.ralladex.mvgis.sdk.dataAccess.shp.ShpWriter;
import com.ralladex.mvgis.sdk.geodata.DataTable;
import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.geodata.Field;
import com.ralladex.mvgis.sdk.geodata.FieldType;
import com.ralladex.mvgis.sdk.geodata.GeoDataTable;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.ralladex.mvgis.sdk.geodata.IGeoDataTable;
import com.ralladex.mvgis.sdk.geodata.ShpDataTable;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShpReadWriteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Record rec of a file of the given type; its first point is (10 * rec, 1). */
    private static byte[] content(int type, int rec) {
        double x = 10 * rec;
        double[][] pts;
        // The last digit picks the shape: 1 is a point, 8 a multipoint, 3 a polyline, and anything
        // else, here 5, a polygon. The polygon's ring (x, 1), (x, 2), (x + 1, 2), (x, 1) runs
        // clockwise and closes on its start.
        int kind = type % 10;
        if (kind == 1) pts = new double[][]{{x, 1}};
        else if (kind == 8) pts = new double[][]{{x, 1}, {x + 1, 2}};
        else if (kind == 3) pts = new double[][]{{x, 1}, {x + 1, 2}, {x + 2, 1}};
        else pts = new double[][]{{x, 1}, {x, 2}, {x + 1, 2}, {x, 1}};
        // Z values exist only for codes 11 to 19 and M values for every code above 10, so 13
        // carries both and 23 carries only M.
        boolean z = type > 10 && type < 20, m = type > 10;
        List<Object> v = new ArrayList<>();
        v.add(type);
        // Records other than points start with the box xmin, ymin, xmax, ymax. Polylines and
        // polygons then give a part count of 1, the point count and a part start of 0, while
        // multipoints give only the point count.
        if (kind != 1) {
            v.addAll(Arrays.<Object>asList(x, 1.0, x + 2, 2.0));
            if (kind != 8) v.addAll(Arrays.<Object>asList(1, pts.length, 0));
            else v.add(pts.length);
        }
        for (double[] p : pts) v.addAll(Arrays.<Object>asList(p[0], p[1]));
        for (int section = 0; section < 2; section++) {
            // Section 0 is Z and section 1 is M, and each is skipped when the code lacks it.
            if (section == 0 ? !z : !m) continue;
            double base = section == 0 ? 100 + rec : 200 + rec;
            // Shapes other than points give a min and max range before the values for each point.
            if (kind != 1) v.addAll(Arrays.<Object>asList(base, base));
            for (int i = 0; i < pts.length; i++) v.add(base);
        }
        // Example: content(11, 1) comes out as 11, 10.0, 1.0, 101.0, 201.0, a PointZ at (10, 1)
        // with Z 101 and M 201.
        return record(v.toArray());
    }

    private File shapefile(String name, byte[] shpBytes, String... names) throws IOException {
        File shp = new File(tmp.getRoot(), name + ".shp");
        write(shp, shpBytes);
        // Without names no .dbf is written, which shpReadErrorPaths relies on. Each name becomes
        // one row whose first value is that name.
        if (names.length > 0) dbf(new File(tmp.getRoot(), name + ".dbf"), names);
        return shp;
    }

    @Test
    public void readsEveryShapeTypeWithItsAttributes() throws Exception {
        // Every supported code, grouped by shape together with its Z and M forms.
        int[] types = {1, 11, 21, 8, 18, 28, 3, 13, 23, 5, 15, 25};
        for (int t = 0; t < types.length; t++) {
            int type = types[t];
            File shp = shapefile("type" + type, shp(9994, type, content(type, 0), content(type, 1)), "r0", "r1");
            File dbfFile = new File(tmp.getRoot(), "type" + type + ".dbf");
            ShpReader reader = new ShpReader();
            // t % 4 rotates through the four read overloads, so each overload reads three of the
            // twelve files.
            GeoDataTable table = t % 4 == 0 ? reader.read(shp.getPath())
                    : t % 4 == 1 ? reader.read(shp.getPath(), StandardCharsets.UTF_8)
                    : t % 4 == 2 ? reader.read(shp.getPath(), "UTF-8")
                    : reader.read(shp, dbfFile, StandardCharsets.UTF_8);

            String msg = "type " + type;
            // The table's type must be the one ShpType maps the file's code to, for example
            // MultiPolygon for 15.
            assertEquals(msg, ShpType.toShpType(type).toGeometryType(), table.getGeometryType());
            assertEquals(msg, 2, table.getRowCount());
            for (int i = 0; i < 2; i++) {
                Feature f = table.getFeature(i);
                assertEquals(msg, i, f.getOID());
                assertEquals(msg, "r" + i, f.getValue(0));
                Geometry g = f.getGeometry();
                // JTS names such as "MultiLineString" match the GeometryType constant names.
                assertEquals(msg, table.getGeometryType().name(), g.getGeometryType());
                assertEquals(msg, new Coordinate(10 * i, 1), g.getCoordinates()[0]);
                // The point counts follow content: 1, 2, 3 and 4 for a point, multipoint, polyline
                // and polygon.
                assertEquals(msg, type % 10 == 1 ? 1 : type % 10 == 8 ? 2 : type % 10 == 3 ? 3 : 4, g.getNumPoints());
                if (type == 11) assertEquals(100.0 + i, g.getCoordinate().z, 0);
                // For PointZ and PointM the M value comes back as the geometry's user data.
                if (type == 11 || type == 21) assertEquals(200.0 + i, (Double) g.getUserData(), 0);
            }
        }
    }

    @Test
    public void shpReadErrorPaths() throws Exception {
        ShpReader reader = new ShpReader();
        // With no names no .dbf is written, so the read fails with FileNotFoundException.
        File noDbf = shapefile("nodbf", shp(9994, 1, content(1, 0)));
        try {
            reader.read(noDbf.getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }

        // 9995 is not the 9994 file code, so the reader rejects the file.
        File badCode = shapefile("badcode", shp(9995, 1, content(1, 0)), "a");
        try {
            reader.read(badCode.getPath(), "UTF-8");
            fail();
        } catch (IOException expected) {
            assertEquals("Invalid shp file", expected.getMessage());
        }

        // Codes 0 and 31 have no geometry type, because toGeometryType returns null for NullShape
        // and MultiPatch.
        for (int type : new int[]{0, 31}) {
            File shp = shapefile("unsupported" + type, shp(9994, type), "a");
            try {
                reader.read(shp.getPath());
                fail("type " + type);
            } catch (UnsupportedOperationException expected) {
            }
        }

        // A null record, such as a deleted shape, reads as an empty geometry and the records after
        // it keep their rows, in memory and on disk.
        for (int type : new int[]{1, 11, 21, 8, 18, 28, 3, 13, 23, 5, 15, 25}) {
            // record(0) holds only shape type 0 and sits between two real records.
            byte[][] contents = {content(type, 0), record(0), content(type, 1)};
            File nulls = shapefile("null" + type, shp(9994, type, contents), "a", "b", "c");
            // ShpDataTable reads records from disk through the .shx, so one is written for each
            // case.
            write(new File(tmp.getRoot(), "null" + type + ".shx"), TestFiles.shx(type, contents));
            ShpDataTable onDisk = new ShpDataTable(nulls.getPath(), StandardCharsets.UTF_8, null);
            // Only rows 0 and 2 are returned, even for this wide query, so the null record is
            // never a hit.
            assertEquals(Arrays.asList(0, 2), onDisk.getEnvelopeIntersectingFeatureIndicesWith(new Envelope(-100, 100, -100, 100)));
            for (IGeoDataTable table : new IGeoDataTable[]{reader.read(nulls.getPath()), onDisk}) {
                assertEquals("type " + type, 3, table.getRowCount());
                assertTrue("type " + type, table.getGeometry(1).isEmpty());
                assertEquals("type " + type, new Coordinate(10, 1), table.getGeometry(2).getCoordinates()[0]);
                assertEquals("c", table.getFeature(2).getValue(0));
            }
        }

        // Cutting 20 bytes leaves the second polygon record short, so the reader keeps only the
        // complete first one, row "a".
        byte[] whole = shp(9994, 5, content(5, 0), content(5, 1));
        File truncated = shapefile("truncated", Arrays.copyOf(whole, whole.length - 20), "a", "b");
        GeoDataTable table = reader.read(truncated.getPath());
        assertEquals(1, table.getRowCount());
        assertEquals("a", table.getFeature(0).getValue(0));
    }

    @Test
    public void readsDbfFieldTypesBlanksAndEndMarker() throws Exception {
        byte[][] fields = {fieldDescriptor("NAME", 'C', 6, 0), fieldDescriptor("CNT", 'N', 4, 0),
                fieldDescriptor("VAL", 'N', 6, 2), fieldDescriptor("RATE", 'F', 6, 3), fieldDescriptor("DAY", 'D', 8, 0),
                fieldDescriptor("CODE", 'N', 12, 0), fieldDescriptor("OK", 'L', 1, 0), fieldDescriptor("DONE", 'L', 1, 0)};
        // 45 bytes: one byte for the deletion flag plus the eight field widths.
        int recLength = 1 + 6 + 4 + 6 + 6 + 8 + 12 + 1 + 1;
        // Record 1 is a space flag, then "abc   ", "  12", " 12.50", " 1.250", the date, "
        // 12345678901", T and F. Record 2 is all blanks except "?" for DONE.
        String[] records = {" abc     12 12.50 1.250" + "20240131" + " 12345678901" + "TF", "                       " + "        " + "            " + " ?"};
        // The buffer has room for three records, though the header counts two and only two are
        // written.
        ByteBuffer b = little(32 + 32 * fields.length + 1 + recLength * 3 + 1);
        // Version byte 3, three zero date bytes, record count 2, header length 32 + 32 × 8 + 1 =
        // 289 and record length 45.
        b.put((byte) 3).put(new byte[3]).putInt(2).putShort((short) (32 + 32 * fields.length + 1)).putShort((short) recLength);
        b.position(32);
        for (byte[] f : fields) b.put(f);
        b.put((byte) 0x0d);
        for (String r : records) b.put(r.getBytes(StandardCharsets.US_ASCII));
        // 0x1a marks the end of the records, and the spaces after it must not be read as a third
        // record.
        b.put((byte) 0x1a);
        b.put("                        ".getBytes(StandardCharsets.US_ASCII));
        File file = tmp.newFile("fields.dbf");
        write(file, b.array());

        DataTable table = new DbfReader().read("", file, StandardCharsets.US_ASCII);
        assertEquals("fields.dbf", table.getName());
        assertEquals(2, table.getRowCount());
        FieldType[] expectedTypes = {FieldType.Text, FieldType.Integer, FieldType.Double, FieldType.Double, FieldType.Date,
                FieldType.Integer, FieldType.Boolean};
        for (int i = 0; i < expectedTypes.length; i++) assertEquals(expectedTypes[i], table.getField(i).getFieldType());
        // 12 reads as an Integer but the 11-digit 12345678901 as a Long. 'N' with decimals and 'F'
        // give a Double, 'D' gives a Date, and 'L' with T and F gives true and false.
        Object[] first = {"abc", 12, 12.5, 1.25, new SimpleDateFormat("yyyyMMdd").parse("20240131"), 12345678901L, true, false};
        DiskModeDbfReader disk = new DiskModeDbfReader(file, StandardCharsets.US_ASCII);
        disk.load();
        // The disk reader is used in the order load, readStart, reads, readEnd.
        disk.readStart();
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], table.get(0).getValue(i));
            // readRecords returns a whole row and readValue one cell, and both must agree with the
            // in-memory table.
            assertEquals(first[i], disk.readRecords(0).getValue(i));
            assertEquals(first[i], disk.readValue(0, i));
        }
        disk.readEnd();
        // Blank cells, and '?' in a logical field, read as null in every field after the text one.
        for (int i = 1; i < first.length; i++) assertNull(table.get(1).getValue(i));
        assertEquals("", table.get(1).getValue(0));

        // A stream that hands over one byte a read still gives whole header values.
        DbfHeader header = new DbfReader().readHeader(new FilterInputStream(new FileInputStream(file)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        // 289 and 45, the values written into the header bytes above.
        assertEquals(32 + 32 * fields.length + 1, header.getPositionOfFirstRecord());
        assertEquals(recLength, header.getRecordLength());
    }

    @Test
    public void writesFeatureTablesThatReadBack() throws Exception {
        Date day = new SimpleDateFormat("yyyyMMdd").parse("20240131");
        List<Field> fields = Arrays.asList(new Field("NAME", FieldType.Text, true, 10),
                new Field("CNT", FieldType.Integer, true, 0), new Field("VAL", FieldType.Double, true, 0),
                new Field("DAY", FieldType.Date, true, 8), new Field("OK", FieldType.Boolean, true, 1));
        // One WKT for each geometry type, so every shape branch of the writer runs once.
        String[] wkts = {"POINT (1 2)", "MULTIPOINT ((1 2), (3 4))", "LINESTRING (0 0, 5 5, 10 0)",
                "MULTILINESTRING ((0 0, 1 1), (2 2, 3 3))", "POLYGON ((0 0, 0 4, 4 4, 4 0, 0 0))",
                "MULTIPOLYGON (((0 0, 0 1, 1 1, 0 0)), ((5 5, 5 6, 6 6, 5 5)))"};
        for (String wkt : wkts) {
            Geometry first = new WKTReader().read(wkt);
            GeometryType type = GeometryType.valueOf(first.getGeometryType());
            GeoDataTable table = new GeoDataTable("out", fields, type);
            table.add(new Feature(0, first, new Object[]{"a", 12345678901L, 2.5, day, true}));
            Geometry second = new WKTReader().read(wkt);
            // Shifting the copy by 100 in x gives the second row its own coordinates and widens
            // the extent.
            second.apply(new com.vividsolutions.jts.geom.CoordinateFilter() {
                public void filter(Coordinate c) {
                    c.x += 100;
                }
            });
            // Row 1 leaves every field but NAME null, and these must read back as null.
            table.add(new Feature(1, second, new Object[]{"b", null, null, null, null}));
            File shp = new File(tmp.getRoot(), type.name().toLowerCase() + ".shp");
            new ShpWriter().write(table, shp.getPath(), StandardCharsets.UTF_8);

            GeoDataTable inMemory = new ShpReader().read(shp.getPath(), StandardCharsets.UTF_8);
            ShpDataTable onDisk = new ShpDataTable(shp.getPath(), StandardCharsets.UTF_8, null);
            assertEquals(table.getExtent(), onDisk.getExtent());
            for (int i = 0; i < 2; i++) {
                Coordinate[] expected = table.getGeometry(i).getCoordinates();
                assertArrayEquals(wkt, expected, inMemory.getGeometry(i).getCoordinates());
                assertArrayEquals(wkt, expected, onDisk.getGeometry(i).getCoordinates());
            }
            Object[] values = {"a", 12345678901L, 2.5, day, true};
            for (int j = 0; j < values.length; j++) {
                assertEquals(values[j], inMemory.getFeature(0).getValue(j));
                assertEquals(values[j], onDisk.getAttributes(0).getValue(j));
                if (j > 0) assertNull(onDisk.getAttributes(1).getValue(j));
            }

            // The last-update year counts from 1900.
            byte[] dbfBytes = java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), type.name().toLowerCase() + ".dbf").toPath());
            assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1900, dbfBytes[1] & 0xff);
            try (RandomAccessFile shx = new RandomAccessFile(new File(tmp.getRoot(), type.name().toLowerCase() + ".shx"), "r");
                 RandomAccessFile shpFile = new RandomAccessFile(shp, "r")) {
                // The 100-byte header plus one 8-byte entry per record gives 116 bytes for two
                // records.
                assertEquals(100 + 2 * 8, shx.length());
                for (int i = 0; i < 2; i++) {
                    shx.seek(100 + 8 * i);
                    // An entry's offset counts 16-bit words, so doubling it gives the byte
                    // position of the record header. That header's number is 1-based and its
                    // length must equal the entry's.
                    shpFile.seek(2L * shx.readInt());
                    assertEquals(i + 1, shpFile.readInt());
                    assertEquals(shx.readInt(), shpFile.readInt());
                }
            }
        }
        try {
            // Writing to a .txt path is refused with IllegalArgumentException.
            new ShpWriter().write(new GeoDataTable("x", fields, GeometryType.Point), new File(tmp.getRoot(), "x.txt"), Charset.defaultCharset());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readersTellRingsByTheirWinding() throws Exception {
        // Written counter-clockwise shell first: the writer turns the shell clockwise and the hole
        // counter-clockwise, and both readers put the hole back into its shell.
        GeoDataTable table = new GeoDataTable("parcel", Arrays.asList(new Field("NAME", FieldType.Text, true, 8)), GeometryType.Polygon);
        table.add(new Feature(0, new WKTReader().read("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))"),
                new Object[]{"a"}));
        File parcel = new File(tmp.getRoot(), "parcel.shp");
        new ShpWriter().write(table, parcel.getPath(), StandardCharsets.UTF_8);
        ShpDataTable onDisk = new ShpDataTable(parcel.getPath(), StandardCharsets.UTF_8, null);
        // The shell of 100 minus the hole of 4 gives 96, which holds only if the hole was
        // subtracted.
        assertEquals(96, onDisk.getGeometry(0).getArea(), 0);
        assertEquals(96, new ShpReader().read(parcel.getPath()).getGeometry(0).getArea(), 0);
        // (3, 3) lies in the hole, so no row contains it, while (1, 1) lies in the shell.
        assertEquals(Arrays.asList(), onDisk.getIntersectingFeatureIndicesWith(new Coordinate(3, 3)));
        assertEquals(Arrays.asList(0), onDisk.getIntersectingFeatureIndicesWith(new Coordinate(1, 1)));

        // A lone counter-clockwise ring that no shell takes stays a polygon of its own.
        byte[] ring = record(5, 0.0, 0.0, 1.0, 1.0, 1, 4, 0, 0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 0.0);
        File ccw = shapefile("ccw", shp(9994, 5, ring), "a");
        byte[] shx = shp(9994, 5, new byte[0]);
        // ByteBuffer.wrap is big-endian, as .shx entries are. The single entry at byte 100 gets
        // offset 50, which points at the first record at byte 100, and the ring's content length
        // in words.
        ByteBuffer.wrap(shx).putInt(100, 50).putInt(104, ring.length / 2);
        write(new File(tmp.getRoot(), "ccw.shx"), shx);
        // An area of 0.5 means the ring became a polygon of its own and was not dropped as an
        // orphan hole.
        assertEquals(0.5, new ShpDataTable(ccw.getPath(), StandardCharsets.UTF_8, null).getGeometry(0).getArea(), 0);
        assertEquals(0.5, new ShpReader().read(ccw.getPath()).getGeometry(0).getArea(), 0);
    }
}
