/*
 * Holds one record: an object ID and an attribute array, kept as given and read by field position.
 */
package com.ralladex.mvgis.sdk.geodata;

public class DataRow {
    protected int oid = -1;
    protected Object[] values;

    public DataRow(int oid, Object[] values)
    {
    	this.oid = oid;
        this.values = values;
    }

    public Object getValue(int idx)
    {
        return values[idx];
    }

    public int getOID(){
    	return this.oid;
    }
}
