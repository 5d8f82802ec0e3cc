/*
 * Declares an empty class with no fields or methods.
 */
package com.ralladex.mvgis.sdk.spatialReference;

public class SpatialReference {
}
