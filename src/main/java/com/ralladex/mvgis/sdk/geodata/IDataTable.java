/*
 * Contract for a named, parcelable table with a field list: rows are read by index, and fields by
 * index or by name, with getFieldIndex giving a field's position.
 */
package com.ralladex.mvgis.sdk.geodata;

import android.os.Parcelable;

import com.ralladex.mvgis.sdk.mapDocument.DataType;

import java.io.IOException;

public interface IDataTable extends Parcelable {

    String getName();

    void setName(String name);

    String getDataSource();

    void setDataSource(String dataSource);

    int getRowCount();

    DataRow get(int idx) throws IOException;

    int getFieldCount();

    Field getField(int idx);

    Field getField(String fieldName);

    DataType getDataType();

    void clear();

    int getFieldIndex(String fieldName);
}
