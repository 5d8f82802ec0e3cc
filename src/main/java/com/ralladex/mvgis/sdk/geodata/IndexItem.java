/*
 * Pairs a field value with its row number, so that once a list of these is sorted by value,
 * getIndex still leads back to the row.
 */
package com.ralladex.mvgis.sdk.geodata;

/**
 * A field value and the row it came from, as kept in ShpDataTable's sorted attribute indices.
 */
public class IndexItem {
    private Object value;
    private int index;

    public IndexItem(Object value, int index) {
        this.value = value;
        this.index = index;
    }

    public Object getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }
}
