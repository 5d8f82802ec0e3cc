/*
 * Defines the base of every map layer: name, extent, renderer, optional resolution limits,
 * visibility and a tag, plus a drawing-task list with its lock. The static load methods build a
 * FeatureLayer, TileLayer or GroupLayer from a LayerDef according to its layer type, then let that
 * subclass read the definition through loadOf; the overload that takes a path first resolves data
 * sources on disk. Parceling writes the base fields in a fixed order that the Parcel constructor
 * reads back in the same order, and GroupLayer appends its children after them.
 */
package com.ralladex.mvgis.sdk.layer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralladex.mvgis.sdk.layer.featureLayer.FeatureLayer;
import com.ralladex.mvgis.sdk.layer.renderer.Renderer;
import com.ralladex.mvgis.sdk.layer.tileLayer.TileLayer;
import com.ralladex.mvgis.sdk.mapDocument.LayerDef;
import com.vividsolutions.jts.geom.Envelope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public abstract class Layer implements Parcelable {

    /**
     * A one-way cancel flag shared between the caller of the queue-based prepareDraw and the
     * layers it walks; it has no reset, so each pass needs a new instance.
     */
    public static class CancelDrawing {
        private boolean cancelled = false;
        public void cancel() {
            cancelled = true;
        }
        public boolean isCancelled(){
            return cancelled;
        }
    }

    // 멤버 레이어 이름
    private String name = null;

    // 멤버 레이어 범위
    private Envelope extent = null;

    // 멤버 렌더러
    private Renderer renderer = null;

    // 지원되는 최소 resolution
    private Double minResolution = null;

    // 지원되는 최대 resolution
    private Double maxResolution = null;

    // 레이어 보이게 하는지
    private boolean isVisible = true;

    // 레이어 태그
    private LayerTag tag;

    /**
     * Exposed through getDrawingTaskList, with getDrawingTaskListLock handing out the same monitor
     * object so the layer and readers of the list can synchronize on one lock; this class itself
     * never locks it.
     */
    protected List<DrawingTask> drawingTaskList = new ArrayList<>();
    protected Object drawingTaskListLock = new Object();

    public Layer() {
        name = null;
    }

    /**
     * Reads fields in the order writeToParcel writes them; the extent array holds minX, maxX,
     * minY, maxY, which is the argument order of this Envelope constructor.
     */
    protected Layer(Parcel in) {
        name = in.readString();
        double[] ext = new double[4];
        in.readDoubleArray(ext);
        extent = new Envelope(ext[0], ext[1], ext[2], ext[3]);
        renderer = (Renderer) in.readValue(Renderer.class.getClassLoader());
        minResolution = (Double) in.readValue(Double.class.getClassLoader());
        maxResolution = (Double) in.readValue(Double.class.getClassLoader());
        isVisible = (boolean) in.readValue(boolean.class.getClassLoader());
        tag = in.readParcelable(LayerTag.class.getClassLoader());
    }

    /**
     * The extent is used without a null check, so a layer can be written only once it has an
     * extent; a null extent throws NullPointerException here.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeDoubleArray(new double[]{extent.getMinX(), extent.getMaxX(), extent.getMinY(), extent.getMaxY()});
        parcel.writeValue(renderer);
        parcel.writeValue(minResolution);
        parcel.writeValue(maxResolution);
        parcel.writeValue(isVisible);
        parcel.writeParcelable(tag, flags);
    }

    public Layer(String name) {
        this.name = name;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 대상범위와 화면사이즈에 맞게 화면상에 레이어를 그린다.
     *
     * @param canvas      그리기 대상 Canvas 객체이다.
     * @param targetExt   사용자 시야의 대상범위이다.
     * @param screenRect  화면사이즈이다.
     */
    public abstract void draw(Canvas canvas, Envelope targetExt, Rect screenRect);

    /**
     * 화면사이즈 등을 반영해 Drawing Task를 구성한다.
     *
     * @param drawingSeq Drawing 순서.
     * @param targetExt 시야의 대상범위.
     * @param screenRect 화면사이즈.
     */
    public abstract void prepareDraw(int drawingSeq, Envelope targetExt, Rect screenRect);

    /**
     * 구성한 DrawingTask를 지운다.
     */
    public abstract void clearDrawingTasks();

    /**
     * Returns a copy, so changing the result leaves the layer unchanged; changes must be passed
     * back through setExtent.
     */
    public Envelope getExtent() {
        if (extent == null) {
            return null;
        }
        return new Envelope(extent);
    }

    protected void setExtent(Envelope ext) {
        if (ext == null) {
            extent = null;
        } else {
            extent = new Envelope(ext);
        }
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        if (renderer == null) {
            throw new IllegalArgumentException();
        }
        this.renderer = renderer;
    }

    /**
     * Picks the subclass from the layer type and lets it read the definition; a type with no case
     * here, such as ShpFeatureLayer, gives null. Unlike the path overload, this one leaves
     * resolution limits to loadOf.
     */
    public static Layer load(LayerDef layerDef) throws IOException {
        Layer layer = null;
        switch (layerDef.getLayerType()) {
            case ShpFeatureLayerOnDiskMode:
                layer = new FeatureLayer();
                layer.loadOf(layerDef);
                break;
            case TileLayer:
                layer = new TileLayer();
                layer.loadOf(layerDef);
                break;
            case GroupLayer:
                layer = new GroupLayer();
                layer.loadOf(layerDef);
                break;
        }
        return layer;
    }

    public static Layer load(String parentDirOfDataPath, LayerDef layerDef) throws IOException {
        Layer layer = null;
        File absPath = null;
        switch (layerDef.getLayerType()) {
            case ShpFeatureLayerOnDiskMode:
                // The data source is tried first as given, then relative to parentDirOfDataPath;
                // e.g. tiles/a.db under /maps becomes /maps/tiles/a.db, and if neither path exists
                // FileNotFoundException is thrown.
                absPath = new File(layerDef.getDataSource());
                if (!absPath.exists()) {
                    absPath = new File(parentDirOfDataPath, layerDef.getDataSource());
                    if (!absPath.exists()) {
                        throw new FileNotFoundException();
                    }
                }
                // The definition is rewritten with the absolute path, so loadOf and anyone else
                // holding this LayerDef see the resolved location.
                layerDef.setDataSource(absPath.getAbsolutePath());
                layer = new FeatureLayer();
                layer.loadOf(layerDef);
                break;
            case TileLayer:
                absPath = new File(layerDef.getDataSource());
                if (!absPath.exists()) {
                    absPath = new File(parentDirOfDataPath, layerDef.getDataSource());
                    if (!absPath.exists()) {
                        throw new FileNotFoundException();
                    }
                }
                layerDef.setDataSource(absPath.getAbsolutePath());
                layer = new TileLayer();
                layer.loadOf(layerDef);
                break;
            case GroupLayer:
                GroupLayer groupLayer = new GroupLayer();
                groupLayer.loadOf(parentDirOfDataPath, layerDef);
                layer = groupLayer;
                break;
            case ShpFeatureLayer:
                // ShpFeatureLayer 타입은 읽어들이지 않는다.
                return null;
        }
       
        // Applied after loadOf, so the definition's limits replace anything loadOf set; a value of
        // zero or less throws IllegalArgumentException.
        layer.setMinResolution(layerDef.getMinResolution());
        layer.setMaxResolution(layerDef.getMaxResolution());
        return layer;

    }

    protected abstract void loadOf(LayerDef layerDef) throws IOException;

    public abstract LayerDef getDefinition();

    public Double getMinResolution() {
        return minResolution;
    }

    /**
     * Null means no lower limit; a positive value such as 0.5 is kept, while 0 or a negative value
     * is rejected.
     */
    public void setMinResolution(Double minResolution) {
        if (minResolution != null && minResolution <= 0) {
            throw new IllegalArgumentException();
        }
        this.minResolution = minResolution;
    }

    public Double getMaxResolution() {
        return maxResolution;
    }

    public void setMaxResolution(Double maxResolution) {
        if (maxResolution != null && maxResolution <= 0) {
            throw new IllegalArgumentException();
        }
        this.maxResolution = maxResolution;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    public List<DrawingTask> getDrawingTaskList() {
        return drawingTaskList;
    }

    public Object getDrawingTaskListLock() {
        return drawingTaskListLock;
    }

    public LayerTag getTag() {
        return tag;
    }

    public void setTag(LayerTag tag) {
        this.tag = tag;
    }

    /**
     * Queue-based variant of prepareDraw that also receives a CancelDrawing flag to poll;
     * GroupLayer passes both on to its children.
     */
    public abstract void prepareDraw(int drawingSeq, Envelope targetExt, Rect screenRect, Queue<DrawingTask> queue, CancelDrawing cancelDrawing);

}
