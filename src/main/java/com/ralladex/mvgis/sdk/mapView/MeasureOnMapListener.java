/*
 * Receives the measured geometry and its length when a point is added or removed, measuring
 * completes or the mode changes.
 */
package com.ralladex.mvgis.sdk.mapView;

import com.vividsolutions.jts.geom.Geometry;

public interface MeasureOnMapListener {
    void onMeasureOnMapPointAdded(Geometry map, double length);

    void onMeasureOnMapPointRemoved(Geometry map, double length);

    void onMeasureOnMapCompleted(Geometry map, double length);

    void onMeasureOnMapModeChanged(Geometry map, double length);
}
