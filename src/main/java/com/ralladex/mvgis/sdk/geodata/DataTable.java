/*
 * Keeps an ordered field list and a list of rows whose value arrays are indexed by field position,
 * with fields found by index or by case-insensitive name. It is also an Android Parcelable:
 * writeToParcel writes the name, data source, fields, row count and each row's values as strings,
 * and the Parcel constructor reads them back in that order, turning the strings into typed values
 * with strToValue.
 */
package com.ralladex.mvgis.sdk.geodata;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralladex.mvgis.sdk.dataAccess.dbf.DbfField2;
import com.ralladex.mvgis.sdk.mapDocument.DataType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataTable implements IDataTable {
    private String name;
    private String dataSource;

    /**
     * Shared with GeoDataTable, which fills and reads these lists directly; writeToParcel reads
     * row.values at every field index, so each row needs at least one value per field.
     */
    protected List<Field> fields = new ArrayList<Field>();

    protected List<DataRow> dataRows = new ArrayList<DataRow>();

    /**
     * Leaves name and data source null and both lists empty; GeoDataTable's Parcel constructor
     * runs this implicitly, then fills the lists itself.
     */
    protected DataTable() {

    }

    /**
     * Stores new Field objects built from the given ones in its own list, so adding to the
     * caller's list later does not change this table.
     */
    public DataTable(String name, String dataSource, List<Field> fields) {
        this.name = name;
        this.dataSource = dataSource;

        for (Field fld : fields) {
            this.fields.add(new Field(fld));
        }
    }

    public DataTable(String name, List<Field> fields) {
        this.name = name;

        for (Field fld : fields) {
            this.fields.add(new Field(fld));
        }
    }

    //region parcelable
    protected DataTable(Parcel in) {
        // Row OIDs are not written to the parcel, so each restored row takes its position as its
        // OID; for example, the third row gets 2.
        this.name = in.readString();
        this.dataSource = in.readString();

        Parcelable[] flds = in.readParcelableArray(Field.class.getClassLoader());
        for (Parcelable f: flds)
            this.fields.add((Field) f);

        int rowCnt = in.readInt();
        for (int r = 0; r < rowCnt; r++) {
            Object[] values = new Object[this.fields.size()];
            for (int idx = 0; idx < values.length; idx++) {
                String vStr = in.readString();
                values[idx] = strToValue(vStr, this.fields.get(idx));
            }
            DataRow row = new DataRow(r, values);
            this.dataRows.add(row);
        }
    }

    /**
     * Null stays null. Dates arrive as epoch milliseconds, so "1000" becomes new Date(1000);
     * Boolean gives true only for "true" in any case; a malformed Double or Date string throws
     * NumberFormatException.
     */
    protected Object strToValue(String str, Field field) {
        if (str == null) return null;
        Object v = null;
        switch (field.getFieldType()) {
            case Text:
                v = str;
                break;
            case Integer:
                v = DbfField2.parseWholeNumber(str);
                break;
            case Double:
                v = Double.parseDouble(str);
                break;
            case Date:
                Long time = Long.parseLong(str);
                v = new Date(time);
                break;
            case Boolean:
                v = Boolean.parseBoolean(str);
                break;
        }

        return v;
    }

    public static final Parcelable.Creator<DataTable> CREATOR =
            new Parcelable.Creator<DataTable>() {
                @Override
                public DataTable createFromParcel(Parcel in) {
                    return new DataTable(in);
                }

                @Override
                public DataTable[] newArray(int size) {
                    return new DataTable[size];
                }
            };

    //endregion

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataSource() {
        return this.dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public int getRowCount() {
        return this.dataRows.size();
    }

    public DataRow get(int idx) {
        return this.dataRows.get(idx);
    }

    public void add(DataRow row) {
        dataRows.add(row);
    }

    public int getFieldCount() {
        return this.fields.size();
    }

    public Field getField(int idx) {
        return this.fields.get(idx);
    }

    public Field getField(String fieldName) {
        int idx = this.getFieldIndex(fieldName);
        if (idx < 0) return null;
        return getField(idx);
    }

    /**
     * Plain tables report no data type; GeoDataTable returns GeoData.
     */
    public DataType getDataType(){
        return null;
    }

    /**
     * Removes rows only, keeping the field list so the table can be refilled.
     */
    public void clear() {
        dataRows.clear();
    }

    /**
     * Returns the first case-insensitive match or -1; for example, "NAME" finds a field called
     * "Name" at index 0. A null name throws NullPointerException.
     */
    public int getFieldIndex(String fieldName) {
        fieldName = fieldName.toLowerCase();
        for (int i = 0; i < this.fields.size(); i++) {
            Field fld = this.fields.get(i);
            if (fld.getName().toLowerCase().equals(fieldName))
                return i;
        }

        return -1;
    }

    public List<Field> cloneFieldList() {
        List<Field> flds = new ArrayList<Field>();
        for (Field fld : this.fields) {
            flds.add(new Field(fld));
        }
        return flds;
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Dates go out as getTime() milliseconds, other values via toString(), and nulls as null
     * strings, which is the form strToValue reads back for each field type.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.dataSource);

        Parcelable[] flds = new Parcelable[this.fields.size()];
        parcel.writeParcelableArray(this.fields.toArray(flds), flags);

        parcel.writeInt(this.dataRows.size());
        for (DataRow row : this.dataRows) {
            for (int fIdx = 0; fIdx < this.fields.size(); fIdx++) {
                Object v = row.values[fIdx];
                if (this.fields.get(fIdx).getFieldType() == FieldType.Date) {
                    Date date = (Date)v;
                    parcel.writeString(date == null ? null : Long.toString(date.getTime()));
                }
                else
                    parcel.writeString(v == null ? null : v.toString());
            }
        }
    }


    //endregion
}
