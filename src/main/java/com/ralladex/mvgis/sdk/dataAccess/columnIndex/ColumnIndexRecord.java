/*
 * Holds one decoded index entry: the field values in descriptor order, followed by the int stored
 * after them.
 */
package com.ralladex.mvgis.sdk.dataAccess.columnIndex;

import java.util.ArrayList;
import java.util.List;

public class ColumnIndexRecord {
    private List<Object> values = new ArrayList<Object>();
    private int index;

    public List<Object> getValues() {
        return values;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
