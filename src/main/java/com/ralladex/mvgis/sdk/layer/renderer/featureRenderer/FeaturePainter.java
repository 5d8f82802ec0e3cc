/*
 * Base for the per-geometry-type painters that FeatureRenderer picks. It supplies the
 * map-to-screen transform and helpers that build an android Path from a JTS Coordinate array or an
 * interleaved x,y DoubleBuffer, either projected into screenRect or left in raw coordinates.
 * Subclasses implement the draw overloads and toPath(Geometry), and they reuse the shared paint
 * objects.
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

import java.nio.DoubleBuffer;
import java.util.List;

abstract class FeaturePainter {
	public abstract void draw(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo);

	public abstract void draw(List<DoubleBuffer> coords, Canvas canvas, Envelope targetExt, Rect screenRect, Paint paint);

	public abstract void draw(Path path, Canvas canvas, Envelope targetExt, Rect screenRect, FeaturePaintInfo featurePaintInfo);

	/**
	 * One Paint per painter instance, reused for every feature, so each draw call must set all the
	 * properties it relies on.
	 */
	protected Paint paint = new Paint();
	protected Paint labelPaint = new Paint();

	public PointF convert(Coordinate coord, Envelope targetExt, Rect screenRect) {
		return convert(coord.x, coord.y, targetExt, screenRect);
	}

	// Maps map coordinates inside targetExt to screen pixels (y axis flipped).
	public PointF convert(double x, double y, Envelope targetExt, Rect screenRect) {
		// Example: with extent x 0..100, y 0..100 and a screen rect at (0,0) that is 500x400, the
		// point (20,75) maps to X = 20/100*500 = 100 and Y = (100-75)/100*400 = 100.
		float X = (float) (screenRect.left + (x - targetExt.getMinX()) / targetExt.getWidth() * screenRect.width());
		float Y = (float) (screenRect.top + (targetExt.getMaxY() - y) / targetExt.getHeight() * screenRect.height());
		return new PointF(X, Y);
	}

	/**
	 * coords must hold at least one point; the first opens the path and each later point adds a
	 * straight segment.
	 */
	public Path toPath(Coordinate[] coords, Envelope targetExt, Rect screenRect) {
		Path path = new Path();
		PointF pf = convert(coords[0], targetExt, screenRect);
		path.moveTo(pf.x, pf.y);
		for (int i = 1; i < coords.length; i++) {
			pf = convert(coords[i], targetExt, screenRect);
			path.lineTo(pf.x, pf.y);
		}
		return path;
	}

	/**
	 * No projection: coordinates go into the path as they are, narrowed to float.
	 */
	public Path toPath(Coordinate[] coords) {
		Path path = new Path();
		path.moveTo((float) coords[0].x, (float) coords[0].y);
		for (int i = 1; i < coords.length; i++) {
			path.lineTo((float) coords[i].x, (float) coords[i].y);
		}
		return path;
	}

	public Path toPath(DoubleBuffer coords, Envelope targetExt, Rect screenRect) {
		Path path = new Path();
		// Java evaluates arguments left to right, so the first get() is x and the second is y. The
		// buffer is consumed from its current position and must hold at least one pair and an even
		// count of values.
		PointF pf = convert(coords.get(), coords.get(), targetExt, screenRect);
		path.moveTo(pf.x, pf.y);
		while (coords.hasRemaining()) {
			pf = convert(coords.get(), coords.get(), targetExt, screenRect);
			path.lineTo(pf.x, pf.y);
		}
		return path;
	}

	public Path toPath(DoubleBuffer coords) {
		Path path = new Path();
		path.moveTo((float) coords.get(), (float) coords.get());
		while (coords.hasRemaining()) {
			path.lineTo((float) coords.get(), (float) coords.get());
		}
		return path;
	}

	public abstract Path toPath(Geometry geometry);

	/**
	 * Starts a new subpath inside an existing Path, so multi-part geometries can be collected into
	 * one Path.
	 */
	protected void addCoordsToPath(Path path, Coordinate[] coordinates) {
		path.moveTo((float) coordinates[0].x, (float) coordinates[0].y);
		for (int i = 1; i < coordinates.length; i++) {
			path.lineTo((float) coordinates[i].x, (float) coordinates[i].y);
		}
	}

	public void drawLabel(Geometry geometry, Canvas canvas, Envelope targetExt, Rect screenRect, String label, Integer labelColor, Integer outlineColor, Float outlineWidth,
			Float labelSz) {

	}

}
