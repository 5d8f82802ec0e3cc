/*
 * Describes one map layer for XStream to read and write as a Layer element inside a MapDocument.
 * It records the layer's kind, renderer, data source, resolution range, visibility, EPSG code and
 * child layers. The kind is fixed by the constructor because there is no setter for it; every
 * other value is set afterwards.
 */
package com.ralladex.mvgis.sdk.mapDocument;

import com.ralladex.mvgis.sdk.layer.renderer.Renderer;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

@XStreamAlias("Layer")
public class LayerDef{

    @XStreamAlias("Name")
    private String name;

    @XStreamAlias("LayerType")
    private LayerType layerType;

    @XStreamAlias("Renderer")
    private Renderer renderer;

    @XStreamAlias("DataSource")
    private String dataSource;

    /**
     * Boxed so that an unset bound stays null rather than zero, and XStream leaves null fields out
     * when writing.
     */
    @XStreamAlias("MinResolution")
    private Double minResolution;

    @XStreamAlias("MaxResolution")
    private Double maxResolution;

    /**
     * Primitive, so a LayerDef built by its constructor starts hidden (false) until
     * setVisible(true) is called.
     */
    @XStreamAlias("IsVisible")
    private boolean isVisible;

    /**
     * Child layers of the same definition type, so layers can nest; this stays null until
     * setLayers is called.
     */
    @XStreamAlias("Layers")
    private List<LayerDef> layers;

    @XStreamAlias("IsUserLayer")
    private Boolean isUserLayer;

    @XStreamAlias("EPSG")
    private Integer epsg;

    public LayerDef(LayerType layerType)
    {
        this.layerType = layerType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public Double getMinResolution() {
        return minResolution;
    }

    public void setMinResolution(Double minResolution) {
        this.minResolution = minResolution;
    }

    public Double getMaxResolution() {
        return maxResolution;
    }

    public void setMaxResolution(Double maxResolution) {
        this.maxResolution = maxResolution;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public List<LayerDef> getLayers() {
        return layers;
    }

    public void setLayers(List<LayerDef> layers) {
        this.layers = layers;
    }

    /**
     * Returns a Boolean that is null when never set, so unboxing it in an if or a boolean
     * assignment throws NullPointerException; check for null first.
     */
    public Boolean isUserLayer() {
        return isUserLayer;
    }

    public void setUserLayer(Boolean userLayer) {
        isUserLayer = userLayer;
    }

    public Integer getEpsg() {
        return epsg;
    }

    public void setEpsg(Integer epsg) {
        this.epsg = epsg;
    }
}
