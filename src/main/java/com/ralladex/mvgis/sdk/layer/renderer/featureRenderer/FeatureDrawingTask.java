/*
 * Wraps one feature and its renderer as a DrawingTask, so that drawing it is handed to
 * FeatureRenderer.draw. The feature and renderer are set through setters after the no-argument
 * constructor, and both must be set before draw runs.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.graphics.Canvas;

import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.layer.DrawingTask;

public class FeatureDrawingTask extends DrawingTask {
    private Feature feature;
    private int recIndex;
    private FeatureRenderer renderer;

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    public int getRecIndex() {
        return recIndex;
    }

    public void setRecIndex(int recIndex) {
        this.recIndex = recIndex;
    }

    public FeatureRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(FeatureRenderer renderer) {
        this.renderer = renderer;
    }

    public FeatureDrawingTask() {

    }

    @Override
    public void draw(Canvas canvas) {
        // targetExt and screenRect come from DrawingTask and give the map extent and the pixel
        // rectangle that the renderer maps it onto; recIndex plays no part in drawing.
        renderer.draw(feature, canvas, targetExt,screenRect);
    }
}
