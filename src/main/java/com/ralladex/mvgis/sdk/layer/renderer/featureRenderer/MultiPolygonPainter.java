/*
 * Paints multi-polygons either member by member through a shared PolygonPainter, or as one
 * combined Path. toPath appends each polygon's exterior ring and holes as closed subpaths of a
 * single Path with even-odd filling, and draw(Path, ...) fills and then strokes that path. Labels
 * are drawn once per member polygon, so a label appears at each member's centroid. The
 * coordinate-buffer draw splits its list so that each buffer reaches PolygonPainter as its own
 * one-element list.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles painting of multi-polygon geometries.
 * The current implementation is able to handle
 * interior rings.
 */
class MultiPolygonPainter extends FeaturePainter {

    /**
     * Shared delegate for per-polygon drawing and labeling.
     */
    private PolygonPainter drawer = new PolygonPainter();

    @Override
    public void draw(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {

        MultiPolygon mp = (MultiPolygon) geometry;

        for (int i = 0; i < mp.getNumGeometries(); i++) {

            Polygon polygon = (Polygon) mp.getGeometryN(i);

            drawer.draw(polygon, canvas, targetExt, screenRect, featurePaintInfo);

        }

    }

    @Override
    public void drawLabel(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, String label, Integer labelColor, Integer outlineColor, Float outlineWidth, Float labelSz) {

        MultiPolygon mp = (MultiPolygon) geometry;

        for (int i = 0; i < mp.getNumGeometries(); i++) {

            Polygon polygon = (Polygon) mp.getGeometryN(i);

            drawer.drawLabel(polygon, canvas, targetExt, screenRect, label, labelColor, outlineColor, outlineWidth, labelSz);

        }

    }

    @Override
    public void draw(Path path, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {

        // A null paint info draws nothing.
        if (featurePaintInfo != null) {

            if (featurePaintInfo.getFillColor() != null) {

                // The fill runs first so the stroke that follows lands on top of it. Alpha is set
                // after setColor, which would otherwise reset it.
                paint.setStrokeWidth(0);
                paint.setColor(featurePaintInfo.getFillColor());
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(featurePaintInfo.getAlpha());

                canvas.drawPath(path, paint);
            }

            if (featurePaintInfo.getStrokeColor() != null) {

                // The paint info's stroke width is multiplied by 300 here, so a width of 2 gives a
                // stroke width of 600.
                paint.setStrokeWidth(featurePaintInfo.getStrokeWidth() * 300);
                paint.setColor(featurePaintInfo.getStrokeColor());
                paint.setStyle(Paint.Style.STROKE);
                paint.setAlpha(featurePaintInfo.getAlpha());

                canvas.drawPath(path, paint);
            }

        }

    }

    @Override
    public void draw(List<DoubleBuffer> coordsList, Canvas canvas, Envelope targetExt, Rect screenRect, Paint pnt) {

        // PolygonPainter's coordinate-buffer draw reads only the first list entry, so wrapping
        // each buffer separately makes every buffer get drawn.
        for (DoubleBuffer coords : coordsList) {
            List<DoubleBuffer> tempList = new ArrayList<>();
            tempList.add(coords);
            drawer.draw(tempList, canvas, targetExt, screenRect, pnt);
        }

    }

    @Override
    public Path toPath(Geometry geometry) {

        Path path = new Path();
        MultiPolygon mp = (MultiPolygon) geometry;

        for (int i = 0; i < mp.getNumGeometries(); i++) {
            Polygon polygon = (Polygon) mp.getGeometryN(i);
            addPolygonToPath(path, polygon);
        }

        // With even-odd filling, holes stay empty, and areas where two member polygons overlap are
        // also left unfilled.
        path.setFillType(Path.FillType.EVEN_ODD);

        return path;

    }

    private void addPolygonToPath(Path path, Polygon polygon) {

        // deal with exterior
        Coordinate[] extRing = polygon.getExteriorRing().getCoordinates();
        addCoordsToPath(path, extRing);
        // Closing each ring before the next one starts keeps the rings from being joined to each
        // other.
        path.close();

        // deal with holes
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            Coordinate[] intRing = polygon.getInteriorRingN(i).getCoordinates();
            addCoordsToPath(path, intRing);
            path.close();
        }
    }

}
