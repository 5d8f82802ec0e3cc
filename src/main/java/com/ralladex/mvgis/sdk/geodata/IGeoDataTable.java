/*
 * Extends the table contract with feature access for spatial data: a geometry type, an overall
 * extent, and queries that return the indices of features hit by an envelope or a coordinate,
 * which getFeatures then turns into features.
 */
package com.ralladex.mvgis.sdk.geodata;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.util.List;

public interface IGeoDataTable extends IDataTable {
    GeometryType getGeometryType();

    Feature getFeature(int idx) throws IOException;

    Envelope getExtent();

    List<Integer> getIntersectingFeatureIndicesWith(Envelope envelope) throws IOException;

    List<Integer> getIntersectingFeatureIndicesWith(Coordinate coordinate) throws IOException;

    List<Integer> getEnvelopeIntersectingFeatureIndicesWith(Envelope envelope) throws IOException;

    List<Feature> getFeatures(List<Integer> indices) throws IOException;

    Geometry getGeometry(int idx) throws IOException;

    DataRow getAttributes(int idx);
}
