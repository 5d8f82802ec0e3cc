/*
 * Reads DBF records on demand instead of loading every row. load parses the header and descriptors
 * once and sizes a record buffer, and readStart opens a RandomAccessFile. readRecords and
 * readValue then seek straight to a record by index and decode it with the same rules as
 * DbfReader. Calls must run in the order load, readStart, any reads, readEnd. The buffer and file
 * handle are instance state reused by every read, so one reader should serve one thread at a time.
 */
package com.ralladex.mvgis.sdk.dataAccess.dbf;

import com.ralladex.mvgis.sdk.geodata.DataRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DiskModeDbfReader extends DbfReader {


    //region Fields
    private DbfHeader header = null;
    /**
     * Starts empty, so getFields returns an empty list until load runs.
     */
    private List<DbfField2> fields = new ArrayList<DbfField2>();
    private File dbfFile = null;
    private Charset charset = null;
    private RandomAccessFile rafDbf = null;
    /**
     * load sizes this to one record, and each read overwrites it; returned rows hold decoded
     * values, not the buffer.
     */
    private byte[] recBuf;
    //endregion


    //region Constructors
    public DiskModeDbfReader(File dbfFile, Charset charset) {
        this.dbfFile = dbfFile;
        this.charset = charset;
    }
    //endregion


    //region Methods
    public void load() throws IOException {
        // This stream only covers the header and descriptors; record reads go through rafDbf.
        InputStream is = new FileInputStream(dbfFile);

        try {
            header = readHeader(is);
            fields = readFields(is, charset);
            recBuf = new byte[header.getRecordLength()];
        } finally {
            is.close();
        }
    }


    public List<DbfField2> getFields() {
        return fields;
    }

    //레코드들을 읽기 전에 반드시 이 함수를 먼저 호출 해 주어야 한다.
    //readRecords.... , readValue 함수들을 모두 호출한 다음에는 반드시 readEnd 함수를 호출 하여 리소스를 해재 해 주어야 한다.
    public void readStart() throws FileNotFoundException {
        // Opens the file read-only; until this runs, reads find rafDbf null.
        rafDbf = new RandomAccessFile(dbfFile, "r");
    }
    //레코드들 읽기를 끝낸 후에 이 함수를 호출하여 리소스를 해재 해 주어야 한다.
    public void readEnd() throws IOException {
        rafDbf.close();
        // Clearing the handle means readStart must run again before further reads.
        rafDbf = null;
    }

    /**
     * Returns a single row with its id set to idx, matching the sequential ids DbfReader assigns.
     */
    public DataRow readRecords(int idx) throws IOException {
        Object[] row = new Object[fields.size()];
        Charset ascii = Charset.forName("US-ASCII");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        // The offset is the first-record position plus idx record lengths, e.g. position 97 and
        // length 19 put idx 2 at 135.
        rafDbf.seek(header.getPositionOfFirstRecord() + idx * header.getRecordLength());

        // Reading past the end or hitting the 0x1a marker raises IndexOutOfBoundsException instead
        // of returning a row.
        if (rafDbf.read(recBuf) < 0 || recBuf[0] == 0x1a) {
            throw new IndexOutOfBoundsException();
        }

        int pos = 1;
        for (int i = 0; i < fields.size(); i++) {
            DbfField2 fld = fields.get(i);
            switch (fld.getFieldType()) {
                case C:
                    String str = new String(recBuf, pos, fld.fieldLengthInByte, charset).replace("\0", " ").trim();
                    row[i] = str;
                    break;
                case N:
                case F:
                    str = new String(recBuf, pos, fld.fieldLengthInByte, ascii).replace("\0", " ").trim();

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
                    throw new UnsupportedOperationException();
            }

            pos += fld.getFieldLengthInByte();
        }


        return new DataRow(idx, row);
    }

    //record 배열 인덱스로.... 약간 편법스럽다.... ㅜㅜ
    public Object readValue(int recordIdx, int fldIdx) throws IOException {
        // value stays null when fldIdx is negative or not below the field count, since the loop
        // then ends without decoding.
        Object value = null;
        Charset ascii = Charset.forName("US-ASCII");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        // The whole record is read even for one value, and the offset is found by summing the
        // lengths of earlier fields.
        rafDbf.seek(header.getPositionOfFirstRecord() + recordIdx * header.getRecordLength());

        if (rafDbf.read(recBuf) < 0 || recBuf[0] == 0x1a) {
            throw new IndexOutOfBoundsException();
        }

        int pos = 1;
        for (int i = 0; i < fields.size(); i++) {
            DbfField2 fld = fields.get(i);

            // Earlier fields only advance pos, e.g. lengths 10 and 8 put field 2 at offset 19.
            if (i < fldIdx) {
                pos += fld.getFieldLengthInByte();
                continue;
            }

            // This is reached only at i = 0 with a negative fldIdx; a valid index returns inside
            // the switch.
            if (i != fldIdx) {
                break;
            }

            // Decoding matches readRecords: blank values give null, zero decimals give Integer
            // (Long past the int range), bad dates give null.
            switch (fld.getFieldType()) {
                case C:
                    String str = new String(recBuf, pos, fld.fieldLengthInByte, charset).replace("\0", " ").trim();
                    value = str;
                    return value;

                case N:
                case F:
                    str = new String(recBuf, pos, fld.fieldLengthInByte, ascii).replace("\0", " ").trim();

                    if (str == null || "".equals(str.trim())) {
                        value = null;
                    } else if (fld.getNumberOfDecimalPlacesInByte() == 0) {
                        value = DbfField2.parseWholeNumber(str);
                    } else {
                        value = Double.parseDouble(str);
                    }

                    return value;

                case D:
                    str = new String(recBuf, pos, fld.fieldLengthInByte, ascii).replace("\0", " ").trim();
                    if (str == null || "".equals(str.trim())) {
                        value = null;
                    } else {
                        try {
                            value = dateFormat.parse(str);
                        } catch (ParseException e) {
                            value = null;
                        }
                    }

                    return value;

                case L:
                    str = new String(recBuf, pos, fld.fieldLengthInByte, ascii).replace("\0", " ").trim();
                    return DbfField2.parseLogical(str);

                default:
                    throw new UnsupportedOperationException();
            }
        }

        return value;
    }
    //endregion
}
