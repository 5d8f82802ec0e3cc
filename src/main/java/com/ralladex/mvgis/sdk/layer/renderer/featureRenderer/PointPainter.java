/*
 * Draws a point feature as a Drawable marker centered on the point's screen position. draw
 * converts the map coordinate to screen space and sizes the marker from the paint info, or from an
 * integer resource named marker_default_size. It converts sizes and offsets from dp to pixels,
 * then sets the marker's bounds, color filter and alpha before drawing it. The path draw, the
 * coordinate-buffer draw and toPath throw UnsupportedOperationException.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.ralladex.mvgis.sdk.MVApp;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.nio.DoubleBuffer;
import java.util.List;

/**
 * Handles drawing of point geometries, given
 * the projection of map coordinates
 * to screen coordinates and feature drawing info.
 */
public class PointPainter extends FeaturePainter {

    /**
     * Converts density-independent pixels to screen pixels using the application's display
     * metrics; for example, 24 dp becomes 48 px at density 2.
     */
    private float dpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, MVApp.getApp().getResources().getDisplayMetrics());
    }

    @Override
    public void draw(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {
        Point point = (Point) geometry;

        PointF screenPoint = convert(point.getX(), point.getY(), targetExt, screenRect);

        Drawable marker = featurePaintInfo.getMarker();
        Log.d("ABCDE",marker==null?"NULL":"NOT NULL");

        float widthInPx;
        float heightInPx;

        // The default size is used only when both width and height are unset; otherwise both
        // values are read.
        if (featurePaintInfo.getMarkerWidth() == null && featurePaintInfo.getMarkerHeight() == null) {
            Resources resources = MVApp.getApp().getResources();
            // The resource is looked up by name in the application's package, and its one value
            // serves as both width and height.
            int defaultSize = resources.getInteger(resources.getIdentifier("marker_default_size", "integer", MVApp.getApp().getPackageName()));

            widthInPx = dpToPixel(defaultSize);
            heightInPx = dpToPixel(defaultSize);
        } else {
            widthInPx = dpToPixel(featurePaintInfo.getMarkerWidth());
            heightInPx = dpToPixel(featurePaintInfo.getMarkerHeight());
        }

        // A missing offset counts as zero.
        float offsetXinPx = featurePaintInfo.getMarkerOffsetX() != null ? dpToPixel(featurePaintInfo.getMarkerOffsetX().floatValue()) : 0;
        float offsetYinPx = featurePaintInfo.getMarkerOffsetY() != null ? dpToPixel(featurePaintInfo.getMarkerOffsetY().floatValue()) : 0;

        // Subtracting half the size centers the marker on the point before the offset shifts it.
        // With the point at (100, 200), a 64 by 64 px size and no offset, the bounds are (68, 168,
        // 132, 232).
        int x = Math.round(screenPoint.x - widthInPx / 2 + offsetXinPx);
        int y = Math.round(screenPoint.y - heightInPx / 2 + offsetYinPx);

        try {
            marker.setBounds(x, y, x + Math.round(widthInPx), y + Math.round(heightInPx));
        } catch (Exception e) {
        }

        if (featurePaintInfo.getFillColor() != null)
            marker.setColorFilter(featurePaintInfo.getFillColor(), PorterDuff.Mode.DST);

        marker.setAlpha(featurePaintInfo.getAlpha());

        marker.draw(canvas);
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
