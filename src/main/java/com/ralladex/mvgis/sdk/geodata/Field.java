/*
 * Carries one column definition, which is copied through the copy constructor or sent through a
 * Parcel. decimalPlaces is set apart from the constructors and is carried by both routes.
 */
package com.ralladex.mvgis.sdk.geodata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Definition of one table column: name, value type, whether it takes nulls, width and decimal
 * places. Parcelled in that order.
 */
public class Field implements Parcelable {
    private String name;
    private FieldType fieldType;
    private boolean nullable;
    private int length;
    private int decimalPlaces;

    /**
     * decimalPlaces stays 0 until setDecimalPlaces is called.
     */
    public Field(String name, FieldType fieldType, boolean nullable, int length) {
        this.name = name;
        this.fieldType = fieldType;
        this.nullable = nullable;
        this.length = length;
    }

    public Field(Field other) {
        this(other.name, other.fieldType, other.nullable, other.length);
        // The four-argument call leaves decimalPlaces at 0, so it has to be copied on its own.
        this.decimalPlaces = other.decimalPlaces;
    }

    protected Field(Parcel in) {
        name = in.readString();
        // The type travels as its ordinal, so both ends need the FieldType constants in the same
        // order. An ordinal out of range throws ArrayIndexOutOfBoundsException.
        fieldType = FieldType.values()[in.readInt()];
        // Written as 1 or 0, and any nonzero int reads back as true.
        nullable = in.readInt() != 0;
        length = in.readInt();
        decimalPlaces = in.readInt();
    }

    public String getName() {
        return name;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public int getLength() {
        return length;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeInt(fieldType.ordinal());
        parcel.writeInt(nullable ? 1 : 0);
        parcel.writeInt(length);
        parcel.writeInt(decimalPlaces);
    }

    public static final Creator<Field> CREATOR = new Creator<Field>() {
        @Override
        public Field createFromParcel(Parcel in) {
            return new Field(in);
        }

        @Override
        public Field[] newArray(int size) {
            return new Field[size];
        }
    };
}
