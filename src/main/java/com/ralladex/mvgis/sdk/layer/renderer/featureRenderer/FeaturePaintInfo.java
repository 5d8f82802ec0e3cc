/*
 * Holds the drawing style of a feature: stroke and fill colors, stroke width, alpha, an optional
 * marker icon with its size and offset, visibility and a label. It is saved by XStream under the
 * aliases shown and passed through Parcels as nullable values encoded as strings. The marker
 * Drawable itself is never serialized; it is rebuilt from markerId by setMarkerId or
 * prepareMarker. getShape turns the style into a small Drawable sample for line and polygon
 * geometries.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import com.ralladex.mvgis.sdk.R;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;

import com.ralladex.mvgis.sdk.MVApp;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

@XStreamAlias("FeaturePaintInfo")
public class FeaturePaintInfo implements Parcelable {

	/**
	 * Nullable; the getter forces the alpha byte to ff, so only the RGB bits stored here matter.
	 */
	@XStreamAlias("StrokeColor")
	private Integer strokeColor = Color.BLUE;
	@XStreamAlias("FillColor")
	private Integer fillColor = Color.WHITE;
	@XStreamAlias("StrokeWidth")
	private float strokeWidth = 1;
	@XStreamAlias("Alpha")
	private int alpha = 255;
	@XStreamAlias("MarkerId")
	private Integer markerId = null;
	/**
	 * Built from markerId at run time, so it is null after XStream or Parcel restore until
	 * prepareMarker runs.
	 */
	@XStreamOmitField
	private Drawable marker;
	@XStreamAlias("MarkerWidth")
	private Float markerWidth;
	@XStreamAlias("MarkerHeight")
	private Float markerHeight;
	@XStreamAlias("MarkerOffsetX")
	private Float markerOffsetX;
	@XStreamAlias("MarkerOffsetY")
	private Float markerOffsetY;

	@XStreamAlias("Visible")
	private Boolean visible = true;

	@XStreamAlias("Label")
	private String label;

	public FeaturePaintInfo() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a null string means the
	 * nullable field was null, so visible can come back as null here as well.
	 */
	private FeaturePaintInfo(Parcel in) {
		String tmpStrokeColor = in.readString();
		this.strokeColor = (tmpStrokeColor == null ? null : Integer.parseInt(tmpStrokeColor));
		String tmpFillColor = in.readString();
		this.fillColor = (tmpFillColor == null ? null : Integer.parseInt(tmpFillColor));
		this.strokeWidth = in.readFloat();
		this.alpha = in.readInt();
		String tmpMarkerId = in.readString();
		this.markerId = tmpMarkerId == null ? null : Integer.parseInt(tmpMarkerId);
		String tmpMarkerWidth = in.readString();
		this.markerWidth = tmpMarkerWidth == null ? null : Float.parseFloat(tmpMarkerWidth);
		String tmpMarkerHeight = in.readString();
		this.markerHeight = tmpMarkerHeight == null ? null : Float.parseFloat(tmpMarkerHeight);
		String tmpMarkerOffsetX = in.readString();
		this.markerOffsetX = tmpMarkerOffsetX == null ? null : Float.parseFloat(tmpMarkerOffsetX);
		String tmpMarkerOffsetY = in.readString();
		this.markerOffsetY = tmpMarkerOffsetY == null ? null : Float.parseFloat(tmpMarkerOffsetY);
		String tmpVisible = in.readString();
		this.visible = tmpVisible == null ? null : Boolean.parseBoolean(tmpVisible);
	}

	// Always returned fully opaque; transparency is applied separately via alpha.
	public Integer getStrokeColor() {
		// For example, a stored 0x800000FF is returned as 0xFF0000FF.
		return strokeColor == null ? null : strokeColor | 0xff000000;
	}

	public void setStrokeColor(Integer strokeColor) {
		this.strokeColor = strokeColor;
	}

	public Integer getFillColor() {
		// Same masking as the stroke color: the stored alpha byte is replaced with ff.
		return fillColor == null ? null : fillColor | 0xff000000;
	}

	public void setFillColor(Integer fillColor) {
		this.fillColor = fillColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public Integer getMarkerId() {
		return markerId;
	}

	public void setMarkerId(Integer markerId) {
		this.markerId = markerId;
		// Loads the marker Drawable straight away; when the new id is null, setMarker leaves the
		// current drawable as it is.
		setMarker();
	}

	// Loads the drawable resource named "marker_NNNN" for the current marker id.
	private void setMarker() {
		if (markerId != null) {
			// %04d pads to at least four digits: id 7 gives "marker_0007" and id 12345 gives
			// "marker_12345".
			String resStr = String.format("marker_%04d", markerId);
			Integer resId = MVApp.getId(resStr, R.drawable.class);
			// A null id means no drawable of that name exists, and the marker is cleared.
			if (resId != null) {
				marker = AppCompatResources.getDrawable(MVApp.getApp(), resId);
			} else {
				marker = null;
			}
		}
	}

	public Float getMarkerWidth() {
		return markerWidth;
	}

	public void setMarkerWidth(Float markerWidth) {
		this.markerWidth = markerWidth;
	}

	public Float getMarkerHeight() {
		return markerHeight;
	}

	public void setMarkerHeight(Float markerHeight) {
		this.markerHeight = markerHeight;
	}

	public Float getMarkerOffsetX() {
		return markerOffsetX;
	}

	public void setMarkerOffsetX(Float markerOffsetX) {
		this.markerOffsetX = markerOffsetX;
	}

	public Float getMarkerOffsetY() {
		return markerOffsetY;
	}

	public void setMarkerOffsetY(Float markerOffsetY) {
		this.markerOffsetY = markerOffsetY;
	}

	public Drawable getMarker() {
		return marker;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Lines get a diagonal stroke sample, and polygons get a rectangle filled with the fill color,
	 * with a 2-pixel outline and this alpha. Any other geometry type, such as points, returns
	 * null. A null color becomes Color.TRANSPARENT.
	 */
	public Drawable getShape(GeometryType geometryType) {
		Drawable shape = null;
		switch (geometryType) {
		case LineString:
		case MultiLineString:
			shape = new LineStyleDrawble(getStrokeColor() == null ? Color.TRANSPARENT : getStrokeColor(), getStrokeWidth());
			break;
		case Polygon:
		case MultiPolygon:
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.RECTANGLE);
			if (getFillColor() == null)
				gd.setColor(Color.TRANSPARENT);
			else
				gd.setColor(Color.BLACK | getFillColor());
			int strokeColor = getStrokeColor() == null ? Color.TRANSPARENT : getStrokeColor();
			gd.setStroke(2, strokeColor);
			gd.setAlpha(this.getAlpha());
			shape = gd;
			break;
		default:

			break;
		}
		return shape;
	}

	/**
	 * Minimal Drawable that draws one line in the stroke color and width; alpha and color filters
	 * passed to it have no effect.
	 */
	public class LineStyleDrawble extends Drawable {
		private Paint paint = new Paint();

		public LineStyleDrawble(int strokeColor, float lineWidth) {
			paint.setColor(strokeColor);
			paint.setStrokeWidth(lineWidth);
		}

		@Override
		public void draw(@NonNull Canvas canvas) {
			int w = getBounds().width();
			int h = getBounds().height();
			// Goes from bottom-left to top-right, measured from the canvas origin rather than from
			// the bounds offset.
			canvas.drawLine(0, h, w, 0, paint);
		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {

		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}
	}

	/**
	 * Copies the serializable style values but not the marker Drawable; the receiver's drawable
	 * stays as it was until prepareMarker or setMarkerId reloads it.
	 */
	public void copyFrom(FeaturePaintInfo fpi) {
		strokeColor = fpi.strokeColor;
		strokeWidth = fpi.strokeWidth;
		fillColor = fpi.fillColor;
		alpha = fpi.alpha;
		markerId = fpi.markerId;
		markerOffsetX = fpi.markerOffsetX;
		markerOffsetY = fpi.markerOffsetY;
		markerHeight = fpi.markerHeight;
		markerWidth = fpi.markerWidth;
		label = fpi.label;
		visible = fpi.visible;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Each nullable field is written as its toString() or null; the order must stay in step
		// with the Parcel constructor.
		parcel.writeString(this.strokeColor == null ? null : this.strokeColor.toString());
		parcel.writeString(this.fillColor == null ? null : this.fillColor.toString());
		parcel.writeFloat(this.strokeWidth);
		parcel.writeInt(this.alpha);
		parcel.writeString(this.markerId == null ? null : this.markerId.toString());
		parcel.writeString(this.markerWidth == null ? null : this.markerWidth.toString());
		parcel.writeString(this.markerHeight == null ? null : this.markerHeight.toString());
		parcel.writeString(this.markerOffsetX == null ? null : this.markerOffsetX.toString());
		parcel.writeString(this.markerOffsetY == null ? null : this.markerOffsetY.toString());
		parcel.writeString(this.visible == null ? null : this.visible.toString());

	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public FeaturePaintInfo createFromParcel(Parcel in) {
			return new FeaturePaintInfo(in);
		}

		@Override
		public FeaturePaintInfo[] newArray(int size) {
			return new FeaturePaintInfo[size];
		}
	};

	/**
	 * Resolves the drawable only when an id is set and nothing is loaded yet, so the per-draw call
	 * from FeatureRenderer does the resource lookup once per instance.
	 */
	public void prepareMarker() {
		if (markerId != null && marker == null)
			setMarker();
	}
}
