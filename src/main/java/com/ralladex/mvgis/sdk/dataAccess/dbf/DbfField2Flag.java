/*
 * Maps field flag bytes to named constants. toDbfField2Flag returns the constant with the exact
 * matching byte, or null for any other byte, 0 included.
 */
package com.ralladex.mvgis.sdk.dataAccess.dbf;

import android.support.annotation.Nullable;

public enum DbfField2Flag {
    SystemColumn((byte)0x01),
    CanStoreNullValue((byte)0x02),
    BinaryColumn((byte)0x04),
    NullAndBinary((byte)0x06),
    Autoincrement((byte)0x0C);
    private byte value;

    DbfField2Flag(byte v) {
        value = v;
    }

    @Nullable
    public static DbfField2Flag toDbfField2Flag(byte value) {
        DbfField2Flag[] enums = DbfField2Flag.values() ;
        for(DbfField2Flag e : enums) {
            if (e.value == value) {
                return e;
            }
        }

        return null;
    }

    public byte getValue() {
        return value;
    }
}
