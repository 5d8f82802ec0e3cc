/*
 * Renders a projected map on a SurfaceView using background threads, and turns touch gestures into
 * pan and zoom changes of the visible extent. Every extent change bumps a sequence number and
 * starts a PrepareDrawing thread. That thread asks each layer to queue DrawingTasks tagged with
 * the number. TaskQueueDrawer polls the queue every few tens of milliseconds, paints only tasks
 * with the current number into an off-screen buffer, and copies the buffer to the surface with the
 * user location, measurement and editing overlays on top. During a drag or pinch the same loop
 * instead stretches or shifts the buffer, and the gesture end commits the new centre and
 * resolution.
 */
package com.ralladex.mvgis.sdk.mapView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ralladex.mvgis.sdk.MVApp;
import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.layer.DrawingTask;
import com.ralladex.mvgis.sdk.layer.GroupLayer;
import com.ralladex.mvgis.sdk.layer.Layer;
import com.ralladex.mvgis.sdk.layer.tileLayer.TileLayer;
import com.ralladex.mvgis.sdk.mapDocument.LayerDef;
import com.ralladex.mvgis.sdk.mapDocument.MapDocument;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

public class MapView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Full side length in pixels of the crosshair square. drawCrosshair halves it to get the
     * offset from the view centre, so the icon spans 50 px on each side.
     */
    private final int CROSS_HAIR_SIZE = 100;
    /**
     * Radius of the user-location halo in dp. displayUserLocation multiplies it by the display
     * density to get pixels.
     */
    private final int MAP_CENTER_DOT_RADIUS_DP = 20;
    /**
     * When false, TaskQueueDrawer skips every frame without locking the canvas, so the surface
     * keeps its last posted image.
     */
    private boolean drawMapEnabled = true;
    /**
     * Shared between the preparation thread, through Layer.prepareDraw, and TaskQueueDrawer, which
     * drains it inside a synchronized block on the queue itself.
     */
    private final Queue<DrawingTask> drawingTaskQueue = new LinkedList<>();
    /**
     * Two view-sized buffers created lazily by TaskQueueDrawer. scrollingBitmap always points at
     * one of them, and the gesture end handlers swap which one is current.
     */
    private Bitmap scrollingBitmap, scrollingBitmap1, scrollingBitmap2;
    /**
     * Guards which buffer is current, and every drawing into or out of it, across the UI thread,
     * PrepareDrawing and TaskQueueDrawer.
     */
    private Object scrollingBitmapLock = new Object();

    private int backgroundColor = 0xffffffff;
    /**
     * List order is drawing order: PrepareDrawing visits layers front to back, so later layers'
     * tasks are queued and painted over earlier ones.
     */
    private List<Layer> layers = new ArrayList<>();
    private Object layersLock = new Object();
    /**
     * Map-unit rectangle shown on screen. Its width and height are kept at view width and height
     * times resolution, so toMapCoords and toScreenPoint can use the extent alone.
     */
    private Envelope extentOnScreen;
    private CoordinateReferenceSystem spatialReference = null;
    /**
     * Map units per screen pixel. Smaller values show more detail.
     */
    private double resolution = 1.0;
    private SurfaceHolder holder;
    private TaskQueueDrawer drawer;
    private List<OnExtentChangeListener> extentChangeListener = new ArrayList<>();
    private boolean displayUserLocationEnabled = true;
    private Drawable crosshair;
    private Drawable userLocationSymbol;
    private Coordinate userLocation;
    private float scrollDeltaX;
    private float scrollDeltaY;
    /**
     * Incremented on each refreshMap. Tasks whose sequence differs from this value are dropped
     * instead of painted.
     */
    private int drawingSeq = 0;
    /**
     * Heading in degrees for the arrow drawn around the user location. Null hides the arrow.
     */
    private Float azimuthDeg = null;

    /**
     * The drawing thread is created here but only started in surfaceCreated. The crosshair and
     * location icons are looked up by resource name in the application package at runtime.
     */
    public MapView(Context context) {
        super(context);
        holder = this.getHolder();
        drawer = new TaskQueueDrawer();
        // A 1 x 1 placeholder extent. onSizeChanged later widens it to match the real view size at
        // the current resolution.
        extentOnScreen = new Envelope(0d, 0d, 1d, 1d);

        // 서피스 콜백 등록
        holder.addCallback(this);

        // 포커스 설정
        this.setFocusable(true);

        Resources res = MVApp.getApp().getResources();
        int crosshairId = res.getIdentifier("ic_crosshair", "drawable", MVApp.getApp().getPackageName());
        int userLocationId = res.getIdentifier("ic_location_w", "drawable", MVApp.getApp().getPackageName());
        crosshair = VectorDrawableCompat.create(context.getResources(), crosshairId, null);
        userLocationSymbol = VectorDrawableCompat.create(context.getResources(), userLocationId, null);

    }

    /**
     * Expects a Bundle produced by getCurrentState. The point and layer arrays are read without
     * null checks, so each of those keys must be present.
     */
    public void initWithSaveState(Bundle savedState) {
        Log.d("SAVE_STATE", "MapView.initWithSavedState");

        // initialize with saved inputs

        drawMapEnabled = savedState.getBoolean("drawMapEnabled");
        backgroundColor = savedState.getInt("backgroundColor");
        this.extentOnScreen = (Envelope)savedState.getSerializable("extentOnScreen");
        this.resolution = savedState.getDouble("resolution");
        displayUserLocationEnabled = savedState.getBoolean("displayUserLocationEnabled");
        this.userLocation = (Coordinate)savedState.getSerializable("userLocation");
        measureOnMapMode = (MeasureOnMapMode)savedState.getSerializable("measureOnMapMode");

        Coordinate[] coords = (Coordinate[])savedState.getSerializable("measureOnMapPoints");
        // Restored measurement points are appended to the current list, after any points already
        // held.
        for(int idx = 0; idx < coords.length; idx++){
            measureOnMapPoints.add(coords[idx]);
        }

        float[] values = savedState.getFloatArray("azimuthDeg");
        // getCurrentState writes an empty array for a null heading and a one-element array
        // otherwise. Reading it back this way keeps null distinct from zero degrees.
        this.azimuthDeg = values.length == 0 ? null : values[0];

        // Restored layers are appended under no lock and without a refreshMap call. The next
        // extent change or refresh draws them.
        Parcelable[] parcelables = savedState.getParcelableArray("layers");
        for(int idx = 0; idx < parcelables.length; idx++){
            layers.add((Layer)parcelables[idx]);
        }
    }

    /**
     * Captures view settings, extent, resolution, location, measurement state, heading and layers
     * in a Bundle that initWithSaveState reads back key by key.
     */
    public Bundle getCurrentState() {
        Log.d("SAVE_STATE", "MapView.getCurrentState");

        Bundle bundle = new Bundle();

        // Save current states to bundle

        bundle.putBoolean("drawMapEnabled", drawMapEnabled);
        bundle.putInt("backgroundColor", backgroundColor);
        bundle.putSerializable("extentOnScreen", extentOnScreen);
        bundle.putDouble("resolution", resolution);
        bundle.putBoolean("displayUserLocationEnabled", displayUserLocationEnabled);
        bundle.putSerializable("userLocation", this.userLocation);

        bundle.putSerializable("measureOnMapMode", measureOnMapMode);
        // Points are stored as a Coordinate array, which is Serializable, so the list survives the
        // Bundle round trip.
        bundle.putSerializable("measureOnMapPoints", measureOnMapPoints.toArray(new Coordinate[0]));

        bundle.putFloatArray("azimuthDeg", this.azimuthDeg == null ? new float[0] : new float[]{azimuthDeg.floatValue()});

        // Each layer must also be a Parcelable. Otherwise toArray into a Parcelable array throws
        // ArrayStoreException.
        bundle.putParcelableArray("layers", layers.toArray(new Parcelable[0]));

        return bundle;

    }


    /**
     * Takes effect on the next frame, because TaskQueueDrawer redraws the location overlay every
     * loop without a refresh.
     */
    public void setAzimuth(Float azimuthDeg) {
        this.azimuthDeg = azimuthDeg;
    }

    /**
     * Draws a 100 px square icon centred on the view at half opacity. It runs after the overlays
     * so it always sits on top.
     */
    private void drawCrosshair(Canvas canvas) {
        Rect drawingRect = new Rect();
        getDrawingRect(drawingRect);

        int crosshairSize = CROSS_HAIR_SIZE / 2;
        crosshair.setBounds(drawingRect.centerX() - crosshairSize, drawingRect.centerY() - crosshairSize, drawingRect.centerX() + crosshairSize, drawingRect.centerY() + crosshairSize);
        crosshair.setAlpha(128);
        crosshair.draw(canvas);
    }

    public void setDrawMapEnabled(boolean enabled){
        this.drawMapEnabled = enabled;
    }

    public Coordinate getUserLocation(){
        return userLocation;
    }
    /**
     * Converts through the inverse projection of spatialReference, so a spatial reference must be
     * set first.
     */
    public Coordinate getUserLocationAsLonLat(){
        return userLocation == null ? null : toLonLat(userLocation);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d("SAVE_STATE", "MapView.onSizeChanged");

        double deltaX = (w * resolution - extentOnScreen.getWidth()) / 2d;
        double deltaY = (h * resolution - extentOnScreen.getHeight()) / 2d;
        extentOnScreen.expandBy(deltaX, deltaY);
        // A full refresh with a cleared background, since the old buffer no longer matches the
        // view.
        refreshMap(true);

        // Listeners are told after the refresh starts, so the new extent is already in place when
        // they run.
        onMapViewExtentChange(this.extentOnScreen);
    }

    private PrepareDrawing prepareDrawing = null;

    /**
     * Background worker that asks each layer to enqueue DrawingTasks for one extent. Every task is
     * tagged with the drawingSeq captured at construction, and TaskQueueDrawer consumes the tasks.
     */
    class PrepareDrawing extends Thread {
        private int drawingSeq;
        private boolean clearBackground;
        /**
         * Handed to every layer's prepareDraw, so setStop can abort a layer part-way through as
         * well as between layers.
         */
        private Layer.CancelDrawing cancelDrawing = new Layer.CancelDrawing();

        public PrepareDrawing(int drawingSeq, boolean clearBackground){
            this.drawingSeq = drawingSeq;
            this.clearBackground = clearBackground;
        }
        public void setStop(){
            cancelDrawing.cancel();
            Log.d("Stopped", "true");
        }
        public void run(){

            Rect drawingRect = new Rect();
            getDrawingRect(drawingRect);

            // A full refresh blanks the current buffer first. A pan passes false so the shifted
            // image copied in onDragEnd stays visible until new tasks paint over it.
            if(clearBackground && scrollingBitmap != null){
                synchronized (scrollingBitmapLock){
                    Canvas c = new Canvas(scrollingBitmap);
                    c.drawColor(backgroundColor);

                }
            }
            // Held for the whole preparation, so addLayer, removeLayer and layer moves wait until
            // every layer has queued its tasks or the run is cancelled.
            synchronized (layersLock){
                for(Layer layer : layers){
                    if(cancelDrawing.isCancelled()){
                        return;
                    }
                    layer.prepareDraw(drawingSeq, extentOnScreen, drawingRect, drawingTaskQueue, cancelDrawing);
                }
            }
        }
    }

    public void refreshMap(boolean clearBackground){
        // The sequence is bumped before the new preparation thread starts. Any task still queued
        // from an earlier refresh then carries an older number, and TaskQueueDrawer discards it.
        drawingSeq++;

        Log.d("DrawingSeq", drawingSeq + "");

        // Cancels the previous preparation thread without waiting for it. Its remaining tasks
        // carry the old sequence and are ignored.
        if(prepareDrawing != null){
            prepareDrawing.setStop();
        }
        prepareDrawing = new PrepareDrawing(drawingSeq, clearBackground);
        prepareDrawing.start();
    }



    /**
     * Paints synchronously on the calling thread with Layer.draw instead of the task queue, so it
     * does not depend on what TaskQueueDrawer has finished. User drawings, editing points and the
     * crosshair are not included.
     */
    public Bitmap getMapSnapshot(){
        Log.d("SnapShot", "");
        Rect drawingRect = new Rect();
        getDrawingRect(drawingRect);
        Bitmap snapshotBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bufferCanvas = new Canvas(snapshotBitmap);
        synchronized (layersLock){
            for (Layer layer : layers) {
                Log.d("SnapShot", layer.getName());
                layer.draw(bufferCanvas, extentOnScreen, drawingRect);
            }
        }
        displayUserLocation(bufferCanvas, drawingRect);
        drawMeasureOnMapPoints(bufferCanvas);
        return snapshotBitmap;
    }

    private final static int USER_LOC_SYMBOL_HEIGHT = 60;
    /**
     * Draws a translucent halo, an optional heading triangle, a white disc and a red centre dot at
     * the user's projected position. Nothing is drawn when display is off, no location is known,
     * or the location is outside the visible extent.
     */
    private void displayUserLocation(Canvas canvas, Rect screenRect){
        if(!this.displayUserLocationEnabled || userLocation == null)
            return;

        if(!extentOnScreen.contains(userLocation))
            return;

        PointF userPosOnScreen = mapCoordToScreenPosition(userLocation.x, userLocation.y, extentOnScreen, screenRect);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: with density 3, radius = 20 × 3 = 60 px. The white disc then has radius 30 and
        // the red dot 60 × 3 / 8 = 22 px after integer division.
        int radius = (int)(MAP_CENTER_DOT_RADIUS_DP * dm.density);

        Paint p = new Paint();
        Resources res = MVApp.getApp().getResources();
        int c = res.getColor(res.getIdentifier("gps_current_location", "color", MVApp.getApp().getPackageName()));
        // The halo keeps the colour resource's RGB but forces alpha to 64 of 255, about 25%
        // opacity.
        int backColor = Color.argb(64, Color.red(c), Color.green(c), Color.blue(c));
        p.setColor(backColor);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(userPosOnScreen.x, userPosOnScreen.y, radius, p);

        if(azimuthDeg != null){
            // Example with radius 60: the triangle is 30 px wide at its base. The base sits 24 px
            // above the centre and the tip 60 px above, so the tip pokes past the white disc.
            float triWidth = radius/2;
            float triHeight = radius/1;
            Path tri = new Path();
            tri.setLastPoint(userPosOnScreen.x - triWidth/2f, userPosOnScreen.y - triHeight * 0.4f);
            tri.lineTo(userPosOnScreen.x + triWidth/2f, userPosOnScreen.y - triHeight * 0.4f);
            tri.lineTo(userPosOnScreen.x, userPosOnScreen.y - triHeight);
            tri.close();
            p.setColor(0xFFFF0000);
            p.setStyle(Paint.Style.FILL);
            canvas.save();
            // Canvas.rotate turns clockwise for positive degrees around the user position, so 0
            // points the triangle straight up. save and restore keep the rotation from affecting
            // the discs drawn after it.
            canvas.rotate(azimuthDeg, userPosOnScreen.x, userPosOnScreen.y);
            canvas.drawPath(tri, p);
            canvas.restore();
        }
        p.setColor(0xFFFFFFFF);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(userPosOnScreen.x, userPosOnScreen.y, radius / 2, p);

        p.setColor(0xFFFF0000);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(userPosOnScreen.x, userPosOnScreen.y, radius * 3/ 8, p);
    }


    /**
     * Linear mapping from map units to pixels, with y flipped because map y grows upward and
     * screen y grows downward. Example: extent 0..1000 by 0..2000 on a 500 x 1000 screen maps
     * (200, 1600) to (100, 200).
     */
    public PointF mapCoordToScreenPosition(double x, double y, Envelope targetExt, Rect screenRect){
        float X = (float)(screenRect.left + (x - targetExt.getMinX()) / targetExt.getWidth() * screenRect.width());
        float Y = (float)(screenRect.top + (targetExt.getMaxY() - y)/ targetExt.getHeight() * screenRect.height());

        return new PointF(X, Y);
    }
    /**
     * Fits the union of all layer extents into the view while keeping its aspect ratio. Nothing
     * happens before layout or without layers.
     */
    public void zoomToExtent(){
        if((getWidth() == 0) || (getHeight() == 0) || (layers.size() == 0))
            return;

        Envelope mapExtent = null;
        for(Layer l : layers){
            if(mapExtent == null){
                mapExtent = l.getExtent();
            }else{
                mapExtent.expandToInclude(l.getExtent());
            }
        }
        double whRateScrn = (double)getWidth() / getHeight();
        double whRateMap = mapExtent.getWidth() / mapExtent.getHeight();
        double newResolution;
        // Example: a 1000 x 2000 view (ratio 0.5) and a 400 x 400 map (ratio 1.0) take the else
        // branch. Resolution becomes 400 / 1000 = 0.4, so the view shows 400 by 800 units, and the
        // extent grows by deltaY = (800 − 400) / 2 = 200 above and below.
        if(whRateScrn > whRateMap){
            newResolution = mapExtent.getHeight() / getHeight();
        }else{
            newResolution = mapExtent.getWidth() / getWidth();
        }
        // A zero resolution, for example from an extent with no size, leaves the current view
        // untouched.
        if(newResolution > 0.d){
            this.resolution = newResolution;
            // 맵확장 영역의 크기를 화면크기와 일치시킴
            double deltaX = (resolution * getWidth() - mapExtent.getWidth())/2d;
            double deltaY = (resolution * getHeight() - mapExtent.getHeight())/2d;
            mapExtent.expandBy(deltaX, deltaY);
            this.extentOnScreen = mapExtent;
            refreshMap(true);
            onMapViewExtentChange(this.extentOnScreen);
        }
    }

    /**
     * Each step divides resolution by √2, so two steps halve it. Example: 2.0 becomes about 1.414,
     * then 1.0.
     */
    public void zoomIn(){
        double zoomInRatio = 1.d / Math.sqrt(2);
        double newResolution = this.resolution * zoomInRatio;
        if(newResolution > 0.d)
            this.setResolution(newResolution, true);
    }

    /**
     * Inverse of zoomIn: each step multiplies resolution by √2, keeping the centre.
     */
    public void zoomOut(){
        double zoomOutRatio = Math.sqrt(2);
        double newResolution = this.resolution * zoomOutRatio;
        this.setResolution(newResolution, true);
    }

    /**
     * Scales resolution by the larger of the two size ratios so the whole envelope fits, then
     * centres on it. Example: at resolution 1 on a 1000 x 1000 extent, a 500 x 100 envelope gives
     * ratios 0.5 and 0.1, so the new resolution is 0.5. Envelopes with zero width or height are
     * ignored.
     */
    public void zoomTo(Envelope ext){
        if((ext.getWidth() > 0) && (ext.getHeight() > 0)) {
            double hRatio = ext.getWidth() / this.extentOnScreen.getWidth();
            double vRatio = ext.getHeight() / this.extentOnScreen.getHeight();
            double newResolution = this.resolution * Math.max(hRatio, vRatio);
            this.setCenterAndResolution(ext.centre(), newResolution, true);
        }
    }

    public void setCenterAndResolution(Coordinate newCenter, double newResolution, boolean clearBackground) {
        this.setCenterAndResolution(newCenter.x, newCenter.y, newResolution, clearBackground);
    }

    public void setCenterAndResolution(double newCenterX, double newCenterY, double newResolution, boolean clearBackground) {
        // The extent is the view size times newResolution, centred on the given point.
        double newWidth = getWidth() * newResolution;
        double newHeight = getHeight() * newResolution;
        Envelope newExtentOnScreen = new Envelope();
        newExtentOnScreen.init(newCenterX - newWidth / 2.0d, newCenterX + newWidth / 2.0d, newCenterY - newHeight / 2.0d, newCenterY + newHeight / 2.0d);

        this.extentOnScreen = newExtentOnScreen;
        this.resolution = newResolution;
        refreshMap(clearBackground);
        onMapViewExtentChange(this.extentOnScreen);
    }

    /**
     * Keeps the current centre and rebuilds the extent from the view size and the new resolution.
     */
    public void setResolution(double newResolution, boolean clearBackground) {
        double newWidth = getWidth() * newResolution;
        double newHeight = getHeight() * newResolution;
        Coordinate center = extentOnScreen.centre();
        Envelope newExtentOnScreen = new Envelope();
        newExtentOnScreen.init(center.x - newWidth / 2.0d, center.x + newWidth / 2.0d, center.y - newHeight / 2.0d, center.y + newHeight / 2.0d);
        this.extentOnScreen = newExtentOnScreen;
        this.resolution = newResolution;
        this.refreshMap(clearBackground);
        onMapViewExtentChange(this.extentOnScreen);
    }


    /**
     * Keeps resolution and moves the centre. A resolution of zero or less is first replaced by
     * 0.01 so the extent cannot collapse to a point.
     */
    public void setCenter(double newCenterX, double newCenterY, boolean clearBackground){
        if(this.resolution <= 0.d)
            this.resolution = 0.01d;
        double newWidth = getWidth() * this.resolution;
        double newHeight = getHeight() * this.resolution;
        Envelope newExtentOnScreen = new Envelope();
        newExtentOnScreen.init(newCenterX - newWidth / 2.0d, newCenterX + newWidth / 2.0d,
                newCenterY - newHeight / 2.0d, newCenterY + newHeight / 2.0d);
        this.extentOnScreen = newExtentOnScreen;
        refreshMap(clearBackground);
        onMapViewExtentChange(this.extentOnScreen);
    }
    public void setCenter(double newCenterX, double newCenterY){
        setCenter(newCenterX, newCenterY, true);
    }

    public void setCenter(Coordinate newCenter){
        setCenter(newCenter.x, newCenter.y, true);
    }
    public void setCenter(Coordinate newCenter, boolean clearBackground){
        setCenter(newCenter.x, newCenter.y, clearBackground);
    }

    /**
     * Index into the drawing order. Out-of-range values throw, as List.get does.
     */
    public Layer getLayer(int index){
        return this.layers.get(index);
    }

    /**
     * Returns the first layer whose name matches exactly, or null if there is none.
     */
    public Layer getLayer(String name){
        for(Layer l : layers){
            if(l.getName().equals(name))
                return l;
        }
        return null;
    }

    public int getLayerCount(){
        return this.layers.size();
    }

    /**
     * Every change to the layer list starts a full refresh with a cleared background.
     */
    public void addLayer(Layer layer){
        synchronized (layersLock){
            this.layers.add(layer);
        }

        this.refreshMap(true);
    }
    public void addLayers(List<Layer> layers){
        synchronized (layersLock){
            for (Layer layer : layers) {
                this.layers.add(layer);
            }
        }
        this.refreshMap(true);
    }

    /**
     * Returns the view's own list rather than a copy. Edits made through it skip layersLock and do
     * not call refreshMap.
     */
    public List<Layer> getLayers(){
        return this.layers;
    }

    public void removeLayer(Layer layer){
        synchronized (layersLock){
            this.layers.remove(layer);
        }

        this.refreshMap(true);
    }
    public void removeLayer(int index){
        synchronized (layersLock){
            this.layers.remove(index);
        }

        this.refreshMap(true);
    }

    /**
     * Moves the layer one place later in the list, so it is painted above its former neighbour. A
     * layer already last, or one not in the list, is left as it is.
     */
    public void moveLayerUp(Layer layer, boolean refresh){
        if(layers.contains(layer)){
            synchronized (layersLock){
                int idx = layers.indexOf(layer);
                if(idx < layers.size() - 1)	{
                    layers.remove(layer);
                    layers.add(idx + 1, layer);
                    if(refresh){
                        this.refreshMap(true);
                    }
                }
            }
        }
    }

    /**
     * Moves the layer one place earlier, so it is painted below its former neighbour. The first
     * layer stays where it is.
     */
    public void moveLayerDown(Layer layer, boolean refresh){
        if(layers.contains(layer)){
            synchronized (layersLock){
                int idx = layers.indexOf(layer);
                if(idx > 0)	{
                    layers.remove(layer);
                    layers.add(idx - 1, layer);
                    if(refresh){
                        this.refreshMap(true);
                    }
                }
            }
        }
    }

    /**
     * Only layers that return a definition are written. Layers without one are left out of the
     * document.
     */
    public MapDocument getMapDocument(){
        MapDocument mapDoc = new MapDocument();
        List<LayerDef> layerDefs = new ArrayList<>();
        synchronized (layersLock){
            for(Layer layer : layers){
                LayerDef layerDef = layer.getDefinition();
                if(layerDef != null)
                    layerDefs.add(layerDef);
            }
        }

        mapDoc.setLayerDefs(layerDefs);
        return mapDoc;
    }

    /**
     * Each loaded layer is added on its own, so every addition starts a new refresh and cancels
     * the previous one.
     */
    public void load(MapDocument mapDoc) throws IOException {
        for(LayerDef layerDef : mapDoc.getLayersDef()){
            Layer layer = Layer.load(layerDef);
            // A definition that Layer.load does not load is left out.
            if(layer != null)
                this.addLayer(layer);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // surfaceDestroyed sets drawer to null after joining it. A new thread is created here
        // because a finished Thread cannot be started again.
        if(drawer == null) {
            drawer = new TaskQueueDrawer();
        }
        drawer.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Sets the stop flag and joins, so this waits out at most one loop pass and its sleep
        // before the surface goes away.
        drawer.setStop();

        try {
            drawer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            drawer = null;
        }
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }
    /**
     * Takes effect the next time a frame or buffer is cleared. It does not start a refresh.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Envelope getExtentOnScreen() {
        return this.extentOnScreen;
    }

    /**
     * Down is a finger that has not moved past the drag threshold. PinchZoom and Drag are gestures
     * in progress, and TaskQueueDrawer transforms the buffer instead of painting tasks in either.
     */
    private enum TouchMode{
        Down, PinchZoom, Drag, None,
    }
    private TouchMode touchMode = TouchMode.None;
    /**
     * First finger position at ACTION_DOWN. Drag offsets and the tap threshold are measured from
     * it.
     */
    private PointF downPoint;
    /**
     * Finger spacing from the previous event, so each move multiplies onScalingFactor by the
     * change since the last event.
     */
    private float lastDistBetweenFingers;

    /**
     * A tap can add a measurement point and, in edit mode, an editing point. Touch listeners are
     * told only when no feature edit is active.
     */
    private void onSingleTapUp(MotionEvent event){
        Log.d("Touch", "Single Touch");
        touchMode = TouchMode.None;
        if(measureOnMapMode == MeasureOnMapMode.Distance ||
                measureOnMapMode == MeasureOnMapMode.Area){
            addNewMeasureOnMapPoint(event.getX(), event.getY());
        }
        if(editFeatureMode != EditFeatureMode.Stop){
            addNewPointOnEditFeatureMode(event.getX(), event.getY());
        }else {
            Coordinate mapCoord = toMapCoords(event.getX(), event.getY());
            PointF screenCoord = new PointF(event.getX(), event.getY());
            for(OnMapViewTouchListener listener : touchListeners){
                listener.onMapViewSingleTouch(mapCoord, screenCoord);
            }
        }
    }

    /**
     * Cancels preparation in progress, since the extent will change when the drag ends.
     */
    private void onDragStart(MotionEvent event){
        if(prepareDrawing != null){
            prepareDrawing.setStop();
        }

        // Reusing the pinch fields with the focus at the down point and a factor of 1 makes
        // TaskQueueDrawer's scaling formula reduce to a pure translation by scrollDelta.
        pinchToZoomFocus = new PointF(downPoint.x, downPoint.y);
        onScalingFactor = 1.0f;

        scrollDeltaX = event.getX(0) - downPoint.x;
        scrollDeltaY = event.getY(0) - downPoint.y;
    }
    private void onDrag(MotionEvent event){
        scrollDeltaX = event.getX(0) - downPoint.x;
        scrollDeltaY = event.getY(0) - downPoint.y;
    }
    /**
     * Commits the pan. Example: a finger moved +100 px right and +50 px down at resolution 2 moves
     * the centre −200 in x and +100 in y, so the map follows the finger.
     */
    private void onDragEnd(MotionEvent event){
        touchMode = TouchMode.None;
        Coordinate center = extentOnScreen.centre();
        Coordinate newCenter = new Coordinate(center.x - (scrollDeltaX * resolution),
                center.y + (scrollDeltaY * resolution));

        synchronized (scrollingBitmapLock){
            Rect drawingRect = new Rect();
            getDrawingRect(drawingRect);
            Bitmap temp = null;
            // The image just shown is copied, offset by the drag, into the other buffer. That
            // buffer becomes current and shows the moved map until fresh tasks paint over it.
            if(scrollingBitmap == scrollingBitmap1){
                scrollingBitmap = scrollingBitmap2;
                temp = scrollingBitmap1;
            }else{
                scrollingBitmap = scrollingBitmap1;
                temp = scrollingBitmap2;
            }

            Canvas c = new Canvas(scrollingBitmap);
            c.drawColor(backgroundColor);

            RectF dest = new RectF(scrollDeltaX,
                    scrollDeltaY,
                    scrollDeltaX + drawingRect.width(),
                    scrollDeltaY + drawingRect.height());
            c.drawBitmap(temp, drawingRect, dest, null);

        }
        // false keeps the copied image instead of blanking the buffer before the new tasks arrive.
        this.setCenter(newCenter, false);
    }

    /**
     * Running product of finger-spacing ratios since the pinch began. Above 1 means zoom in.
     */
    private float onScalingFactor;
    private PointF pinchToZoomFocus;
    /**
     * Cancels preparation in progress and records the starting spacing and midpoint. The midpoint
     * stays fixed on the map while zooming.
     */
    private void onPinchZoomStart(MotionEvent event){
        if(prepareDrawing != null){
            prepareDrawing.setStop();
        }

        PointF firstFingerPos = new PointF(event.getX(0), event.getY(0));
        PointF secondFingerPos = new PointF(event.getX(1), event.getY(1));
        lastDistBetweenFingers = dist(firstFingerPos, secondFingerPos);

        onScalingFactor = 1.0f;

        // 핀치줌의 기준이 되는 두 손가락 사이의 중간 위치 구하기
        pinchToZoomFocus = new PointF((firstFingerPos.x + secondFingerPos.x)/2f, (firstFingerPos.y + secondFingerPos.y)/2f);
    }
    /**
     * Example: spacings 200 then 300 then 400 give factors 1.5 then 2.0. Midpoint movement is kept
     * as a scroll offset so the pinch can also pan.
     */
    private void onPinchZoom(MotionEvent event){
        PointF firstFingerPos = new PointF(event.getX(0), event.getY(0));
        PointF secondFingerPos = new PointF(event.getX(1), event.getY(1));
        float distBetweenFingers = dist(firstFingerPos, secondFingerPos) ;

        onScalingFactor *=  (distBetweenFingers / lastDistBetweenFingers) ;
        lastDistBetweenFingers = distBetweenFingers;

        PointF currentFocus = new PointF((firstFingerPos.x + secondFingerPos.x)/2f, (firstFingerPos.y + secondFingerPos.y)/2f);
        scrollDeltaX = (currentFocus.x - pinchToZoomFocus.x);
        scrollDeltaY = (currentFocus.y - pinchToZoomFocus.y);
    }
    /**
     * Called from ACTION_UP or ACTION_POINTER_UP. At POINTER_UP the event still holds the lifted
     * finger, so pointer index 1 can be read.
     */
    private void onPinchZoomEnd(MotionEvent event){
        PointF firstFingerPos = new PointF(event.getX(0), event.getY(0));
        PointF secondFingerPos = new PointF(event.getX(1), event.getY(1));

        float distBetweenFingers = dist(firstFingerPos, secondFingerPos);
        onScalingFactor *=  (distBetweenFingers / lastDistBetweenFingers);

        // Example: resolution 1.0 and a final factor of 2 give 0.5, twice the detail.
        double newResolution = this.resolution / this.onScalingFactor;
        if(newResolution > 0){
            Rect screenRect = new Rect();
            getDrawingRect(screenRect);

            // Map point under the pinch midpoint at the start, taken from the old extent and
            // resolution.
            Coordinate focusOnMap = new Coordinate(extentOnScreen.getMinX() + pinchToZoomFocus.x * resolution,
                    extentOnScreen.getMaxY() - pinchToZoomFocus.y * resolution);

            // 이동된 중간 위치 구하기.
            PointF focusPosOnScreen = new PointF(pinchToZoomFocus.x + scrollDeltaX,
                    pinchToZoomFocus.y + scrollDeltaY);

            // Places that same map point under the moved midpoint at the new resolution. JTS
            // Envelope sorts each pair, so giving maxY before minY is fine.
            Envelope newMapExtOfScreen = new Envelope(
                    focusOnMap.x - (focusPosOnScreen.x - screenRect.left) * newResolution,
                    focusOnMap.x + (screenRect.right - focusPosOnScreen.x) * newResolution,
                    focusOnMap.y + (focusPosOnScreen.y - screenRect.top) * newResolution,
                    focusOnMap.y - (screenRect.bottom - focusPosOnScreen.y) * newResolution);

            synchronized (scrollingBitmapLock){
                Rect drawingRect = new Rect();
                getDrawingRect(drawingRect);
                Log.d("DDD", drawingRect.toShortString());
                Bitmap temp = null;
                if(scrollingBitmap == scrollingBitmap1){
                    scrollingBitmap = scrollingBitmap2;
                    temp = scrollingBitmap1;
                }else{
                    scrollingBitmap = scrollingBitmap1;
                    temp = scrollingBitmap2;
                }

                Canvas c = new Canvas(scrollingBitmap);
                c.drawColor(backgroundColor);

                PointF movedFocus = new PointF(pinchToZoomFocus.x + scrollDeltaX, pinchToZoomFocus.y + scrollDeltaY);
                // The same stretch TaskQueueDrawer applies during the gesture. The new buffer
                // therefore starts with exactly the last frame shown.
                RectF dest = new RectF(movedFocus.x - (pinchToZoomFocus.x - drawingRect.left) * onScalingFactor,
                        movedFocus.y - (pinchToZoomFocus.y - drawingRect.top) * onScalingFactor,
                        movedFocus.x + (drawingRect.right - pinchToZoomFocus.x)* onScalingFactor,
                        movedFocus.y + (drawingRect.bottom - pinchToZoomFocus.y)* onScalingFactor);
                c.drawBitmap(temp, drawingRect, dest, null);
                Log.d("DDD", dest.toShortString());
                // touchMode is reset while still holding the bitmap lock, so TaskQueueDrawer goes
                // straight from the gesture branch to normal drawing on the swapped buffer.
                touchMode = TouchMode.None;

            }

            // true clears the swapped buffer in PrepareDrawing, replacing the stretched preview
            // once new tasks arrive.
            this.setCenterAndResolution(newMapExtOfScreen.centre(), newResolution, true);
        }
    }


    /**
     * Starts a full refresh for callers whose layer content changed but whose extent did not.
     */
    public void notifyLayerChanged() {
        refreshMap(true);
    }

    /**
     * Gesture state machine. A first finger enters Down. Moving it 15 px or more starts a drag. A
     * second finger while still in Down starts a pinch. Lifting ends whichever gesture is active.
     * Every event is consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // 터치 처리 (드래그, 핀치투줌 지원)
        switch (event.getAction()&MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.Down;
                this.downPoint = new PointF(event.getX(0), event.getY(0));
                Log.d("Touch", "다운");
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance of the first finger from where it went down. Below 15 px a release
                // still counts as a tap.
                float dist = dist(downPoint, new PointF(event.getX(0), event.getY(0)));
                if(touchMode == TouchMode.Down && dist >= 15f){
                    touchMode = TouchMode.Drag;
                    onDragStart(event);
                }
                if(touchMode == TouchMode.Drag){
                    Log.d("Touch", "Move : Drag " + dist);
                    onDrag(event);
                }else if(touchMode == TouchMode.PinchZoom){
                    Log.d("Touch", "Move : PinchZoom");
                    onPinchZoom(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if(touchMode == TouchMode.Down){
                    onSingleTapUp(event);
                }else if(touchMode == TouchMode.Drag){

                    Log.d("Touch", "드래그 종료");
                    onDragEnd(event);
                }else if(touchMode == TouchMode.PinchZoom){
                    Log.d("Touch", "핀치줌 종료: Action_UP");
                    onPinchZoomEnd(event);
                }
                break;
            // A second finger after a drag has begun is ignored, so the drag continues with the
            // first finger.
            case MotionEvent.ACTION_POINTER_DOWN:
                if(touchMode == TouchMode.Down){
                    touchMode = TouchMode.PinchZoom;
                    Log.d("Touch", "핀치줌 시작");
                    onPinchZoomStart(event);
                }
                break;

            // Lifting either finger of a pinch ends it and sets the mode to None. The final
            // ACTION_UP then does nothing. A finger lifted during a drag leaves the drag going.
            case MotionEvent.ACTION_POINTER_UP:
                if(touchMode == TouchMode.PinchZoom){
                    touchMode = TouchMode.None;

                    Log.d("Touch", "핀치줌 종료: Pointer_UP");
                    onPinchZoomEnd(event);
                }
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * Euclidean distance in pixels between two screen points.
     */
    private float dist(PointF p1, PointF p2){
        float deltaX = (p1.x - p2.x);
        float deltaY = (p1.y - p2.y);
        return (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the View's own state and a marker string are written. The map state itself is
        // saved and restored through getCurrentState and initWithSaveState.
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        Log.d("SAVE_STATE", "MapView.onSaveInstanceState");

        bundle.putParcelable("superState", superState);
        bundle.putString("MapViewData", "data");

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The View gets back the state it saved, not the Bundle around it.
        super.onRestoreInstanceState(state instanceof Bundle ? ((Bundle) state).getParcelable("superState") : state);

        Log.d("SAVE_STATE", "MapView.onRestoreInstanceState");
        if(state instanceof Bundle){
            Bundle bundle = (Bundle)state;
            String data = bundle.getString("MapViewData");
            Log.d("SAVE_STATE", "MapView.onRestoreInstanceState data : " + data);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Clears the SurfaceView default that skips onDraw. Map content itself is painted by the
        // drawer thread.
        setWillNotDraw(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(visibility == View.VISIBLE){
            Log.d("SAVE_STATE", "MapView.onVisibilityChanged VISIBLE");
        }else{
            Log.d("SAVE_STATE", "MapView.onVisibilityChanged INVISIBLE");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if(hasWindowFocus){
            Log.d("SAVE_STATE", "MapView.onWindowFocusChanged GOT");
        }else{
            Log.d("SAVE_STATE", "MapView.onWindowFocusChanged LOST");
        }
    }


    /**
     * Null and duplicate listeners are ignored. Listeners run on the caller's thread after each
     * extent change.
     */
    public void setOnMapViewExtentChangeListener(OnExtentChangeListener listener){
        if(listener != null && !extentChangeListener.contains(listener))
            extentChangeListener.add(listener);
    }

    /**
     * Called by every method that replaces extentOnScreen, after refreshMap has started.
     */
    private void onMapViewExtentChange(Envelope newExtent){
        for(OnExtentChangeListener listener : extentChangeListener){
            listener.onMapViewExtentChange(newExtent);
        }
    }

    public interface OnExtentChangeListener{
        void onMapViewExtentChange(Envelope newExtent);
    }

    public boolean isDisplayUserLocationEnabled() {
        return displayUserLocationEnabled;
    }

    public void setDisplayUserLocationEnabled(boolean displayUserLocationEnabled) {
        this.displayUserLocationEnabled = displayUserLocationEnabled;

    }

    /**
     * Converts longitude and latitude into map coordinates with the forward projection. If that
     * throws, the error is printed and the previous location is kept.
     */
    public void setUserLocation(double lon, double lat) {
        try {
            this.userLocation = fromGRS80(new Coordinate(lon, lat));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Centres with a full refresh. Without a known location nothing happens.
     */
    public void setCenterAtUserLocation(){
        if(userLocation != null){
            setCenter(userLocation);
        }
    }


    /**
     * Forward projection of spatialReference, from geographic input to projected map units.
     */
    private Coordinate fromGRS80(Coordinate grs80Location) {
        Projection proj = spatialReference.getProjection();
        ProjCoordinate from = new ProjCoordinate(grs80Location.x, grs80Location.y);
        ProjCoordinate to = new ProjCoordinate();
        proj.project(from, to);

        return new Coordinate(to.x, to.y);
    }
    /**
     * Inverse projection of spatialReference, from map units back to geographic coordinates.
     */
    public Coordinate toLonLat(Coordinate mapCoord) {
        Projection proj = spatialReference.getProjection();
        ProjCoordinate from = new ProjCoordinate(mapCoord.x, mapCoord.y);
        ProjCoordinate to = new ProjCoordinate();
        proj.inverseProject(from, to);

        return new Coordinate(to.x, to.y);
    }

    public CoordinateReferenceSystem getSpatialReference() {
        return spatialReference;
    }

    public void setSpatialReference(CoordinateReferenceSystem spatialReference) {
        this.spatialReference = spatialReference;
    }

    public Coordinate getCenter(){
        return this.extentOnScreen.centre();
    }
    public Coordinate getCenterAsLonLat(){
        return toLonLat(getCenter());
    }

    /**
     * Stop shows nothing. Distance reports line length and Area reports polygon area through
     * MeasureOnMapListener.
     */
    public enum MeasureOnMapMode{
        Stop, Distance, Area;
    }
    private List<MeasureOnMapListener> measureOnMapListeners = new ArrayList<>();
    private MeasureOnMapMode measureOnMapMode = MeasureOnMapMode.Stop;
    /**
     * Map-unit points in tap order. They are kept across mode changes until cleared.
     */
    private List<Coordinate> measureOnMapPoints = new ArrayList<>();

    private static final GeometryFactory geomFac = new GeometryFactory();
    private List<IUserDrawing> userDrawings = new ArrayList<>();

    /**
     * Switches to Distance without telling listeners, unlike setMeasureOnMapMode.
     */
    public void startMeasureOnMap(){
        measureOnMapMode = MeasureOnMapMode.Distance;
    }

    /**
     * After clearing, the geometry is null, so listeners receive null and 0. In Stop mode no
     * listener is called.
     */
    public void clearMeasureOnMap(){
        measureOnMapPoints.clear();
        Geometry geom = getMeasureOnMapGeometry();
        for(MeasureOnMapListener l : measureOnMapListeners){
            if(measureOnMapMode == MeasureOnMapMode.Distance){
                l.onMeasureOnMapPointRemoved(geom, geom == null ? 0.0d : geom.getLength());
            }else if(measureOnMapMode == MeasureOnMapMode.Area){
                l.onMeasureOnMapPointRemoved(geom, geom == null ? 0.0d : geom.getArea());
            }
        }
    }
    public void registerMeasureOnMapListener(MeasureOnMapListener measureOnMapListener) {
        if(measureOnMapListener != null && !measureOnMapListeners.contains(measureOnMapListener)){
            measureOnMapListeners.add(measureOnMapListener);
        }
    }

    /**
     * The tap is converted with the current extent, so the point stays fixed on the map through
     * later pans and zooms.
     */
    private void addNewMeasureOnMapPoint(float screenX, float screenY) {
        Coordinate mapCoords = toMapCoords(screenX, screenY);
        measureOnMapPoints.add(mapCoords);
        Geometry geom = getMeasureOnMapGeometry();
        for(MeasureOnMapListener l : measureOnMapListeners){
            if(measureOnMapMode == MeasureOnMapMode.Distance){
                l.onMeasureOnMapPointAdded(geom, geom == null ? 0.0d : geom.getLength());
            }else if(measureOnMapMode == MeasureOnMapMode.Area){
                l.onMeasureOnMapPointAdded(geom, geom == null ? 0.0d : geom.getArea());
            }
        }
    }

    public MeasureOnMapMode getMeasureOnMapMode() {
        return measureOnMapMode;
    }

    /**
     * Listeners are notified only when the mode actually changes, and only for Area or Distance.
     * Switching to Stop keeps the points but notifies nobody.
     */
    public void setMeasureOnMapMode(MeasureOnMapMode mode) {
        if(this.measureOnMapMode != mode){
            this.measureOnMapMode = mode;
            Geometry geom = getMeasureOnMapGeometry();
            for(MeasureOnMapListener l : measureOnMapListeners){
                if(this.measureOnMapMode == MeasureOnMapMode.Area){
                    l.onMeasureOnMapModeChanged(geom, geom == null ? 0.0d : geom.getArea());
                }else if(this.measureOnMapMode == MeasureOnMapMode.Distance){
                    l.onMeasureOnMapModeChanged(geom, geom == null ? 0.0d : geom.getLength());
                }
            }
        }
    }
    /**
     * Listeners are notified even when there was no point to remove.
     */
    public void removeLastMeasureOnMapPoint() {
        if(measureOnMapPoints.size() > 0){
            measureOnMapPoints.remove(measureOnMapPoints.size() - 1);
        }

        Geometry geom = getMeasureOnMapGeometry();
        for(MeasureOnMapListener l : measureOnMapListeners){
            if(measureOnMapMode == MeasureOnMapMode.Distance){
                l.onMeasureOnMapPointRemoved(geom, geom == null ? 0.0d : geom.getLength());
            }else if(measureOnMapMode == MeasureOnMapMode.Area){
                l.onMeasureOnMapPointRemoved(geom, geom == null ? 0.0d : geom.getArea());
            }
        }
    }

    /**
     * Inverse of toScreenPoint. Example: extent 0..1000 by 0..2000 on a 500 x 1000 drawing rect
     * gives 2 units per pixel, so a tap at (100, 200) maps to (200, 1600).
     */
    public Coordinate toMapCoords(float screenX, float screenY){
        Rect screenRect = new Rect();
        getDrawingRect(screenRect);
        double x = extentOnScreen.getMinX() + extentOnScreen.getWidth() / screenRect.width() * (screenX - screenRect.left);
        double y = extentOnScreen.getMaxY() - extentOnScreen.getHeight() / screenRect.height() * (screenY - screenRect.top);

        return new Coordinate(x,y);
    }

    /**
     * Polygon in Area mode, line otherwise. Null until enough points exist.
     */
    public Geometry getMeasureOnMapGeometry(){
        return toGeometry(measureOnMapPoints, measureOnMapMode == MeasureOnMapMode.Area);
    }

    /**
     * An open list needs two points for a LineString and a closed one needs three for a Polygon.
     * With fewer the result is null, so callers must handle null.
     */
    private Geometry toGeometry(List<Coordinate> mapPoints, boolean isPolygon){
        if(mapPoints.size() == 0)
            return null;
        Geometry geometry = null;

        GeometryFactory geomFac = new GeometryFactory();
        if(!isPolygon && mapPoints.size() > 1){
            Coordinate[] coords = new Coordinate[mapPoints.size()];
            mapPoints.toArray(coords);
            geometry = geomFac.createLineString(coords);
        }else if(isPolygon && mapPoints.size() > 2){
            // One extra slot repeats the first point, because a JTS polygon ring must start and
            // end on the same coordinate.
            Coordinate[] coords = new Coordinate[mapPoints.size() + 1];
            mapPoints.toArray(coords);
            coords[coords.length - 1] = coords[0];
            geometry = geomFac.createPolygon(coords);
        }

        return geometry;
    }

    private Polygon toPolygon(Envelope env){
        Coordinate[] coords = new Coordinate[5];
        coords[0] = new Coordinate(env.getMinX(), env.getMinY());
        coords[1] = new Coordinate(env.getMinX(), env.getMaxY());
        coords[2] = new Coordinate(env.getMaxX(), env.getMaxY());
        coords[3] = new Coordinate(env.getMaxX(), env.getMinY());
        coords[4] = new Coordinate(env.getMinX(), env.getMinY());
        return geomFac.createPolygon(coords);
    }

    /**
     * Draws a circle on each point joined by a path in tap order, closed in Area mode. A null
     * geometry, such as a single point, is still drawn.
     */
    private void drawMeasureOnMapPoints(Canvas canvas) {
        if(measureOnMapMode == MeasureOnMapMode.Stop)
            return;

        Geometry geom  = getMeasureOnMapGeometry();
        // Skips drawing when the whole geometry lies off screen.
        if(geom != null && !geom.getEnvelopeInternal().intersects(extentOnScreen))
            return;

        Paint paint = new Paint();
        final float circleRadius = 10f;
        paint.setStrokeWidth(circleRadius);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();

        for(int i = 0; i < measureOnMapPoints.size(); i++){
            Coordinate coord = measureOnMapPoints.get(i);
            PointF screenPoint = toScreenPoint(coord.x, coord.y);
            canvas.drawCircle(screenPoint.x, screenPoint.y, circleRadius, paint);
            if(i == 0){
                path.moveTo(screenPoint.x, screenPoint.y);
            }else {
                path.lineTo(screenPoint.x, screenPoint.y);
            }
        }

        // The same Paint is reused. Circles use a 10 px stroke and the connecting path a 3 px
        // stroke.
        paint.setStrokeWidth(3f);
        if(measureOnMapMode == MeasureOnMapMode.Area){
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Same mapping as mapCoordToScreenPosition, using the current extent and drawing rect.
     */
    public PointF toScreenPoint(double mapX, double mapY){
        Rect screenRect = new Rect();
        getDrawingRect(screenRect);
        float x = (float)(screenRect.left + (mapX - extentOnScreen.getMinX()) / extentOnScreen.getWidth() * screenRect.width());
        float y = (float)(screenRect.top + (extentOnScreen.getMaxY() - mapY) / extentOnScreen.getHeight() * screenRect.height());
        return new PointF(x, y);
    }

    /**
     * The list is synchronized on itself because TaskQueueDrawer iterates it on its own thread.
     */
    public void addUserDrawing(IUserDrawing drawing) {
        synchronized (userDrawings){
            this.userDrawings.add(drawing);
        }
    }

    public void removeUserDrawing(IUserDrawing drawing) {
        synchronized (userDrawings){
            this.userDrawings.remove(drawing);
        }
    }

    public void clearUserDrawings() {
        synchronized (userDrawings){
            this.userDrawings.clear();
        }
    }

    /**
     * Each drawing receives this view, so it can use toScreenPoint and related conversions.
     */
    private void drawUserDrawings(Canvas canvas) {
        synchronized (userDrawings){
            for(IUserDrawing drawing : userDrawings){
                drawing.draw(this, canvas);
            }
        }
    }
    // lod level 색인을 수행한다.
    public int getZoomLevelOf(TileLayer tileLayer) {
        // Passes the current extent and drawing rect to the tile layer, which chooses the level.
        Rect screenRect = new Rect();
        getDrawingRect(screenRect);
        return tileLayer.getLodLevel(extentOnScreen, screenRect);
    }

    public double getResolution() {
        return resolution;
    }


    class Drawer extends Thread{
        private boolean stop = false;
        public void setStop(){
            stop = true;
        }

        private void draw(Layer layer, Canvas c){
            if(layer instanceof GroupLayer){
                GroupLayer groupLayer = (GroupLayer)layer;
                for(int i = 0; i < groupLayer.getLayerCount(); i++){
                    draw(groupLayer.getLayer(i), c);
                }
            }else{
                synchronized (layer.getDrawingTaskListLock()){
                    List<DrawingTask> tasks = layer.getDrawingTaskList();
                    for(DrawingTask task : tasks){
                        if(task.getDrawingSeq() == drawingSeq)
                            task.draw(c);
                    }
                }
            }
        }

        public void run(){
            while(true){
                if(stop)
                    return;
                try{
                    synchronized (holder) {
                        if(!holder.getSurface().isValid()) {
                            continue;
                        }

                        Canvas canvas = holder.lockCanvas();
                        if(canvas == null) {
                            continue;
                        }

                        synchronized (scrollingBitmapLock){
                            if(scrollingBitmap == null)
                                scrollingBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                        }

                        canvas.drawColor(backgroundColor);

                        Rect drawingRect = new Rect();
                        getDrawingRect(drawingRect);

                        synchronized (scrollingBitmapLock){
                            if(touchMode == TouchMode.Drag ||
                                    touchMode == TouchMode.PinchZoom){
                                PointF movedFocus = new PointF(pinchToZoomFocus.x + scrollDeltaX, pinchToZoomFocus.y + scrollDeltaY);
                                RectF dest = new RectF(movedFocus.x - (pinchToZoomFocus.x - drawingRect.left) * onScalingFactor,
                                        movedFocus.y - (pinchToZoomFocus.y - drawingRect.top) * onScalingFactor,
                                        movedFocus.x + (drawingRect.right - pinchToZoomFocus.x)* onScalingFactor,
                                        movedFocus.y + (drawingRect.bottom - pinchToZoomFocus.y)* onScalingFactor);
                                canvas.drawBitmap(scrollingBitmap, drawingRect, dest, null);
                            }else {
                                Canvas c = new Canvas(scrollingBitmap);
                                List<Layer> layersToDraw;
                                synchronized (layersLock){
                                    layersToDraw = new ArrayList<>(layers);
                                }
                                for (Layer layer : layersToDraw) {
                                    draw(layer, c);
                                }

                                canvas.drawBitmap(scrollingBitmap, 0f, 0f, null);
                                displayUserLocation(canvas, drawingRect);
                                drawMeasureOnMapPoints(canvas);
                                drawUserDrawings(canvas);
                                drawPointsOfEditingFeature(canvas);
                            }
                        }

                        final int CROSS_HAIR_SIZE = 50;
                        crosshair.setBounds(drawingRect.centerX() - CROSS_HAIR_SIZE,
                                drawingRect.centerY() - CROSS_HAIR_SIZE,
                                drawingRect.centerX() + CROSS_HAIR_SIZE,
                                drawingRect.centerY() + CROSS_HAIR_SIZE);
                        crosshair.setAlpha(128);
                        crosshair.draw(canvas);


                        holder.unlockCanvasAndPost(canvas);
                    }
                }finally{
                    // 쓰레드가 사실상 무한 루프이므로, 100밀리초 휴식.
                    try {
                        Thread.sleep(100);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * The drawing loop started in surfaceCreated. Each pass locks the surface, either stretches
     * the buffer for a gesture or paints pending tasks into it, adds overlays, posts the frame,
     * then sleeps 90 ms.
     */
    class TaskQueueDrawer extends Thread{
        private boolean stop = false;
        public void setStop(){
            stop = true;
        }

        public void run(){
            while(true){
                if(stop)
                    return;
                try{
                    synchronized (holder) {
                        // Skipped passes still run the finally block, so the loop keeps sleeping
                        // 90 ms instead of spinning.
                        if(!drawMapEnabled)
                            continue;
                        if(!holder.getSurface().isValid()) {
                            continue;
                        }

                        Canvas canvas = holder.lockCanvas();
                        if(canvas == null) {
                            continue;
                        }

                        Rect drawingRect = new Rect();
                        getDrawingRect(drawingRect);

                        synchronized (scrollingBitmapLock){
                            // Both buffers are created on the first frame at the current view
                            // size. Later resizes keep these bitmaps.
                            if(scrollingBitmap == null){
                                scrollingBitmap1 = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                                scrollingBitmap2 = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                                scrollingBitmap = scrollingBitmap1;
                            }

                            canvas.drawColor(backgroundColor);
                            Canvas c = new Canvas(scrollingBitmap);

                            // Example: midpoint (500, 500), factor 2, no scroll, on a 0..1000 rect
                            // gives dest −500..1500, a 2× zoom around the midpoint. In a drag the
                            // factor is 1 and dest is the rect shifted by the scroll offset.
                            if(touchMode == TouchMode.Drag ||
                                    touchMode == TouchMode.PinchZoom){
                                PointF movedFocus = new PointF(pinchToZoomFocus.x + scrollDeltaX, pinchToZoomFocus.y + scrollDeltaY);
                                RectF dest = new RectF(movedFocus.x - (pinchToZoomFocus.x - drawingRect.left) * onScalingFactor,
                                        movedFocus.y - (pinchToZoomFocus.y - drawingRect.top) * onScalingFactor,
                                        movedFocus.x + (drawingRect.right - pinchToZoomFocus.x)* onScalingFactor,
                                        movedFocus.y + (drawingRect.bottom - pinchToZoomFocus.y)* onScalingFactor);
                                canvas.drawBitmap(scrollingBitmap, drawingRect, dest, null);
                            }else {
                                // Bounds the work per frame so posting stays regular. The loop
                                // ends once 21 current tasks are drawn or the queue is empty.
                                final int MAX_DRAWN_ITEM_COUNT = 20;
                                synchronized (drawingTaskQueue){
                                    int cnt = 0;
                                    // 한 번에 그리는 작업 수를 제한한다.
                                    while(!drawingTaskQueue.isEmpty() && cnt <= MAX_DRAWN_ITEM_COUNT) {

                                        DrawingTask task = drawingTaskQueue.poll();
                                        // Stale tasks are removed without being counted, so a
                                        // backlog from old refreshes empties in one pass.
                                        if (task.getDrawingSeq() == drawingSeq) {
                                            task.draw(c);
                                            cnt++;
                                        }
                                    }
                                }

                                // User drawings are painted into the buffer, so gestures stretch
                                // them along with the map.
                                drawUserDrawings(c);

                                // Copied to the surface unscaled, then the location, measurement
                                // and editing overlays are drawn at their current screen
                                // positions.
                                canvas.drawBitmap(scrollingBitmap, 0f, 0f, null);

                                displayUserLocation(canvas, drawingRect);
                                drawMeasureOnMapPoints(canvas);
                                drawPointsOfEditingFeature(canvas);
                            }
                        }

                        drawCrosshair(canvas);

                        holder.unlockCanvasAndPost(canvas);
                    }
                }finally{
                    // 쓰레드가 사실상 무한 루프이므로, 잠시 휴식.
                    try {
                        Thread.sleep(90);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Stop routes taps to touch listeners. The other modes collect tapped points for a point, line
     * or polygon.
     */
    public enum EditFeatureMode{
        Stop, Point, LineString, Polygon;
    }
    /**
     * Changing the mode does not clear the points. Callers use clearPointsOfEditingFeature when
     * starting a new shape.
     */
    private EditFeatureMode editFeatureMode = EditFeatureMode.Stop;
    /**
     * Map-unit points of the shape being edited, in tap order.
     */
    private List<Coordinate> pointsOfEditingFeature = new ArrayList<>();
    /**
     * A plain list of features managed through the add, get and remove methods below.
     */
    private List<Feature> editingFeatures = new ArrayList<>();

    public void setEditFeatureMode(EditFeatureMode mode){
        this.editFeatureMode = mode;
    }
    public EditFeatureMode getEditFeatureMode(){
        return this.editFeatureMode;
    }

    /**
     * Like measurement points, taps are stored in map units so they follow pans and zooms.
     */
    private void addNewPointOnEditFeatureMode(float screenX, float screenY){
        Coordinate mapCoords = toMapCoords(screenX, screenY);
        pointsOfEditingFeature.add(mapCoords);
    }

    /**
     * Same drawing as the measurement overlay, in cyan. The path closes only in Polygon mode.
     */
    private void drawPointsOfEditingFeature(Canvas canvas) {
        if(editFeatureMode == EditFeatureMode.Stop)
            return;

        Geometry geom  = toGeometry(pointsOfEditingFeature, editFeatureMode == EditFeatureMode.Polygon);
        if(geom != null && !geom.getEnvelopeInternal().intersects(extentOnScreen))
            return;

        Paint paint = new Paint();
        final float circleRadius = 10f;
        paint.setStrokeWidth(circleRadius);
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();

        for(int i = 0; i < pointsOfEditingFeature.size(); i++){
            Coordinate coord = pointsOfEditingFeature.get(i);
            PointF screenPoint = toScreenPoint(coord.x, coord.y);
            canvas.drawCircle(screenPoint.x, screenPoint.y, circleRadius, paint);
            if(i == 0){
                path.moveTo(screenPoint.x, screenPoint.y);
            }else {
                path.lineTo(screenPoint.x, screenPoint.y);
            }
        }

        paint.setStrokeWidth(3f);
        if(editFeatureMode == EditFeatureMode.Polygon){
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    public void removeLastPointOfEditingFeature() {
        if(pointsOfEditingFeature.size() > 0){
            pointsOfEditingFeature.remove(pointsOfEditingFeature.size() - 1);
        }
    }

    public void clearPointsOfEditingFeature(){
        pointsOfEditingFeature.clear();
    }
    public Geometry getEditingFeatureAsGeometry(){
        // In Point mode the feature is the last point tapped.
        if(this.editFeatureMode == EditFeatureMode.Point)
            return pointsOfEditingFeature.isEmpty() ? null
                    : new GeometryFactory().createPoint(pointsOfEditingFeature.get(pointsOfEditingFeature.size() - 1));
        // LineString mode needs at least two points and Polygon mode at least three. Otherwise the
        // result is null.
        return toGeometry(this.pointsOfEditingFeature, this.editFeatureMode == EditFeatureMode.Polygon);
    }
    public int getEditingFeatureCount(){
        return editingFeatures.size();
    }
    public void addEditingFeature(Feature editingFeature){
        editingFeatures.add(editingFeature);
    }
    public Feature getEditingFeature(int index){
        return editingFeatures.get(index);
    }
    public void removeEditingFeature(Feature feature){
        editingFeatures.remove(feature);
    }
    public void removeEditingFeature(int index){
        editingFeatures.remove(index);
    }
    /**
     * Loads a geometry's vertices as the points to edit and switches the mode to match. Any
     * geometry that is not a LineString is cast to Polygon, so only those two kinds are accepted.
     */
    public void setAsEditingFeature(IUserDrawing editingFeature, Geometry geometry){
        clearPointsOfEditingFeature();

        Coordinate[] coords = null;
        if(geometry instanceof LineString){
            LineString ls = (LineString)geometry;
            coords = ls.getCoordinates();
            editFeatureMode = EditFeatureMode.LineString;
        }else{
             Polygon pg = (Polygon)geometry;
             // The exterior ring's points without the closing one, which toGeometry adds again.
             coords = pg.getExteriorRing().getCoordinates();
             coords = Arrays.copyOf(coords, coords.length - 1);
             editFeatureMode = EditFeatureMode.Polygon;

        }
        if(coords != null){
            for(int i = 0; i < coords.length; i++){
                pointsOfEditingFeature.add(coords[i]);
            }
        }
    }
    private List<OnMapViewTouchListener> touchListeners = new ArrayList<>();
    /**
     * A listener already registered is not added twice.
     */
    public void setOnMapViewTouchListener(OnMapViewTouchListener listener){
        if(!touchListeners.contains(listener))
            touchListeners.add(listener);
    }
    public void removeOnMapViewTouchListener(OnMapViewTouchListener listener){
        if(touchListeners.contains(listener))
            touchListeners.remove(listener);
    }
    /**
     * Receives a tap's map coordinate and screen pixel, but only when no feature edit is active.
     */
    public interface OnMapViewTouchListener{
        void onMapViewSingleTouch(Coordinate mapCoord, PointF screenCoord);
    }
}
