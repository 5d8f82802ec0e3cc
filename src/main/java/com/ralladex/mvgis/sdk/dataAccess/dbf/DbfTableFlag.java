/*
 * Maps the table-flag byte of a DBF header to one of three single-bit constants. toDbfTableFlag
 * needs an exact byte match, so 0x00 or a combined value gives null, and DbfWriter writes a null
 * flag as 0x00.
 */
package com.ralladex.mvgis.sdk.dataAccess.dbf;

import android.support.annotation.Nullable;

/**
 * 1 : hasCDX
 * 2 : hasMemoField
 * 4 : isDBC
 */
public enum  DbfTableFlag {
    HasCDX((byte) 0x01),
    HasMemoField((byte) 0x02),
    IsDBC((byte) 0x04);

    private byte value;
    private DbfTableFlag(byte v) {
        value = v;
    }

    @Nullable
    public static DbfTableFlag toDbfTableFlag(byte value) {
        DbfTableFlag[] enums = DbfTableFlag.values();
        for (DbfTableFlag e : enums) {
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
