/*
 * Describes one 32-byte DBF field descriptor. fromBuffer decodes the raw bytes, and toFieldType
 * and toField map the type code and decimal count to the SDK's Field and FieldType. fromField goes
 * the other way for the five FieldType cases it handles. parseWholeNumber and parseLogical turn
 * field text into values, and ColumnIndex reuses them when it decodes records.
 */
package com.ralladex.mvgis.sdk.dataAccess.dbf;

import com.ralladex.mvgis.sdk.geodata.Field;
import com.ralladex.mvgis.sdk.geodata.FieldType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.Charset;

public class DbfField2 {
    /**
     * Size of one descriptor on disk; ColumnIndex uses it both to step through descriptors and to
     * size its header.
     */
    public static final int DBF_FIELD_BYTES = 32;

    public String fieldName;
    public DbfField2Type fieldType;
    public int displacementOfField;
    /**
     * fromBuffer fills this from an unsigned byte, so a descriptor read from a file gives a value
     * from 0 to 255.
     */
    public short fieldLengthInByte;
    public short numberOfDecimalPlacesInByte;
    public DbfField2Flag fieldFlag;
    public int nextAutoIncrementValue;
    public short autoIncrementStepValueInByte;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public DbfField2Type getFieldType() {
        return fieldType;
    }

    public void setFieldType(DbfField2Type fieldType) {
        this.fieldType = fieldType;
    }

    public int getDisplacementOfField() {
        return displacementOfField;
    }

    public void setDisplacementOfField(int displacementOfField) {
        this.displacementOfField = displacementOfField;
    }

    public short getFieldLengthInByte() {
        return fieldLengthInByte;
    }

    public void setFieldLengthInByte(short fieldLengthInByte) {
        this.fieldLengthInByte = fieldLengthInByte;
    }

    public short getNumberOfDecimalPlacesInByte() {
        return numberOfDecimalPlacesInByte;
    }

    public void setNumberOfDecimalPlacesInByte(short numberOfDecimalPlacesInByte) {
        this.numberOfDecimalPlacesInByte = numberOfDecimalPlacesInByte;
    }

    public DbfField2Flag getFieldFlag() {
        return fieldFlag;
    }

    public void setFieldFlag(DbfField2Flag fieldFlag) {
        this.fieldFlag = fieldFlag;
    }

    public int getNextAutoIncrementValue() {
        return nextAutoIncrementValue;
    }

    public void setNextAutoIncrementValue(int nextAutoIncrementValue) {
        this.nextAutoIncrementValue = nextAutoIncrementValue;
    }

    public short getAutoIncrementStepValueInByte() {
        return autoIncrementStepValueInByte;
    }

    public void setAutoIncrementStepValueInByte(short autoIncrementStepValueInByte) {
        this.autoIncrementStepValueInByte = autoIncrementStepValueInByte;
    }

    public Field toField() {
        // The decimal count is copied separately, so an N field keeps the count that toFieldType
        // used to choose between Integer and Double.
        Field fld = new Field(fieldName, toFieldType(), true, fieldLengthInByte);
        fld.setDecimalPlaces(getNumberOfDecimalPlacesInByte());
        return fld;
    }

    /**
     * Integer becomes N with width 40 and 0 decimals, and Double becomes N with width 50 and 20
     * decimals, so toFieldType maps them back. Boolean becomes L with width 1. The (short) cast
     * wraps Text lengths above 32767.
     */
    public static DbfField2 fromField(Field field) {
        DbfField2 dbfField2 = new DbfField2();
        dbfField2.setFieldName(field.getName());

        // A FieldType without a case here leaves fieldType null and the length 0.
        switch (field.getFieldType()) {
            case Text:
                dbfField2.setFieldType(DbfField2Type.C);
                dbfField2.setFieldLengthInByte((short) field.getLength());
                break;
            case Integer:
                dbfField2.setFieldType(DbfField2Type.N);
                dbfField2.setFieldLengthInByte((short) 40);
                dbfField2.setNumberOfDecimalPlacesInByte((short) 0);
                break;
            case Double:
                dbfField2.setFieldType(DbfField2Type.N);
                dbfField2.setFieldLengthInByte((short) 50);
                dbfField2.setNumberOfDecimalPlacesInByte((short) 20);
                break;
            case Date:
                dbfField2.setFieldType(DbfField2Type.D);
                dbfField2.setFieldLengthInByte((short) 8);
                break;
            case Boolean:
                dbfField2.setFieldType(DbfField2Type.L);
                dbfField2.setFieldLengthInByte((short) 1);
                break;
        }

        return dbfField2;
    }

    /**
     * G maps to null. P and TS reach the default and throw UnsupportedOperationException, and a
     * null fieldType makes the switch throw NullPointerException.
     */
    public FieldType toFieldType() {
        FieldType result = null;

        switch (getFieldType()) {
            case C:
            case M:
                result = FieldType.Text;
                break;
            case D:
            case T:
                result = FieldType.Date;
                break;
            case L:
                result = FieldType.Boolean;
                break;
            case N:
                // Zero decimals mean Integer, which matches the 40-wide, 0-decimal N field that
                // fromField writes for Integer.
                if (getNumberOfDecimalPlacesInByte() == 0) {
                    result = FieldType.Integer;
                } else {
                    result = FieldType.Double;
                }
                break;
            case B:
            case F:
            case O:
            case Y:
                result = FieldType.Double;
                break;
            case I:
                result = FieldType.Integer;
                break;
            case G:
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return result;
    }

    /**
     * A number with zero decimals: an Integer, or a Long when it is past the int range, as wide
     * code fields are. Non-numeric text throws NumberFormatException.
     */
    public static Object parseWholeNumber(String str) {
        long value = Long.parseLong(str);
        // The (Object) cast keeps the conditional from promoting both branches to long. For
        // example, 42 survives the int cast and comes back as an Integer, while 9999999999 does
        // not and stays a Long.
        return value == (int) value ? (Object) (int) value : value;
    }

    /**
     * A logical value: T, t, Y or y is true, F, f, N or n is false, and blank or ? is null.
     */
    public static Boolean parseLogical(String str) {
        // Any other text gives false, not only F, f, N or n; a null str throws
        // NullPointerException.
        return str.isEmpty() || "?".equals(str) ? null : (Boolean) "TtYy".contains(str);
    }

    /**
     * The byte layout is: name in 0-10 (NULs removed, then lowercased), type code at 11, a
     * little-endian displacement in 12-15, length at 16, decimals at 17, flag at 18, a
     * little-endian next value in 19-22 and the step at 23. An unknown type or flag byte leaves
     * that field null.
     */
    public static DbfField2 fromBuffer(byte[] buf, Charset charset) throws IOException {
        if(charset == null || buf.length < 24) {
            throw new IllegalArgumentException();
        }

        DbfField2 fld = new DbfField2();

        String fldName = new String(buf, 0, 11, charset).replace("\0", "").toLowerCase();

        fld.setFieldName(fldName);
        fld.setFieldType(DbfField2Type.toDbfField2Type(buf[11]));

        IntBuffer ib;
        ib = ByteBuffer.wrap(buf, 12, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        fld.setDisplacementOfField(ib.get());

        // The & 0xff mask reads these as unsigned, so a byte of 0xC8 gives a length of 200 rather
        // than -56.
        fld.setFieldLengthInByte((short) (buf[16] & 0xff));
        fld.setNumberOfDecimalPlacesInByte((short) (buf[17] & 0xff));
        fld.setFieldFlag(DbfField2Flag.toDbfField2Flag(buf[18]));

        ib = ByteBuffer.wrap(buf, 19, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        fld.setNextAutoIncrementValue(ib.get());

        // This byte is not masked, so values above 127 come out negative.
        fld.setAutoIncrementStepValueInByte((short)buf[23]);

        return fld;
    }
}
