/*
 * Painter for single LineString features: it projects the line's coordinates into screen space and
 * strokes them with the stroke color, width and alpha from FeaturePaintInfo. The Path overload
 * strokes a Path that has already been built, and toPath(Geometry) builds one without projection.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;

import java.nio.DoubleBuffer;
import java.util.List;

class LineStringPainter extends FeaturePainter {


	@Override
	public void draw(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {
		// The cast expects the renderer to have chosen this painter for a LineString layer; any
		// other Geometry throws ClassCastException.
		LineString lineString = (LineString) geometry;
		Path path = toPath(lineString.getCoordinates(), targetExt, screenRect);
		paint.setStrokeWidth(featurePaintInfo.getStrokeWidth());
		// The stroke color is auto-unboxed here, so a null stroke color throws.
		paint.setColor(featurePaintInfo.getStrokeColor());
		paint.setStyle(Paint.Style.STROKE);
		// setColor also replaces Paint's alpha with the color's alpha, which the getter forces to
		// ff, so the style alpha must be set after it.
		paint.setAlpha(featurePaintInfo.getAlpha());
		canvas.drawPath(path, paint);
	}

	@Override
	public void draw(Path path, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo) {
		paint.setStrokeWidth(featurePaintInfo.getStrokeWidth());
		paint.setColor(featurePaintInfo.getStrokeColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(featurePaintInfo.getAlpha());
		canvas.drawPath(path, paint);
	}

	@Override
	public void draw(List<DoubleBuffer> coords, Canvas canvas, Envelope targetExt, Rect screenRect, Paint paint) {

	}

	@Override
	public Path toPath(Geometry geometry) {
		LineString lineString = (LineString) geometry;
		// The coordinates stay in map units; any transform to screen space is left to the caller.
		return toPath(lineString.getCoordinates());
	}

}
