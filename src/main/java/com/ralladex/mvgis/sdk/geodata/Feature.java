/*
 * Pairs a JTS geometry with an OID and attribute values; the row-based constructor shares that
 * row's values array but takes the OID it is given.
 */
package com.ralladex.mvgis.sdk.geodata;

import com.vividsolutions.jts.geom.Geometry;

public class Feature extends DataRow {

    private Geometry geometry;

    public Feature(int oid, Geometry geometry, Object[] values) {
        super(oid, values);
        this.geometry = geometry;
    }

    public Feature(int oid,Geometry geometry, DataRow row) {
        this(oid, geometry, row.values);
    }

    public Geometry getGeometry()
    {
        return this.geometry;
    }
}
