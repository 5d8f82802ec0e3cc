/*
 * Searches a sorted column index file made of three parts: a 16-byte header, one 32-byte field
 * descriptor per indexed column, and then fixed-size records. Each record holds the column values
 * followed by a 4-byte little-endian int. init reads and checks the header and then closes the
 * file. readStart and readEnd keep a shared handle open, counted by use, while searches run.
 * findFirstIndex and findLastIndex binary-search the records with a Query, and getRecordIndices
 * turns the resulting position range into the stored ints.
 */
package com.ralladex.mvgis.sdk.dataAccess.columnIndex;

import com.ralladex.mvgis.sdk.dataAccess.dbf.DbfField2;
import com.ralladex.mvgis.sdk.geodata.Query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ColumnIndex {
    public static final String COL_INDEX_FILE_EXT = ".mvidx";

    /**
     * Null outside a readStart/readEnd pair, so readIndexRecord, and every search built on it,
     * throws NullPointerException if it is called outside one.
     */
    private RandomAccessFile rafColIndex = null;
    private Object rafLock = new Object();
    /**
     * Number of readStart calls without a matching readEnd; the file is closed when this drops
     * back to zero.
     */
    private int lockCount = 0;
    private File colIndexFile = null;

    private int fileVersion;
    private int indexRecCount;
    /**
     * Width of the column values only; each record on disk is this plus the 4-byte trailing int.
     */
    private int indexRecSizeInByte;
    private List<DbfField2> indexFields;
    private int recStartPos;
    private byte[] recBuf;

    private Charset charset;
    private final Charset ascii = Charset.forName("US-ASCII");
    /**
     * SimpleDateFormat is not thread-safe; it is only reached through readIndexRecord, inside the
     * rafLock block.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    public void init(String colIndexFilePath, Charset charset) throws IOException {
        File colIdxFile = new File(colIndexFilePath);
        this.charset = charset;
        init(colIdxFile, charset);
    }
    /**
     * A null charset falls back to euc-kr. The method throws IOException when the header or a
     * descriptor does not fit the file's length.
     */
    public void init(File colIndexFile, Charset charset) throws IOException {
        if(charset == null) {
            this.charset = Charset.forName("euc-kr");
        } else {
            this.charset = charset;
        }

        this.colIndexFile = colIndexFile;
        rafColIndex = new RandomAccessFile(colIndexFile, "r");
        try {
            byte[] buf = new byte[16];
            rafColIndex.read(buf);
            // The header is four little-endian ints: version, column count, record count and
            // record size, in that order.
            IntBuffer ib = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();

            fileVersion = ib.get(0);
            int indexColCount = ib.get(1);
            indexRecCount = ib.get(2);
            indexRecSizeInByte = ib.get(3);

            long fileLength = rafColIndex.length();
            // For example, 3 columns give a header of 16 + 32 * 3 = 112 bytes; long arithmetic
            // keeps a huge column count from overflowing.
            long headerLength = 16L + (long) DbfField2.DBF_FIELD_BYTES * indexColCount;
            // The file must hold every record. With a 112-byte header, a 20-byte record size and
            // 100 records, it needs at least 112 + 24 * 100 = 2512 bytes.
            if (indexColCount < 0 || indexRecCount < 0 || indexRecSizeInByte < 0
                    || headerLength > fileLength
                    || headerLength + ((long) indexRecSizeInByte + 4L) * indexRecCount > fileLength) {
                rafColIndex.close();
                rafColIndex = null;
                throw new IOException("Invalid column index header: " + colIndexFile);
            }

            recBuf = new byte[indexRecSizeInByte + 4];

            recStartPos = (int) headerLength;
            indexFields = new ArrayList<DbfField2>();
            long fieldsLength = 0;
            // Descriptors are read one after another straight after the 16 header bytes. Their
            // widths must add up to no more than the record size, so the trailing int that
            // readIndexRecord reads after them stays inside recBuf.
            for (int i = 0; i < indexColCount; i++) {
                DbfField2 fld = readField(rafColIndex, this.charset);
                fieldsLength += fld.fieldLengthInByte;
                if (fld.fieldLengthInByte < 0 || fieldsLength > indexRecSizeInByte) {
                    rafColIndex.close();
                    rafColIndex = null;
                    throw new IOException("Invalid column index field: " + colIndexFile);
                }
                indexFields.add(fld);
            }
        } finally {
            // init only reads the header, and closes the file on every path. readStart reopens
            // the file for searches.
            if (rafColIndex != null) {
                rafColIndex.close();
            }
            rafColIndex = null;
        }
    }
    /**
     * Reads the next 32 bytes at the file's current position, so calls must follow in descriptor
     * order.
     */
    private DbfField2 readField(RandomAccessFile raf, Charset charset) throws IOException {
        if(charset == null) {
            throw new IllegalArgumentException();
        }

        byte[]buf = new byte[DbfField2.DBF_FIELD_BYTES];
        raf.read(buf);

        return DbfField2.fromBuffer(buf, charset);
    }

    /**
     * Opens the file only on the first of any nested calls; each call must be matched by readEnd.
     */
    public void readStart() throws FileNotFoundException {
        synchronized (rafLock) {
            lockCount++;
            if (rafColIndex == null) {
                rafColIndex = new RandomAccessFile(colIndexFile, "r");
            }
        }
    }
    public void readEnd() throws IOException {
        synchronized (rafLock) {
            lockCount--;
            if (lockCount == 0) {
                if (rafColIndex != null) {
                    rafColIndex.close();
                }
                rafColIndex = null;
            }
        }
    }

    private ColumnIndexRecord readIndexRecord(int recIdx) throws IOException {
        // Example: with recStartPos 112 and a record size of 20, record 3 starts at 112 + 24 * 3 =
        // 184. The long cast stops the product from overflowing int.
        long pos = recStartPos + (long) (indexRecSizeInByte + 4) * recIdx;

        // Searches that share this index take turns on the file, recBuf and dateFormat.
        synchronized (rafLock) {
            rafColIndex.seek(pos);
            rafColIndex.read(recBuf);

            ColumnIndexRecord rec = new ColumnIndexRecord();
            int bufPos = 0;
            for(int i = 0; i < indexFields.size(); i++) {
                DbfField2 fld = indexFields.get(i);
                rec.getValues().add(toValue(recBuf, bufPos, fld));
                bufPos += fld.fieldLengthInByte;
            }
            // The int sits right after the last field, at the sum of the field widths, which is
            // not always at indexRecSizeInByte.
            IntBuffer ib = ByteBuffer.wrap(recBuf, bufPos, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            rec.setIndex(ib.get());

            return rec;
        }
    }

    /**
     * Decodes one field from the buffer: C uses the index charset, while D, N and F are read as
     * ASCII. NUL bytes become spaces and the text is trimmed. Blank or unparsable dates give null,
     * and any other type, L included, throws UnsupportedOperationException.
     */
    private Object toValue(byte[] buf, int startPos, DbfField2 fld) {
        Object value = null;
        String str = null;

        switch (fld.getFieldType()) {
            case C:
                value = new String(buf, startPos, fld.fieldLengthInByte, charset).replace("\0", " ").trim();
                break;
            case D:
                str = new String(buf, startPos, fld.fieldLengthInByte, ascii).replace("\0", " ").trim();
                if (str == null || "".equals(str.trim())) {
                    value = null;
                } else {
                    try {
                        value = dateFormat.parse(str);
                    } catch (ParseException e) {
                        value = null;
                    }
                }
                break;
            case N:
            case F:
                str = new String(buf, startPos, fld.fieldLengthInByte, ascii).replace("\0", " ").trim();
                if (str == null || "".equals(str.trim())) {
                    value = null;
                } else {
                    // Zero decimals give an Integer, or a Long past the int range, otherwise a
                    // Double. Non-numeric text throws NumberFormatException.
                    if (fld.getNumberOfDecimalPlacesInByte() == 0) {
                        value = DbfField2.parseWholeNumber(str);
                    } else {
                        value = Double.parseDouble(str);
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return value;
    }

    /**
     * Returns the lowest record position whose record compares as 0, or -1 when there is none. A
     * negative compare moves the search down and a positive one moves it up, so the records must
     * be ordered to match query.compare. Example with results [+,0,0,0,-]: pos 2 matches, pos 1
     * also matches, so top becomes 1. Then pos 0 is +, so bottom becomes 1, the loop ends, and
     * record 1 matches, giving 1.
     */
    public int findFirstIndex(Query<ColumnIndexRecord> query) throws IOException{
        if (indexRecCount == 0) {
            return -1;
        }
        int bottom = 0;
        int top = indexRecCount - 1;
        int pos;
        int compareResult;

        do {
            pos = bottom + (top - bottom) / 2;

            ColumnIndexRecord rec = readIndexRecord(pos);
            compareResult = query.compare(rec);

            if (compareResult < 0) {
                if (pos == bottom) {
                    return -1;
                } else if (pos == top) {
                    top = pos - 1;
                } else {
                    top = pos;
                }
            } else if (compareResult > 0) {
                if (pos == top) {
                   return -1;
                } else if (bottom == pos) {
                    bottom = pos + 1;
                } else {
                    bottom = pos;
                }
            } else {
                // compareResult == 0
                if (pos == 0) {
                    return pos;
                } else {
                    // A match only ends the search when the record before it does not match;
                    // otherwise the first match lies lower.
                    rec = readIndexRecord(pos - 1);
                    compareResult = query.compare(rec);
                    if (compareResult != 0) {
                        return pos;
                    } else {
                        top = pos - 1;
                    }
                }
            }
        } while (top > bottom);

        // the loop can end with one remaining candidate that was not compared yet
        if (top == bottom && query.compare(readIndexRecord(top)) == 0) {
            return top;
        }
        return -1;
    }

    /**
     * The mirror image of findFirstIndex; it returns the highest matching position. Example with
     * results [+,0,0,0,-]: pos 2 matches and pos 3 matches, so bottom becomes 3. Then pos 3
     * matches and pos 4 does not, giving 3.
     */
    public int findLastIndex(Query<ColumnIndexRecord> query) throws IOException{
        if (indexRecCount == 0) {
            return -1;
        }
        int bottom = 0;
        int top = indexRecCount - 1;
        int pos;
        int compareResult;

        do {
            pos = bottom + (top - bottom) / 2;

            ColumnIndexRecord rec = readIndexRecord(pos);
            compareResult = query.compare(rec);

            if (compareResult < 0) {
                if (bottom == pos) {
                    return -1;
                } else if (top == pos) {
                    top = pos - 1;
                } else {
                    top = pos;
                }
            } else if (compareResult > 0) {
                if(pos == top) {
                    return -1;
                } if (bottom == pos) {
                    bottom = pos + 1;
                } else {
                    bottom = pos;
                }
            } else {
                // compareResult == 0
                if(pos == indexRecCount - 1) {
                    return pos;
                } else {
                    // A match only ends the search when the next record does not match; otherwise
                    // the last match lies higher.
                    rec = readIndexRecord(pos + 1);
                    compareResult = query.compare(rec);
                    if (compareResult != 0) {
                        return pos;
                    } else {
                        bottom = pos + 1;
                    }
                }
            }
        } while (top > bottom);

        // the loop can end with one remaining candidate that was not compared yet
        if (top == bottom && query.compare(readIndexRecord(top)) == 0) {
            return top;
        }
        return -1;
    }

    /**
     * Both ends are inclusive, so the range from findFirstIndex to findLastIndex covers every
     * match; a start greater than the end gives an empty list. The call must run between readStart
     * and readEnd.
     */
    public List<Integer> getRecordIndices(int colIndexStart, int colIndexEnd) throws IOException {
        List<Integer> indices = new ArrayList<Integer>();

        for (int i = colIndexStart; i <= colIndexEnd; i++) {
            ColumnIndexRecord idx = readIndexRecord(i);
            indices.add(idx.getIndex());
        }

        return indices;
    }
}
