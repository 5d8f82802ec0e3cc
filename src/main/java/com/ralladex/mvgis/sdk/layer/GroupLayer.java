/*
 * Groups child layers into one layer whose extent is the union of theirs, and passes drawing, task
 * preparation and clearing to each child in list order. Every draw path first applies the same
 * gates: the group must be visible, its extent must meet the target extent, and the
 * map-units-per-pixel resolution must fall inside its optional limits. Definitions are rebuilt
 * recursively from the children, and parceling writes each child after a type name that the
 * reading constructor uses to pick its class.
 */
package com.ralladex.mvgis.sdk.layer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;

import com.ralladex.mvgis.sdk.layer.featureLayer.FeatureLayer;
import com.ralladex.mvgis.sdk.layer.tileLayer.TileLayer;
import com.ralladex.mvgis.sdk.mapDocument.LayerDef;
import com.ralladex.mvgis.sdk.mapDocument.LayerType;
import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class GroupLayer extends Layer {

    // 멤버 그룹레이어에 포함된 레이어들
    private List<Layer> layers = new ArrayList<Layer>();

    public int getLayerCount() {
        return layers.size();
    }

    public GroupLayer() {
    }

    /**
     * Reads what writeToParcel writes: the base Layer fields, a child count, then for each child a
     * type name followed by the child itself; a name other than the three known ones reads nothing
     * more for that entry.
     */
    protected GroupLayer(Parcel in) {
        super(in);

        int layerCount = in.readInt();
        for (int idx = 0; idx < layerCount; idx++) {
            String layerClass = in.readString();
            if ("GroupLayer".equals(layerClass)) {
                GroupLayer groupLayer = in.readParcelable(GroupLayer.class.getClassLoader());
                layers.add(groupLayer);
            } else if ("FeatureLayer".equals(layerClass)) {
                FeatureLayer featureLayer = in.readParcelable(FeatureLayer.class.getClassLoader());
                layers.add(featureLayer);
            } else if ("TileLayer".equals(layerClass)) {
                TileLayer tileLayer = in.readParcelable(TileLayer.class.getClassLoader());
                layers.add(tileLayer);
            }
        }
    }

    /**
     * Duplicates are found through List.contains, so by equals, and rejected. getExtent returns a
     * copy, so the grown envelope must be written back with setExtent; e.g. a group at x 0..10, y
     * 0..10 plus a child at x 5..20, y -5..5 becomes x 0..20, y -5..10.
     */
    public void add(Layer layer) {
        if (!layers.contains(layer)) {
            layers.add(layer);
            if (getExtent() == null) {
                setExtent(layer.getExtent());
            } else {
                Envelope env = getExtent();
                env.expandToInclude(layer.getExtent());
                setExtent(env);
            }
        } else {
            throw new IllegalArgumentException("이미 포함된 레이어");
        }
    }

    public Layer getLayer(int i) {
        return layers.get(i);
    }

    /**
     * Same duplicate check and extent growth as add(Layer), but the index fixes the child's place
     * in draw and prepare order; an index outside 0..size throws before the extent changes.
     */
    public void add(int index, Layer layer) {
        if (!layers.contains(layer)) {
            layers.add(index, layer);
            if (getExtent() == null) {
                setExtent(layer.getExtent());
            } else {
                Envelope env = getExtent();
                env.expandToInclude(layer.getExtent());
                setExtent(env);
            }
        } else {
            throw new IllegalArgumentException("이미 포함된 레이어");
        }
    }

    @Override
    public void draw(Canvas canvas, Envelope targetExt, Rect screenRect) {

        // 대상범위와 레이어범위 비교; a group with no loaded child has no extent and draws nothing.
        if(!isVisible()) {
            return;
        }
        if (getExtent() == null || !targetExt.intersects(getExtent())) {
            return;
        }

        // 스케일(dpi) 체크
        double drawResolution = targetExt.getWidth() / screenRect.width();
        if (getMinResolution() != null && drawResolution < getMinResolution()) {
            return;
        }
        if (getMaxResolution() != null && drawResolution > getMaxResolution()) {
            return;
        }

        // Children are drawn in list order on the same canvas.
        for (Layer layer : layers) {
            layer.draw(canvas, targetExt, screenRect);
        }
    }

    @Override
    public void clearDrawingTasks() {
        for (Layer layer : layers) {
            layer.clearDrawingTasks();
        }

    }

    /**
     * Unlike draw, a failed gate clears the children's tasks instead of just returning, so tasks
     * prepared for an earlier view are not kept once the group is no longer shown.
     */
    @Override
    public void prepareDraw(int drawingSeq, Envelope targetExt, Rect screenRect) {

        // 대상범위와 레이어범위 비교
        boolean doNotDraw = false;
        if(!isVisible()) {
            doNotDraw = true;
        }
        if (getExtent() == null || !targetExt.intersects(getExtent())) {
            doNotDraw = true;
        }

        // 스케일(dpi) 체크
        double drawResolution = targetExt.getWidth() / screenRect.width();
        if (getMinResolution() != null && drawResolution < getMinResolution()) {
            doNotDraw = true;
        }
        if (getMaxResolution() != null && drawResolution > getMaxResolution()) {
            doNotDraw = true;
        }

        if(doNotDraw) {
            clearDrawingTasks();
            return;
        }

        for (Layer layer : layers) {
            layer.prepareDraw(drawingSeq, targetExt, screenRect);
        }
    }

    /**
     * Children are loaded and added before the group's own settings, so the group's extent is
     * built from theirs; an IOException from any child escapes and stops the load.
     */
    @Override
    protected void loadOf(LayerDef layerDef) throws IOException {
        for (LayerDef def : layerDef.getLayers()) {
            add(Layer.load(def));
        }
        setName(layerDef.getName());
        setVisible(layerDef.isVisible());
        setMaxResolution(layerDef.getMaxResolution());
        setMinResolution(layerDef.getMinResolution());
    }

    /**
     * Used by the path-resolving Layer.load; a child that fails is printed and skipped, so the
     * group keeps only the children that loaded and its extent covers just those.
     */
    protected void loadOf(String parentDirOfDataPath, LayerDef layerDef) throws IOException {
        for (LayerDef def : layerDef.getLayers()) {
            try {
                Layer layer = Layer.load(parentDirOfDataPath,def);
                add(layer);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        setName(layerDef.getName());
        setVisible(layerDef.isVisible());
        setMaxResolution(layerDef.getMaxResolution());
        setMinResolution(layerDef.getMinResolution());
    }

    /**
     * Built recursively from each child's definition; the extent is not stored, because loading
     * rebuilds it through add.
     */
    @Override
    public LayerDef getDefinition() {
        LayerDef def = new LayerDef(LayerType.GroupLayer);
        def.setName(getName());
        def.setVisible(isVisible());
        def.setMaxResolution(getMaxResolution());
        def.setMinResolution(getMinResolution());
        List<LayerDef> subLayerDefs = new ArrayList<LayerDef>();
        for (Layer layer : layers) {
            LayerDef subLayerDef = layer.getDefinition();
            subLayerDefs.add(subLayerDef);
        }
        def.setLayers(subLayerDefs);
        return def;
    }

    /**
     * On a failed gate it returns without clearing tasks. The cancel flag is checked before each
     * child, so after cancel() the children not yet started are skipped, while a child already
     * running finishes its call.
     */
    @Override
    public void prepareDraw(int drawingSeq, Envelope targetExt, Rect screenRect, Queue<DrawingTask> queue, CancelDrawing cancelDrawing) {

        // 대상범위와 레이어범위 비교
        if(!isVisible()) {
            return;
        }
        if (getExtent() == null || !targetExt.intersects(getExtent())) {
            return;
        }

        // 스케일(dpi) 체크
        double drawResolution = targetExt.getWidth() / screenRect.width();
        if (getMinResolution() != null && drawResolution < getMinResolution()) {
            return;
        }
        if (getMaxResolution() != null && drawResolution > getMaxResolution()) {
            return;
        }

        for (Layer layer : layers) {
            if(cancelDrawing.isCancelled()) {
                break;
            }
            layer.prepareDraw(drawingSeq, targetExt, screenRect, queue, cancelDrawing);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild a GroupLayer from a parcel through the protected constructor.
     */
    public static final Creator<GroupLayer> CREATOR = new Creator<GroupLayer>() {
        @Override
        public GroupLayer createFromParcel(Parcel in) {
            return new GroupLayer(in);
        }

        @Override
        public GroupLayer[] newArray(int size) {
            return new GroupLayer[size];
        }
    };

    /**
     * Base fields go first, in the order the constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeInt(layers.size());
        for (int idx = 0; idx < layers.size(); idx++) {
            Layer layer = layers.get(idx);
            if (layer instanceof GroupLayer) {
                parcel.writeString("GroupLayer");
                parcel.writeParcelable(layer, 0);
            } else if (layer instanceof FeatureLayer) {
                parcel.writeString("FeatureLayer");
                parcel.writeParcelable(layer, 0);
            } else if (layer instanceof TileLayer) {
                parcel.writeString("TileLayer");
                parcel.writeParcelable(layer, 0);
            }
        }
    }
}
