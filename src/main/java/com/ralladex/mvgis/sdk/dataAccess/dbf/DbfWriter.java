/*
 * Serializes an IDataTable as a DBF stream in the layout DbfReader parses. Each Field becomes a
 * DbfField2 descriptor, and the header is derived from those descriptors and the row count. The
 * writer then emits the header, the descriptors, the 0x0d terminator and the records. Every record
 * starts with a space flag byte; character and numeric values are truncated or zero-padded to
 * their field length. Numbers are formatted by the table's Field type and dates with the shared
 * yyyyMMdd formatter. Output goes through a BufferedOutputStream that is closed at the end.
 */
package com.ralladex.mvgis.sdk.dataAccess.dbf;

import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.ralladex.mvgis.sdk.geodata.Field;
import com.ralladex.mvgis.sdk.geodata.FieldType;
import com.ralladex.mvgis.sdk.geodata.IDataTable;
import com.ralladex.mvgis.sdk.util.EndianUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class DbfWriter {
    /**
     * One formatter is shared by every row of every write; SimpleDateFormat keeps mutable state,
     * so a writer instance should serve one thread at a time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    public void write(IDataTable dataTable, OutputStream outputStream, Charset charset) throws IOException {
        BufferedOutputStream dbfBufferOut = new BufferedOutputStream(outputStream);
        List<DbfField2> dbfField2List = new ArrayList<>();

        // Sums the byte lengths of all fields; the record length adds one flag byte, e.g. lengths
        // 10 and 8 give 19.
        int recSizeInBytes = 0;
        for (int i = 0; i < dataTable.getFieldCount(); i++) {
            Field field = dataTable.getField(i);
            DbfField2 dbfField2 = DbfField2.fromField(field);

            dbfField2List.add(dbfField2);
            recSizeInBytes += (dbfField2.fieldLengthInByte);
        }

        final DbfHeader header = new DbfHeader();

        header.setDbfType(DbfType.dBase3P);

        Calendar calendar = Calendar.getInstance();

        // Years since 1900 and the zero-based Calendar.MONTH plus one are stored as the raw bytes
        // that readHeader reads back.
        header.setLastUpdateYear((byte) (calendar.get(Calendar.YEAR) - 1900));
        header.setLastUpdateMonth((byte) (calendar.get(Calendar.MONTH) + 1));
        header.setLastUpdateDay((byte) calendar.get(Calendar.DAY_OF_MONTH));

        // The extra byte holds the flag written first in each record. The first record follows the
        // header, the descriptors and the terminator, e.g. two fields give 32 + 2*32 + 1 = 97 when
        // DBF_FIELD_BYTES is 32.
        header.setRecordLength((short) (recSizeInBytes + 1));
        // 32-byte header, 32 bytes per field descriptor, 1 byte header terminator
        header.setPositionOfFirstRecord(
                (short) (32 + (DbfField2.DBF_FIELD_BYTES * dbfField2List.size()) + 1 /*Header Terminator*/));
        // writeRows calls getRowCount again, so the header count matches the written rows only if
        // the table does not change during write.
        header.setRecordCount(dataTable.getRowCount());

        header.setTableFlag(null);

        // The loop stops at the first alias containing "949", or "euc-kr" in any case, and sets
        // code page mark 0x4e.
        Set<String> charsetAliases = charset.aliases();
        for (String alias : charsetAliases) {
            if (alias.contains("949") || alias.toLowerCase().contains("euc-kr")) {
                header.setCodePageMark((byte)0x4e);
                break;
            }
        }
        // Any other charset gets mark 0x00, which replaces whatever value the new header held.
        if (header.getCodePageMark() != (byte)0x4e) {
            header.setCodePageMark((byte)0x00);
        }

        // Header and descriptors must come first, because DbfReader finds the first record from
        // the position written in the header.
        write(header, dbfBufferOut, dbfField2List, charset);
        writeRows(dataTable, dbfBufferOut, dbfField2List, charset);

        // Closing the BufferedOutputStream also closes the stream passed in, so callers cannot
        // write to it afterwards.
        dbfBufferOut.flush();
        dbfBufferOut.close();
    }

    private void write(DbfHeader header, BufferedOutputStream outputStream, List<DbfField2> field2s, Charset charset) throws IOException {
        // Header bytes are written in the order readHeader consumes them; a null table flag is
        // written as 0x00.
        outputStream.write(header.getDbfType().getValue());

        outputStream.write(header.getLastUpdateYear());
        outputStream.write(header.getLastUpdateMonth());
        outputStream.write(header.getLastUpdateDay());

        outputStream.write(EndianUtil.toLittleBytes(header.getRecordCount()));
        outputStream.write(EndianUtil.toLittleBytes(header.getPositionOfFirstRecord()));
        outputStream.write(EndianUtil.toLittleBytes(header.getRecordLength()));

        outputStream.write(new byte[16]);
        outputStream.write(header.getTableFlag() == null ? 0x00 : header.getTableFlag().getValue());
        outputStream.write(header.getCodePageMark());
        outputStream.write(new byte[2]);

        for (DbfField2 fld : field2s) {
            // Each descriptor mirrors readField: name slot, type, displacement, length, decimals,
            // flag (0 when null), next auto-increment value, step, then 8 zero bytes.
            outputStream.write(getBytesOfFieldName(fld.getFieldName(), charset));
            outputStream.write(fld.getFieldType().getValue());
            outputStream.write(EndianUtil.toLittleBytes(fld.getDisplacementOfField()));
            // Length and decimals are cast to byte, so only values 0..255 survive readField's
            // unsigned read.
            outputStream.write((byte) fld.getFieldLengthInByte());
            outputStream.write((byte) fld.getNumberOfDecimalPlacesInByte());
            outputStream.write(fld.getFieldFlag() == null ? 0x00 : fld.getFieldFlag().getValue());
            outputStream.write(EndianUtil.toLittleBytes(fld.getNextAutoIncrementValue()));
            outputStream.write((byte) fld.getAutoIncrementStepValueInByte());

            outputStream.write(new byte[8]);
        }

        // This terminator is what ends readFields' descriptor loop.
        outputStream.write(DbfReader.HEADER_TERMINATOR);
    }

    private byte[] getBytesOfFieldName(String fldName, Charset charset) {
        // Names longer than 11 bytes are cut and shorter ones are zero-padded, e.g. "id" becomes
        // two bytes plus nine zeros, which readField drops again.
        byte[] buf = fldName.getBytes(charset);
        return Arrays.copyOf(buf, 11);
    }

    private void writeRows(IDataTable dataTable, BufferedOutputStream outputStream, List<DbfField2> flds, Charset charset) throws IOException {
        String str;
        for (int i = 0; i < dataTable.getRowCount(); i++) {
            // DbfReader only treats 0x1a in this byte as the end of data.
            outputStream.write(' '); //Deleted Flag

            DataRow row = dataTable.get(i);

            for (int j = 0; j < flds.size(); j++) {
                // Values are paired with descriptors by column index, so row values must follow
                // the table's field order.
                Object value = row.getValue(j);

                DbfField2 dbfField2 = flds.get(j);
                Field fld = dataTable.getField(j);

                str = null;

                if (value == null) {
                    // A null becomes zero bytes across the field, which DbfReader reads back as ""
                    // for C and as null for N, F and D.
                    outputStream.write(new byte[dbfField2.getFieldLengthInByte()]);
                } else {
                    switch (dbfField2.getFieldType()) {
                        case C: // Character
                            str = (String) value;
                            byte[] buf = str.getBytes(charset);
                            // Bytes beyond the field length are cut, and shorter values are
                            // zero-padded, e.g. "abc" into a 10-byte field gives 3 bytes plus 7
                            // zeros.
                            outputStream.write(buf, 0, buf.length < dbfField2.getFieldLengthInByte() ? buf.length : dbfField2.getFieldLengthInByte());

                            if (buf.length < dbfField2.getFieldLengthInByte()) {
                                outputStream.write(new byte[dbfField2.getFieldLengthInByte() - buf.length]);
                            }
                            break;

                        case N: // Number
                        case F: // Float
                        case B: // Double, Binary
                        case O: // Double
                            // The text depends on the table Field type: Integer fields go through
                            // longValue, so 42 gives "42", and Double fields through
                            // Double.toString, so 3.5 gives "3.5". Both are left-aligned and
                            // zero-padded.
                            if (fld.getFieldType() == FieldType.Integer) {
                                long longValue = ((Number) value).longValue();
                                str = Long.toString(longValue);

                            } else if (fld.getFieldType() == FieldType.Double) {
                                // The cast requires a Double object; any other boxed type throws
                                // ClassCastException.
                                double doubleValue = (double) value;
                                str = Double.toString(doubleValue);
                            }

                            buf = str.getBytes(Charset.forName("US-ASCII"));
                            outputStream.write(buf, 0, buf.length < dbfField2.getFieldLengthInByte() ? buf.length : dbfField2.getFieldLengthInByte());
                            if (buf.length < dbfField2.getFieldLengthInByte()) {
                                outputStream.write(new byte[dbfField2.getFieldLengthInByte() - buf.length]);
                            }
                            break;

                        case D: // Date
                            Date dt = (Date) value;
                            str = sdf.format(dt);
                            outputStream.write(str.getBytes(Charset.forName("US-ASCII")));
                            break;

                        case L: // Logical
                            // A logical value is a single 'T' or 'F' byte, and the value must be a
                            // Boolean.
                            outputStream.write((Boolean) value ? 'T' : 'F');
                            break;

                        default:
                            // DbfReader decodes only C, N, F, D and L, so files holding B or O
                            // fields cannot be read back by it.
                            throw new IllegalStateException();
                    }
                }
            } // for : Field Count
        } // for : Row Count
    }

}
