package com.ralladex.mvgis.sdk.dataAccess;

import com.ralladex.mvgis.sdk.dataAccess.dbf.DbfWriter;
import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.ralladex.mvgis.sdk.geodata.DataTable;
import com.ralladex.mvgis.sdk.geodata.Field;
import com.ralladex.mvgis.sdk.geodata.FieldType;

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

    public static ByteBuffer little(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** A .shp: 100-byte header with the given file code and type, then the record contents. */
    public static byte[] shp(int fileCode, int type, byte[]... contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 100;
        for (byte[] c : contents) length += 8 + c.length;
        ByteBuffer header = ByteBuffer.allocate(100);
        header.putInt(fileCode).position(24);
        header.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
        out.write(header.array(), 0, 100);
        for (int i = 0; i < contents.length; i++) {
            out.write(ByteBuffer.allocate(8).putInt(i + 1).putInt(contents[i].length / 2).array(), 0, 8);
            out.write(contents[i], 0, contents[i].length);
        }
        return out.toByteArray();
    }

    /** Record content: Integers as 4-byte and Doubles as 8-byte little-endian values, in order. */
    public static byte[] record(Object... values) {
        ByteBuffer b = little(8 * values.length);
        for (Object v : values) {
            if (v instanceof Integer) b.putInt((Integer) v);
            else b.putDouble((Double) v);
        }
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    /** A DBF with one text field NAME holding the values, written by the SDK's DbfWriter. */
    public static void dbf(File file, String... names) throws IOException {
        DataTable table = new DataTable("t", Collections.singletonList(new Field("NAME", FieldType.Text, true, 8)));
        for (int i = 0; i < names.length; i++) table.add(new DataRow(i, new Object[]{names[i]}));
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DbfWriter().write(table, out, StandardCharsets.UTF_8);
        }
    }

    /** A 32-byte DBF/mvidx field descriptor. */
    public static byte[] fieldDescriptor(String name, char type, int length, int decimals) {
        ByteBuffer b = little(32).put(name11(name)).put((byte) type).putInt(0);
        return b.put((byte) length).put((byte) decimals).array();
    }

    private static byte[] name11(String name) {
        return java.util.Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 11);
    }
}
