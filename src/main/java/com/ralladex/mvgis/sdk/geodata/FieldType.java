/*
 * Attribute value kinds; DataTable parses and writes parcel strings per kind.
 */
package com.ralladex.mvgis.sdk.geodata;

public enum FieldType {
    Text,
    Integer,
    Double,
    Date,
    Boolean
}
