/*
 * Paints a multi-linestring in one of two ways: by handing each member line to a shared
 * LineStringPainter, or by stroking a single Path built by toPath. toPath starts the path from the
 * first line through LineStringPainter.toPath and appends each later line as its own subpath. All
 * lines therefore end up in one Path, which draw(Path, ...) strokes with one set of paint
 * settings.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.nio.DoubleBuffer;
import java.util.List;

/**
 * Handles painting of multi-linestring geometries.
 */
class MultiLineStringPainter extends FeaturePainter {
    /**
     * One helper instance is reused for every member line and for the first line in toPath.
     */
    private LineStringPainter lineStringDrawer = new LineStringPainter();

    @Override
    public void draw(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {

        MultiLineString mls = (MultiLineString) geometry;

        for (int i = 0; i < mls.getNumGeometries(); i++) {

            LineString ls = (LineString) mls.getGeometryN(i);

            lineStringDrawer.draw(ls, canvas, targetExt, screenRect, featurePaintInfo);

        }

    }

    @Override
    public void draw(Path path, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {

        // paint is an inherited field reused between calls, so every setting is reapplied here.
        // Alpha is set after setColor because setColor also replaces the alpha channel.
        paint.setStrokeWidth(featurePaintInfo.getStrokeWidth());
        paint.setColor(featurePaintInfo.getStrokeColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(featurePaintInfo.getAlpha());
        canvas.drawPath(path, paint);

    }

    @Override
    public void draw(List<DoubleBuffer> coordsList, Canvas canvas, Envelope targetExt, Rect screenRect, Paint pnt) {

        // not implemented

    }

    @Override
    public Path toPath(Geometry geometry) {

        MultiLineString mls = (MultiLineString) geometry;

        LineString ls = (LineString) mls.getGeometryN(0);
        Path path = lineStringDrawer.toPath(ls);

        for (int i = 1; i < mls.getNumGeometries(); i++) {

            ls = (LineString) mls.getGeometryN(i);

            Coordinate[] coords = ls.getCoordinates();

            // moveTo starts a new subpath, so the last point of the previous line is not joined to
            // this line's first point.
            path.moveTo((float) coords[0].x, (float) coords[0].y);

            // Coordinates are added as raw map values cast to float, with no screen conversion in
            // this loop.
            for (int j = 1; j < coords.length; j++)
                path.lineTo((float) coords[j].x, (float) coords[j].y);

        }

        return path;

    }

}
