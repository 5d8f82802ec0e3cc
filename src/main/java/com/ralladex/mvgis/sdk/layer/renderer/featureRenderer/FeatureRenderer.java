/*
 * Abstract renderer that draws each feature of a FeatureLayer. init picks a FeaturePainter for the
 * layer's geometry type and resolves the label column; draw then asks the subclass for the
 * feature's FeaturePaintInfo, paints the geometry and optionally its label. Settings are stored by
 * XStream with the aliases shown and parcelled in a fixed order. The painter is not serialized, so
 * init must run again after a restore before draw is used.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;

import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.ralladex.mvgis.sdk.layer.featureLayer.FeatureLayer;
import com.ralladex.mvgis.sdk.layer.renderer.Renderer;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.nio.DoubleBuffer;
import java.util.HashMap;
import java.util.List;

@XStreamAlias("FeatureRenderer")
public abstract class FeatureRenderer extends Renderer {

    @XStreamAlias("StrokeWidth")
    protected float strokeWidth = 1;

    @XStreamOmitField
    protected FeaturePainter drawer = null;

    /**
     * Defaults to -1; it is only stored, read and parcelled here, and is left for subclasses to
     * use.
     */
    @XStreamAlias("RenderingFieldIndex")
    protected int renderingFieldIndex = -1;

    /**
     * Not written to the Parcel, and recreated by readResolve when XStream leaves it null.
     */
    protected HashMap<Integer, Path> pathCache = new HashMap<>();

    @XStreamAlias("Labeling")
    protected Boolean labeling = false;

    @XStreamAlias("LabelField")
    protected String labelField;

    @XStreamAlias("LabelSize")
    protected Float labelSize;

    @XStreamAlias("LabelColor")
    protected Integer labelColor;

    @XStreamAlias("LabelOutlineColor")
    protected Integer labelOutlineColor;

    @XStreamAlias("LabelOutlineWidth")
    protected Float labelOutlineWidth;

    /**
     * Column index of labelField in the layer's data table, filled in by init.
     */
    protected int labelFieldIndex = -1;

    protected FeatureRenderer() {
    }

    /**
     * Reads fields in the same order as writeToParcel; readValue keeps the nullable boxed fields
     * nullable.
     */
    protected FeatureRenderer(Parcel parcel) {
        super(parcel);
        strokeWidth = parcel.readFloat();
        renderingFieldIndex = parcel.readInt();
        labeling = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        labelField = parcel.readString();
        labelSize = (Float) parcel.readValue(Float.class.getClassLoader());
        labelColor = (Integer) parcel.readValue(Integer.class.getClassLoader());
        labelOutlineColor = (Integer) parcel.readValue(Integer.class.getClassLoader());
        labelOutlineWidth = (Float) parcel.readValue(Float.class.getClassLoader());
        labelFieldIndex = parcel.readInt();
    }

    /**
     * Geometry types outside these six leave the current drawer unchanged.
     */
    private void setDrawer(GeometryType geometryType) {
        switch (geometryType) {
            case Point:
                drawer = new PointPainter();
                break;
            case MultiPoint:
                drawer = new MultiPointPainter();
                break;
            case LineString:
                drawer = new LineStringPainter();
                break;
            case MultiLineString:
                drawer = new MultiLineStringPainter();
                break;
            case Polygon:
                drawer = new PolygonPainter();
                break;
            case MultiPolygon:
                drawer = new MultiPolygonPainter();
                break;
            default:
                break;
        }
    }

    /**
     * Labeling stays on only when it is true and a field name is set; otherwise it is forced to
     * false, so draw never unboxes a null value.
     */
    public void init(FeatureLayer layer) {
        setDrawer(layer.getDataTable().getGeometryType());
        if (labeling != null && labeling && labelField != null) {
            labelFieldIndex = layer.getDataTable().getFieldIndex(labelField);
        } else
            labeling = false;
    }

    public Float getLabelOutlineWidth() {
        return labelOutlineWidth;
    }

    public void setLabelOutlineWidth(Float labelOutlineWidth) {
        this.labelOutlineWidth = labelOutlineWidth;
    }

    /**
     * Order: fetch the style and skip invisible features, load the marker if needed, paint the
     * geometry, then draw the label text from the label column when labeling is on and the value
     * is non-null.
     */
    public void draw(Feature feature, Canvas canvas, Envelope targetExt, Rect screenRect) {
        FeaturePaintInfo paintInfo = getDrawInfo(feature);
        if (!paintInfo.getVisible()) return;
        Geometry geometry = feature.getGeometry();

        paintInfo.prepareMarker();
        drawer.draw(geometry, canvas, targetExt, screenRect, paintInfo);
        if (labeling) {
            Object labelObj = feature.getValue(labelFieldIndex);
            if (labelObj != null) {
                drawer.drawLabel(geometry, canvas, targetExt, screenRect, labelObj.toString(), labelColor, labelOutlineColor, labelOutlineWidth, labelSize);
            }
        }
    }

    public abstract FeaturePaintInfo getDrawInfo(DataRow feature);

    /**
     * Same extent-to-pixel mapping as FeaturePainter.convert, with the y axis flipped so that maxY
     * lands on screenRect.top.
     */
    protected PointF convert(Coordinate coord, Envelope targetExt, Rect screenRect) {
        float x = (float) (screenRect.left + (coord.x - targetExt.getMinX()) / targetExt.getWidth() * screenRect.width());
        float y = (float) (screenRect.top + (targetExt.getMaxY() - coord.y) / targetExt.getHeight() * screenRect.height());
        return new PointF(x, y);
    }

    /**
     * Each inner list is one multi-part geometry and is drawn with the single-geometry overload.
     */
    public void drawMulti(List<List<DoubleBuffer>> coords, Canvas canvas, Envelope targetExt, Rect screenRect) {
        for (List<DoubleBuffer> coordBuffers : coords) {
            draw(coordBuffers, canvas, targetExt, screenRect);
        }
    }

    public void draw(List<DoubleBuffer> coords, Canvas canvas, Envelope targetExt, Rect screenRect) {
        // No Paint is supplied, so the painter must use its own paint.
        drawer.draw(coords, canvas, targetExt, screenRect, null);
    }

    public int getRenderingFieldIndex() {
        return renderingFieldIndex;
    }

    public void setRenderingFieldIndex(int renderingFieldIndex) {
        this.renderingFieldIndex = renderingFieldIndex;
    }


    // XStream skips constructors, so the cache has to be recreated after deserialization.
    private Object readResolve() {
        if (pathCache == null) {
            pathCache = new HashMap<>();
        }
        return this;
    }

    public String getLabelField() {
        return labelField;
    }

    public void setLabelField(String labelField) {
        this.labelField = labelField;
    }

    public Float getLabelSize() {
        return labelSize;
    }

    public void setLabelSize(Float labelSize) {
        this.labelSize = labelSize;
    }

    public Integer getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Integer labelColor) {
        this.labelColor = labelColor;
    }

    public Integer getLabelOutlineColor() {
        return labelOutlineColor;
    }

    public void setLabelOutlineColor(Integer labelOutlineColor) {
        this.labelOutlineColor = labelOutlineColor;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order must match the Parcel constructor; the super call writes nothing.
        super.writeToParcel(parcel, flags);
        parcel.writeFloat(this.strokeWidth);
        parcel.writeInt(this.renderingFieldIndex);
        parcel.writeValue(this.labeling);
        parcel.writeString(this.labelField);
        parcel.writeValue(this.labelSize);
        parcel.writeValue(this.labelColor);
        parcel.writeValue(this.labelOutlineColor);
        parcel.writeValue(this.labelOutlineWidth);
        parcel.writeInt(this.labelFieldIndex);
    }
}
