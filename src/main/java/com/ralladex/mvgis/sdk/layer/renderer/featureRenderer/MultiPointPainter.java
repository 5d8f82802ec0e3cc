/*
 * Draws a multi-point by passing each member point, one at a time, to a PointPainter with the same
 * extent, screen rectangle and paint info, so every point gets the same marker. The path draw, the
 * coordinate-buffer draw and toPath all throw UnsupportedOperationException, which leaves the
 * geometry draw as the only usable route.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPoint;

import java.nio.DoubleBuffer;
import java.util.List;

public class MultiPointPainter extends FeaturePainter {

    /**
     * A single PointPainter is reused for every member point.
     */
    private PointPainter drawer = new PointPainter();

    @Override
    public void draw(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {

        MultiPoint mp = (MultiPoint) geometry;

        for (int i = 0; i < mp.getNumGeometries(); i++) {

            Geometry subGeometry = mp.getGeometryN(i);

            drawer.draw(subGeometry, canvas, targetExt, screenRect, featurePaintInfo);

        }

    }

    @Override
    public void draw(Path path, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void draw(List<DoubleBuffer> coordsList, Canvas canvas, Envelope targetExt, Rect screenRect, Paint pnt) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Path toPath(Geometry geometry) {
        throw new UnsupportedOperationException();
    }

}
