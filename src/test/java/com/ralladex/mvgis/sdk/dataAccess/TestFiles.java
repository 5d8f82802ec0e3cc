/*
 * Produces the binary and folder fixtures the SDK tests read: shp and shx build raw shapefile
 * bytes in memory from contents made by record, while dbf and shapefile write real files through
 * the SDK's own DbfWriter and ShpWriter. tileFolder lays out a two-level pyramid of one-colour PNG
 * tiles with its tilelayer.xml, and tileLayer loads such a folder as a layer. fieldDescriptor
 * builds the descriptor block of column index files. All methods are static and share no state
 * except TILE_SIZE and TILE_COLOURS, which tests use to check the pixels drawn from tileFolder's
 * output.
 */
package com.ralladex.mvgis.sdk.dataAccess;

import android.graphics.Bitmap;

import com.ralladex.mvgis.sdk.dataAccess.dbf.DbfWriter;
import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.ralladex.mvgis.sdk.dataAccess.shp.ShpWriter;
import com.ralladex.mvgis.sdk.geodata.DataTable;
import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.geodata.Field;
import com.ralladex.mvgis.sdk.geodata.FieldType;
import com.ralladex.mvgis.sdk.geodata.GeoDataTable;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.ralladex.mvgis.sdk.layer.Layer;
import com.ralladex.mvgis.sdk.layer.tileLayer.TileLayer;
import com.ralladex.mvgis.sdk.mapDocument.LayerDef;
import com.ralladex.mvgis.sdk.mapDocument.LayerType;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Builds shapefile, DBF and sidecar bytes in the layouts the SDK reads. */
public final class TestFiles {
    private TestFiles() {
    }

    /**
     * Every binary helper starts from this so that multi-byte values come out least significant
     * byte first; ByteBuffer's own default order is big-endian.
     */
    public static ByteBuffer little(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Overwrites any existing file, and the stream is closed even when the write throws.
     */
    public static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** A .shp: 100-byte header with the given file code and type, then the record contents. */
    public static byte[] shp(int fileCode, int type, byte[]... contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file length counts the 100-byte header plus an 8-byte record header per content; one
        // 20-byte content gives 128 bytes, stored below as 64 16-bit words.
        int length = 100;
        for (byte[] c : contents) length += 8 + c.length;
        ByteBuffer header = ByteBuffer.allocate(100);
        // The buffer starts big-endian, so the file code at byte 0 and the length at byte 24 are
        // big-endian; the order switches before the version and shape type at bytes 28 and 32,
        // which are little-endian.
        header.putInt(fileCode).position(24);
        header.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
        out.write(header.array(), 0, 100);
        for (int i = 0; i < contents.length; i++) {
            // Record headers are big-endian: a record number counted from 1, then the content
            // length in 16-bit words, so each content should have an even number of bytes.
            out.write(ByteBuffer.allocate(8).putInt(i + 1).putInt(contents[i].length / 2).array(), 0, 8);
            out.write(contents[i], 0, contents[i].length);
        }
        return out.toByteArray();
    }

    /** The .shx of shp(fileCode, type, contents): the same header, then each record's offset and length. */
    public static byte[] shx(int type, byte[]... contents) {
        // Reuses shp for the header by passing one filler content of 8 * n - 8 bytes; with its
        // 8-byte record header the result is exactly 100 + 8 * n bytes, one 8-byte entry per
        // content, and the header length matches. At least one content is needed, or the filler
        // size is negative.
        ByteBuffer b = ByteBuffer.wrap(shp(9994, type, new byte[8 * contents.length - 8]));
        // The entries overwrite the filler's record header and zero bytes, big-endian like the
        // buffer that wrap returns.
        b.position(100);
        // Offsets are in 16-bit words, and the first record starts right after the 100-byte
        // header, at word 50.
        int offset = 50;
        for (byte[] c : contents) {
            b.putInt(offset).putInt(c.length / 2);
            // Each next record starts 4 words (its 8-byte header) plus its content later: contents
            // of 20 and 28 bytes give offsets 50 and 64.
            offset += 4 + c.length / 2;
        }
        return b.array();
    }

    /** Record content: Integers as 4-byte and Doubles as 8-byte little-endian values, in order. */
    public static byte[] record(Object... values) {
        // Eight bytes per value is the most that can be needed; any value that is not an Integer
        // is cast to Double.
        ByteBuffer b = little(8 * values.length);
        for (Object v : values) {
            if (v instanceof Integer) b.putInt((Integer) v);
            else b.putDouble((Double) v);
        }
        // Trims to what was written: record(1, 2.0, 3.0) is 4 + 8 + 8 = 20 bytes.
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    /** A DBF with one text field NAME holding the values, written by the SDK's DbfWriter. */
    public static void dbf(File file, String... names) throws IOException {
        // Field width 8; row ids count from 0 in the order of the values.
        DataTable table = new DataTable("t", Collections.singletonList(new Field("NAME", FieldType.Text, true, 8)));
        for (int i = 0; i < names.length; i++) table.add(new DataRow(i, new Object[]{names[i]}));
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DbfWriter().write(table, out, StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes dir/name.shp, .shx and .dbf through the SDK's ShpWriter, one feature per WKT, with a
     * text field NAME holding names[i] and an integer field CODE holding i. Returns the .shp path.
     */
    public static String shapefile(File dir, String name, GeometryType type, String[] names, String... wkts) throws Exception {
        GeoDataTable table = new GeoDataTable(name, java.util.Arrays.asList(new Field("NAME", FieldType.Text, true, 8),
                new Field("CODE", FieldType.Integer, true, 0)), type);
        // names must have at least as many entries as wkts; feature i gets id i and the values
        // names[i] and i.
        for (int i = 0; i < wkts.length; i++) {
            table.add(new Feature(i, new WKTReader().read(wkts[i]), new Object[]{names[i], i}));
        }
        File shp = new File(dir, name + ".shp");
        new ShpWriter().write(table, shp.getPath(), StandardCharsets.UTF_8);
        return shp.getPath();
    }

    /**
     * Tile edge in pixels: at level resolutions 2 and 1 a tile covers 128 and 64 map units, so
     * both levels span 0..128 from the origin.
     */
    public static final int TILE_SIZE = 64;
    /** Level 0 (one tile), then level 1: rows of columns. */
    public static final int[][][] TILE_COLOURS = {{{0xFF808080}},
            {{0xFFFF0000, 0xFF00FF00}, {0xFF0000FF, 0xFFFFFF00}}};

    /**
     * A tile folder with origin (0, 128): tilelayer.xml with level 0 at resolution 2 (1 x 1 tile)
     * and level 1 at resolution 1 (2 x 2 tiles), and one row bundle per level and row, each tile
     * a PNG of one colour of TILE_COLOURS.
     */
    public static File tileFolder(File dir) throws IOException {
        StringBuilder xml = new StringBuilder("<TileLayer><Name>tiles</Name><TileOriginMinX>0</TileOriginMinX>"
                + "<TileOriginMaxY>128</TileOriginMaxY><TileImageSize>" + TILE_SIZE + "</TileImageSize>"
                + "<TileImageDPI>96</TileImageDPI><LODDef>");
        // Level 0 gets resolution 2 and level 1 resolution 1; rows and columns are both n, the
        // number of colour rows, so each level is square.
        for (int level = 0; level < 2; level++) {
            int n = TILE_COLOURS[level].length;
            xml.append("<LODInfo><Level>").append(level).append("</Level><Resolution>").append(2 - level)
                    .append("</Resolution><RowCount>").append(n).append("</RowCount><ColCount>").append(n)
                    .append("</ColCount></LODInfo>");
            // Level folders are L00 and L01; mkdirs also creates dir itself if it does not exist
            // yet.
            File levelDir = new File(dir, String.format("L%02d", level));
            levelDir.mkdirs();
            for (int row = 0; row < n; row++) {
                ByteArrayOutputStream images = new ByteArrayOutputStream();
                // Bundle header: an 8-byte zero field, then one little-endian offset per column,
                // so a two-tile row has a 16-byte header.
                ByteBuffer offsets = little(8 + 4 * n).putLong(0);
                for (int col = 0; col < n; col++) {
                    // Offsets count from the start of the image block that follows the header, not
                    // from the start of the file: the first tile is always at 0 and the second at
                    // the first PNG's size.
                    offsets.putInt(images.size());
                    Bitmap tile = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888);
                    tile.eraseColor(TILE_COLOURS[level][row][col]);
                    // PNG is lossless, so drawn pixels can be compared exactly with TILE_COLOURS.
                    tile.compress(Bitmap.CompressFormat.PNG, 100, images);
                }
                ByteArrayOutputStream bundle = new ByteArrayOutputStream();
                bundle.write(offsets.array());
                bundle.write(images.toByteArray());
                write(new File(levelDir, String.format("R%05d.mvtb", row)), bundle.toByteArray());
            }
        }
        // The XML is closed and written only after both levels, since each level appends its
        // LODInfo inside the loop.
        write(new File(dir, "tilelayer.xml"), xml.append("</LODDef></TileLayer>").toString().getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** A visible TileLayer loaded from a new tile folder dir, named after the folder. */
    public static TileLayer tileLayer(File dir) throws IOException {
        // The data source is the folder's full path, so Layer.load needs no base folder here.
        LayerDef def = new LayerDef(LayerType.TileLayer);
        def.setName(dir.getName());
        def.setDataSource(tileFolder(dir).getPath());
        def.setVisible(true);
        return (TileLayer) Layer.load(def);
    }

    /** A 32-byte DBF/mvidx field descriptor. */
    public static byte[] fieldDescriptor(String name, char type, int length, int decimals) {
        // Layout: name in bytes 0..10, type at 11, four zero bytes at 12..15, length at 16,
        // decimals at 17, zeros up to 32. The length is cast to a byte, so 200 is stored as the
        // unsigned byte 200.
        ByteBuffer b = little(32).put(name11(name)).put((byte) type).putInt(0);
        return b.put((byte) length).put((byte) decimals).array();
    }

    private static byte[] name11(String name) {
        // copyOf pads with zero bytes and cuts names longer than 11 characters.
        return java.util.Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 11);
    }
}
