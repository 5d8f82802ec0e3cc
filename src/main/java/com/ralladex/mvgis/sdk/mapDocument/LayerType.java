/*
 * Names the four layer kinds that LayerDef records in its layerType field.
 */
package com.ralladex.mvgis.sdk.mapDocument;

public enum LayerType
{
    ShpFeatureLayer,
    ShpFeatureLayerOnDiskMode,
    TileLayer,
    GroupLayer
}
