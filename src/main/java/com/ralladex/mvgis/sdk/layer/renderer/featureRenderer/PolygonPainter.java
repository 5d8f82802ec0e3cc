/*
 * Paints single polygons, holes included, by turning their rings into Android Paths. The private
 * toPath converts every ring coordinate to screen space through convert, while the public toPath
 * builds the path with addCoordsToPath; both close each ring and use even-odd filling so holes
 * stay empty. draw(Geometry, ...) and draw(Path, ...) fill first and stroke second with the shared
 * paint field, and drawLabel writes text at the polygon's centroid. The coordinate-buffer draw
 * uses only the first buffer of its list, with the caller's paint.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.nio.DoubleBuffer;
import java.util.List;

/**
 * Handles painting of single polygon geometries,
 * including their interior rings.
 */
class PolygonPainter extends FeaturePainter {

    /**
     * Builds a screen-space path for draw(Geometry, ...): the exterior ring first, then each
     * interior ring as its own closed subpath.
     */
    private Path toPath(Polygon polygon, Envelope targetExt, Rect screenRect) {

        Path path = new Path();

        Coordinate[] extRing = polygon.getExteriorRing().getCoordinates();

        PointF pf = convert(extRing[0], targetExt, screenRect);
        // moveTo opens the ring, and the remaining points from index 1 are joined to it with
        // lineTo.
        path.moveTo(pf.x, pf.y);

        for (int i = 1; i < extRing.length; i++) {
            pf = convert(extRing[i], targetExt, screenRect);
            path.lineTo(pf.x, pf.y);
        }

        // Closing joins the last point back to the first and ends the subpath, so the next moveTo
        // starts a separate ring.
        path.close();

        // holes
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {

            Coordinate[] intRing = polygon.getInteriorRingN(i).getCoordinates();

            pf = convert(intRing[0], targetExt, screenRect);
            path.moveTo(pf.x, pf.y);

            for (int j = 0; j < intRing.length; j++) {
                pf = convert(intRing[j], targetExt, screenRect);
                path.lineTo(pf.x, pf.y);
            }

            path.close();

        }

        // Even-odd filling leaves an area empty when it is enclosed by an even number of rings,
        // which is what lets holes show through.
        path.setFillType(Path.FillType.EVEN_ODD);

        return path;

    }

    @Override
    public void draw(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {

        // A null paint info draws nothing.
        if (featurePaintInfo != null) {

            Polygon polygon = (Polygon) geometry;

            Path path = toPath(polygon, targetExt, screenRect);

            // The fill is drawn before the stroke so the outline stays visible on top, and a null
            // fill or stroke color skips that pass. Alpha is set after setColor because setColor
            // replaces the alpha channel.
            if (featurePaintInfo.getFillColor() != null) {

                paint.setStrokeWidth(0);
                paint.setColor(featurePaintInfo.getFillColor());
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(featurePaintInfo.getAlpha());

                canvas.drawPath(path, paint);
            }

            if (featurePaintInfo.getStrokeColor() != null) {

                paint.setStrokeWidth(featurePaintInfo.getStrokeWidth());
                paint.setColor(featurePaintInfo.getStrokeColor());
                paint.setStyle(Paint.Style.STROKE);
                paint.setAlpha(featurePaintInfo.getAlpha());

                canvas.drawPath(path, paint);
            }

        }

    }

    @Override
    public void drawLabel(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, String label, Integer labelColor, Integer outlineColor, Float outlineWidth, Float labelSz) {

        Polygon polygon = (Polygon) geometry;

        // The centroid is computed in map coordinates and then converted to a screen point; for a
        // non-convex polygon it can fall outside the shape.
        Point pt = polygon.getCentroid();

        PointF labelLoc = convert(pt.getX(), pt.getY(), targetExt, screenRect);

        // The outline pass uses a stroked style and runs first, so the filled text drawn
        // afterwards sits on top of it.
        if (outlineColor != null && outlineWidth != null && outlineWidth > 0f) {

            // OR-ing with 0xff000000 forces the label to be fully opaque; for example, 0x00336699
            // becomes 0xff336699.
            labelPaint.setColor(0xff000000 | outlineColor);
            labelPaint.setAntiAlias(true);
            labelPaint.setTextSize(labelSz);
            labelPaint.setStrokeWidth(outlineWidth);
            labelPaint.setStyle(Paint.Style.STROKE);

            canvas.drawText(label, labelLoc.x, labelLoc.y, labelPaint);
        }

        // Text is drawn only when both a color and a size are given.
        if (labelColor != null && labelSz != null) {

            labelPaint.setColor(0xff000000 | labelColor);
            labelPaint.setAntiAlias(true);
            labelPaint.setTextSize(labelSz);
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(label, labelLoc.x, labelLoc.y, labelPaint);
        }

    }

    @Override
    public void draw(Path path, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {

        if (featurePaintInfo != null) {

            if (featurePaintInfo.getFillColor() != null) {

                paint.setStrokeWidth(0);
                paint.setColor(featurePaintInfo.getFillColor());
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(featurePaintInfo.getAlpha());

                canvas.drawPath(path, paint);
            }

            if (featurePaintInfo.getStrokeColor() != null) {

                paint.setStrokeWidth(featurePaintInfo.getStrokeWidth());
                paint.setColor(featurePaintInfo.getStrokeColor());
                paint.setStyle(Paint.Style.STROKE);
                paint.setAlpha(featurePaintInfo.getAlpha());

                canvas.drawPath(path, paint);
            }

        }

    }

    @Override
    public void draw(List<DoubleBuffer> coordsList, Canvas canvas, Envelope targetExt, Rect screenRect, Paint pnt) {

        // Only the first buffer is used, and MultiPolygonPainter relies on this by passing one
        // buffer per call.
        Path path = toPath(coordsList.get(0), targetExt, screenRect);
        path.close();
        canvas.drawPath(path, pnt);

    }

    @Override
    public Path toPath(Geometry geometry) {

        Polygon polygon = (Polygon) geometry;

        Path path = new Path();

        Coordinate[] extRing = polygon.getExteriorRing().getCoordinates();

        addCoordsToPath(path, extRing);
        path.close();

        // holes
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            Coordinate[] intRing = polygon.getInteriorRingN(i).getCoordinates();
            addCoordsToPath(path, intRing);
            path.close();
        }

        path.setFillType(Path.FillType.EVEN_ODD);

        return path;

    }

}
