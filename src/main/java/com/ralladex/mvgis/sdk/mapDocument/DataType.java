/*
 * Names three kinds of layer data: ShpData, GeoData and TileData.
 */
package com.ralladex.mvgis.sdk.mapDocument;

public enum DataType
{
    ShpData,
    GeoData,
    TileData,
}
