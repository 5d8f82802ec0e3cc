/*
 * Maps the file-type byte at the start of a DBF header to a constant and back. toDbfType scans
 * values() for an exact signed-byte match, so constants above 0x7F such as 0x8B still match a byte
 * that was read and cast. Any other byte gives null.
 */
package com.ralladex.mvgis.sdk.dataAccess.dbf;

import android.support.annotation.Nullable;

public enum DbfType {
    FoxBASE((byte) 0x02),
    dBase3P((byte) 0x03),
    VFoxPro((byte) 0x30),
    VFoxProAutoInc((byte) 0x31),
    VFoxProVarchar((byte) 0x32),
    dBASE4TF((byte) 0x43),
    dBASE4SF((byte) 0x63),
    dBASE3PMemo((byte) 0x83),
    dBASE4Memo((byte) 0x8B),
    dBASE4TFMemo((byte) 0xCB),
    FoxPro2((byte) 0xF5),
    SMTMemo((byte) 0xE5),
    FoxBASE_FB((byte) 0xFB);

    private byte value;
    private DbfType(byte v) {
        value = v;
    }

    @Nullable
    public static DbfType toDbfType(byte value) {
        DbfType[] enums = DbfType.values();
        for (DbfType e : enums) {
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
