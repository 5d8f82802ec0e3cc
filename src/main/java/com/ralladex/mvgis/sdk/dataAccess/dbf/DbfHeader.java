/*
 * Plain holder for DBF table header values, set and read through accessors; nothing here parses,
 * checks or writes them.
 */
package com.ralladex.mvgis.sdk.dataAccess.dbf;

public class DbfHeader {
    private DbfType dbfType;

    /**
     * The year, month and day are each kept as a signed Java byte, so a raw value above 127 reads
     * back as a negative number.
     */
    private byte lastUpdateYear;
    private byte lastUpdateMonth;
    private byte lastUpdateDay;

    private int recordCount;
    /**
     * Both are signed shorts, so a raw unsigned value above 32767 reads back as a negative number
     * unless the caller masks it with 0xffff.
     */
    private short positionOfFirstRecord;
    private short recordLength;

    private DbfTableFlag tableFlag;
    /**
     * The raw code page byte is kept as it is; no mapping to a Charset happens in this class.
     */
    private byte codePageMark;

    public DbfType getDbfType() {
        return dbfType;
    }

    public void setDbfType(DbfType dbfType) {
        this.dbfType = dbfType;
    }

    public byte getLastUpdateYear() {
        return lastUpdateYear;
    }

    public void setLastUpdateYear(byte lastUpdateYear) {
        this.lastUpdateYear = lastUpdateYear;
    }

    public byte getLastUpdateMonth() {
        return lastUpdateMonth;
    }

    public void setLastUpdateMonth(byte lastUpdateMonth) {
        this.lastUpdateMonth = lastUpdateMonth;
    }

    public byte getLastUpdateDay() {
        return lastUpdateDay;
    }

    public void setLastUpdateDay(byte lastUpdateDay) {
        this.lastUpdateDay = lastUpdateDay;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public short getPositionOfFirstRecord() {
        return positionOfFirstRecord;
    }

    public void setPositionOfFirstRecord(short positionOfFirstRecord) {
        this.positionOfFirstRecord = positionOfFirstRecord;
    }

    public short getRecordLength() {
        return recordLength;
    }

    public void setRecordLength(short recordLength) {
        this.recordLength = recordLength;
    }

    public DbfTableFlag getTableFlag() {
        return tableFlag;
    }

    public void setTableFlag(DbfTableFlag tableFlag) {
        this.tableFlag = tableFlag;
    }

    public byte getCodePageMark() {
        return codePageMark;
    }

    public void setCodePageMark(byte codePageMark) {
        this.codePageMark = codePageMark;
    }
}
