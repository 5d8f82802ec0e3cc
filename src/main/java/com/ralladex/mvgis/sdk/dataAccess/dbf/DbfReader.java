/*
 * Loads a whole DBF table into memory. It first parses the 32-byte header, then the 32-byte field
 * descriptors up to the 0x0d terminator, and turns each descriptor into a Field. It then reopens
 * the file, skips to the first record and decodes each fixed-length record into a DataRow, with
 * ids counting from 0. Byte 0 of each record holds the deletion flag, and field values are found
 * by summing field lengths from offset 1. Character fields use the caller's charset, while
 * numeric, date and logical fields are decoded as ASCII. DiskModeDbfReader reuses readHeader and
 * readFields.
 */
package com.ralladex.mvgis.sdk.dataAccess.dbf;

import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.ralladex.mvgis.sdk.geodata.DataTable;
import com.ralladex.mvgis.sdk.geodata.Field;
import com.ralladex.mvgis.sdk.util.EndianUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DbfReader {


    //region Fields
    protected static final byte HEADER_TERMINATOR = 0x0d;
    //endregion


    //region Methods
    public DataTable read(String name, File dbfFile, Charset charset) throws IOException {
        // A null charset falls back to the platform default; readField rejects null, so this
        // default must stay ahead of readFields.
        if (charset == null) {
            charset = Charset.defaultCharset();
        }

        // A blank name falls back to the file name, extension included.
        if (name == null || name.trim().equals("")) {
            name = dbfFile.getName();
        }

        // This stream is used only for the header and descriptors and is closed in finally;
        // readRecords opens its own stream and seeks by positionOfFirstRecord, not by where this
        // one stopped.
        InputStream is = new FileInputStream(dbfFile);

        DbfHeader header;
        List<DbfField2> dbfFields;
        try {
            header = readHeader(is);

            dbfFields = readFields(is, charset);
        } finally {
            is.close();
        }

        List<Field> flds = new ArrayList<Field>();
        for (DbfField2 dbfFld : dbfFields) {
            flds.add(dbfFld.toField());
        }

        List<DataRow> rows = readRecords(header, dbfFields, dbfFile, charset);

        // The table records the absolute path as its source, and rows are added in file order so
        // their ids match their positions.
        DataTable dt = new DataTable(name, dbfFile.getAbsolutePath(), flds);
        for (DataRow row : rows) {
            dt.add(row);
        }

        return dt;
    }

    public DbfHeader readHeader(InputStream is) throws IOException {
        /*
            Byte offset Description of part (C-like Code bits)
            0   : File type flag;
            1-3 : Date of last update;
            4-7 : Number of records in file;
            8-9 : Position of first data record;
                  = lenHeader + 1
            10-11   : Length of one data record, incl. delete flag;
            12-27   : Reserved (0x00);
            28  : Table flags;
            29  : Code page mark;
            30-31   : Reserved, contains 0x00;
         */

        DbfHeader header = new DbfHeader();
        // Bytes are compared as signed values, so a flag byte of 0x8B read and cast equals the
        // (byte) 0x8B constant; an unknown byte, or end of stream (-1 cast to 0xFF), gives null.
        header.setDbfType(DbfType.toDbfType((byte) is.read()));

        // Year, month and day are stored raw; DbfWriter writes the year as years since 1900 and a
        // 1-based month.
        header.setLastUpdateYear((byte) is.read());
        header.setLastUpdateMonth((byte) is.read());
        header.setLastUpdateDay((byte) is.read());

        // The header reads consume 32 bytes (1+3+4+2+2+16+1+1+2), which leaves the stream at the
        // first field descriptor that readFields expects.
        header.setRecordCount(EndianUtil.readAsLittleInt(is));
        header.setPositionOfFirstRecord(EndianUtil.readAsLittleShort(is));
        header.setRecordLength(EndianUtil.readAsLittleShort(is));

        is.skip(16);
        // The lookup matches only single values, so 0x00 or a combined byte such as 0x03 gives a
        // null flag.
        header.setTableFlag(DbfTableFlag.toDbfTableFlag((byte) is.read()));
        header.setCodePageMark((byte) is.read());
        is.skip(2);

        return header;
    }

    public List<DbfField2> readFields(InputStream is, Charset charset) throws IOException {
        // The list order is the order of values inside each record, which readRecords relies on.
        List<DbfField2> flds = new ArrayList<DbfField2>();
        DbfField2 fld = null;
        while ((fld = readField(is, charset)) != null) {
            flds.add(fld);
        }

        return flds;
    }

    public DbfField2 readField(InputStream is, Charset charset) throws IOException {
        if (charset == null) {
            throw new IllegalArgumentException();
        }

        // This byte is either the 0x0d terminator, which is consumed and ends the descriptor list,
        // or the first byte of the field name.
        byte b = (byte) is.read();
        if (b != HEADER_TERMINATOR) {
            DbfField2 fld = new DbfField2();
            byte[] buf = new byte[11];
            buf[0] = b;
            is.read(buf, 1, 10);

            // The 11-byte name slot is zero-padded; NULs are dropped and the name lowercased, so
            // "ID" followed by nine NULs becomes "id".
            String fldName = new String(buf, charset).replace("\0", "").toLowerCase();
            fld.setFieldName(fldName);

            fld.setFieldType(DbfField2Type.toDbfField2Type((byte) is.read()));
            // Each descriptor takes 32 bytes: 11 name, 1 type, 4 displacement, 1 length, 1
            // decimals, 1 flag, 4 next auto-increment value, 1 step and 8 skipped.
            fld.setDisplacementOfField(EndianUtil.readAsLittleInt(is));
            // read() returns 0..255, so a length byte of 0xFE becomes 254 rather than -2.
            fld.setFieldLengthInByte((short) is.read());
            fld.setNumberOfDecimalPlacesInByte((short) is.read());
            fld.setFieldFlag(DbfField2Flag.toDbfField2Flag((byte) is.read()));
            fld.setNextAutoIncrementValue(EndianUtil.readAsLittleInt(is));
            fld.setAutoIncrementStepValueInByte((short) is.read());
            is.skip(8);

            return fld;
        }

        return null;
    }

    public List<DataRow> readRecords(DbfHeader header, List<DbfField2> flds, File dbfFile, Charset charset) throws IOException {
        List<DataRow> records = new ArrayList<DataRow>();
        Charset ascii = Charset.forName("US-ASCII");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        InputStream is = new FileInputStream(dbfFile);

        // Jumps straight to the header's first-record position, e.g. 97 for two field descriptors
        // (32 + 2*32 + 1).
        is.skip(header.getPositionOfFirstRecord());
        // The buffer covers one whole record, including the leading flag byte, and is reused for
        // every record.
        byte[] recBuf = new byte[header.getRecordLength()];

        int oid = 0;
        try {
            while (true) {
                Object[] row = new Object[flds.size()];

                // 0x1a marks the end of the file
                if (is.read(recBuf) < 0 || recBuf[0] == 0x1a) {
                    break;
                }

                // Offsets come from summing lengths in descriptor order, not from the descriptor
                // displacement.
                int pos = 1;
                for (int i = 0; i < flds.size(); i++) {
                    DbfField2 fld = flds.get(i);
                    switch (fld.getFieldType()) {
                        case C:
                            // NULs become spaces before trimming, so "abc" zero-padded by
                            // DbfWriter into a 10-byte field reads back as "abc".
                            String str = new String(recBuf, pos, fld.fieldLengthInByte, charset).replace("\0", " ").trim();
                            row[i] = str;
                            break;
                        case N:
                        case F:
                            str = new String(recBuf, pos, fld.fieldLengthInByte, ascii).replace("\0", " ").trim();

                            // Blank or zero-filled numbers become null; zero decimals give Integer
                            // (Long past the int range), otherwise Double, e.g. "12.50" with 2
                            // decimals gives 12.5.
                            if (str == null || "".equals(str.trim())) {
                                row[i] = null;
                            } else if (fld.getNumberOfDecimalPlacesInByte() == 0) {
                                row[i] = DbfField2.parseWholeNumber(str);
                            } else {
                                row[i] = Double.parseDouble(str);
                            }
                            break;

                        case D:
                            str = new String(recBuf, pos, fld.fieldLengthInByte, ascii).replace("\0", " ").trim();
                            if (str == null || "".equals(str.trim())) {
                                row[i] = null;
                            } else {
                                try {
                                    // Eight-digit yyyyMMdd text becomes a Date; text that throws
                                    // ParseException gives null instead of stopping the read.
                                    row[i] = dateFormat.parse(str);
                                } catch (ParseException e) {
                                    row[i] = null;
                                }
                            }

                            break;

                        case L:
                            str = new String(recBuf, pos, fld.fieldLengthInByte, ascii).replace("\0", " ").trim();
                            row[i] = DbfField2.parseLogical(str);
                            break;

                        default:
                            // Any type other than C, N, F, D or L stops the whole read.
                            throw new UnsupportedOperationException();
                    }

                    pos += fld.getFieldLengthInByte();
                }

                // Ids count from 0 in file order, the same index DiskModeDbfReader uses to seek a
                // record.
                records.add(new DataRow(oid, row));
                oid++;
            }
        } finally {
            is.close();
        }

        return records;
    }
    //endregion
}
