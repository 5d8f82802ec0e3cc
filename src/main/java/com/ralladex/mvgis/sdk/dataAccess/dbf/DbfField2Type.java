/*
 * Lists DBF field type codes, each stored as its character's byte, with TS using '@'.
 * toDbfField2Type returns null for an unknown byte, and toFieldType then throws
 * NullPointerException on it.
 */
package com.ralladex.mvgis.sdk.dataAccess.dbf;

import android.support.annotation.Nullable;

public enum DbfField2Type {
    C('C'),
    Y('Y'),
    N('N'),
    F('F'),
    D('D'),
    T('T'),
    B('B'),
    I('I'),
    L('L'),
    M('M'),
    G('G'),
    P('P'),
    O('O'),
    TS('@');
    private byte value;
    private char c;

    DbfField2Type(char c) {
        this.c = c;
        value = (byte)c;
    }

    @Nullable
    public static DbfField2Type toDbfField2Type(byte value) {
        DbfField2Type[] enums = DbfField2Type.values() ;
        for(DbfField2Type e : enums) {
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
