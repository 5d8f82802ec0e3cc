/*
 * Draws the features of a geodata table as one map layer and turns them into drawing tasks for
 * later rendering. Each drawing path first applies the same gates: the layer must be visible, its
 * extent must intersect the target extent, and the map units per pixel must lie within the
 * optional min/max resolution. Features whose bounds intersect the target extent are then filtered
 * by the renderer's visibility flag. draw renders them at once, prepareDraw runs a background
 * DrawingTaskPreparer that updates the shared drawingTaskList under drawingTaskListLock, and the
 * queue variant of prepareDraw feeds tasks into a caller's queue. loadOf and getDefinition convert
 * the layer to and from a LayerDef.
 */
package com.ralladex.mvgis.sdk.layer.featureLayer;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.ralladex.mvgis.sdk.MVApp;
import com.ralladex.mvgis.sdk.coordinateConverters.KcsCenterToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.KcsEastToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.KcsWestToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.WcsEastToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.WcsWestToWcsCenter;
import com.ralladex.mvgis.sdk.dataAccess.shp.ICoordinateConverter;
import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.geodata.GeoDataTable;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.ralladex.mvgis.sdk.geodata.IGeoDataTable;
import com.ralladex.mvgis.sdk.geodata.ShpDataTable;
import com.ralladex.mvgis.sdk.layer.DrawingTask;
import com.ralladex.mvgis.sdk.layer.Layer;
import com.ralladex.mvgis.sdk.layer.LayerTag;
import com.ralladex.mvgis.sdk.layer.renderer.Renderer;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.FeatureDrawingTask;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.FeaturePaintInfo;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.FeatureRenderer;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.SimpleFeatureRenderer;
import com.ralladex.mvgis.sdk.mapDocument.LayerDef;
import com.ralladex.mvgis.sdk.mapDocument.LayerType;
import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

@SuppressLint("ParcelCreator")
public class FeatureLayer extends Layer {

    /**
     * Background thread that syncs drawingTaskList with one drawing pass. It reuses the existing
     * task for a record index when there is one, stamps every kept task with the new drawingSeq,
     * and then removes tasks whose sequence is lower.
     */
    class DrawingTaskPreparer extends Thread {
        /**
         * Volatile, so a cancel() from the thread calling prepareDraw is seen by the run loop,
         * which checks it before each index.
         */
        private volatile boolean canceled =false;
        private Envelope targetExt;
        private Rect screenRect;
        private int drawingSeq;
        public DrawingTaskPreparer(int drawingSeq, Envelope targetExt, Rect screenRect)
        {
            this.targetExt = targetExt;
            this.screenRect = screenRect;
            this.drawingSeq = drawingSeq;
        }
        public void cancel()
        {
            this.canceled= true;
        }
        /**
         * Returns early on cancel without calling removeOldTask, so a cancelled pass leaves stale
         * tasks in the list for the next pass to remove.
         */
        public void run()
        {
            FeatureRenderer renderer = (FeatureRenderer) getRenderer();
            try {
                // Uses only feature bounds against targetExt; the renderer's per-row paint info
                // then decides which of these are drawn.
                List<Integer> indices =
                        dataTable.getEnvelopeIntersectingFeatureIndicesWith(targetExt);
                List<Integer> indicesToDraw = new ArrayList<Integer>();
                for (int idx : indices) {
                    if(canceled) return;
                    DataRow row = dataTable.getAttributes(idx);
                    FeaturePaintInfo fpi = renderer.getDrawInfo(row);
                    if(fpi.getVisible())
                    {
                        indicesToDraw.add(idx);
                    }
                }

                for(int i=0; i<indicesToDraw.size(); i++) {
                    if(canceled) return;
                    int recIdx = indicesToDraw.get(i);
                    // Lookup and insert happen under one lock, so no other thread holding the lock
                    // can add the same record index between the getTask check and the add.
                    synchronized (drawingTaskListLock) {
                        // Reusing a task keeps the Feature it already holds, so only new record
                        // indices read a feature from the table.
                        FeatureDrawingTask task = getTask(recIdx);
                        if(task == null){
                            task = new  FeatureDrawingTask();
                            task.setRecIndex(recIdx);
                            Feature f = dataTable.getFeature(recIdx);
                            task.setFeature(f);
                            task.setRenderer(renderer);
                            drawingTaskList.add(task);
                        }
                        // Reused tasks are restamped here; any task not restamped keeps an older
                        // sequence and is removed by removeOldTask.
                        task.setDrawingSeq(drawingSeq);
                        task.setScreenRect(screenRect);
                        task.setTargetExt(targetExt);
                    }

                    try {
                        // Pauses 2 ms after each task; an interrupt is only printed and the loop
                        // goes on.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                removeOldTask();
            }
            catch (IOException ex)
            {
                Log.d("LayerDrawing", "예외에 의한 그리기 중단 " + ex.toString());
            }

        }
        // Drops tasks left over from earlier drawing passes.
        private void removeOldTask()
        {
            List<DrawingTask> delList = new ArrayList<DrawingTask>();
            synchronized (drawingTaskListLock) {
                for(DrawingTask task: drawingTaskList)
                {
                    // Example: in pass 7 a task reused for index 3 now holds 7 and stays, while a
                    // task for index 9, last set in pass 6, is deleted.
                    if(task.getDrawingSeq() < this.drawingSeq)
                        delList.add(task);
                }
                // Deleting through a separate list avoids changing drawingTaskList while the
                // for-each loop is still iterating over it.
                drawingTaskList.removeAll(delList);
            }
        }
        /**
         * Linear scan by record index; it does not lock by itself and is only called from inside
         * the drawingTaskListLock block in run.
         */
        private FeatureDrawingTask getTask(int recIdx)
        {
            for(DrawingTask task: drawingTaskList)
            {
                FeatureDrawingTask fdt = (FeatureDrawingTask) task;
                if(fdt.getRecIndex() == recIdx)
                {
                    return fdt;
                }
            }
            return null;
        }
    }
    public FeatureLayer(){
        super("");
    }
    /**
     * Builds a layer over dataSrc with a SimpleFeatureRenderer and takes the layer extent from the
     * table.
     */
    public FeatureLayer(String name, IGeoDataTable dataSrc)
    {
        super(name);
        this.dataTable = dataSrc;
        setExtent(dataSrc.getExtent());
        SimpleFeatureRenderer renderer = new SimpleFeatureRenderer();
        setRenderer(renderer);

        Resources resources = MVApp.getApp().getResources();
        // Looks up the integer resource named marker_default_size by name in the app package.
        int   defaultSize =resources.getInteger(resources.getIdentifier("marker_default_size","integer", MVApp.getApp().getPackageName()));
        // Only point and multipoint tables get a marker setup: marker id 1 and a square marker
        // whose side is the default size.
        if(dataSrc.getGeometryType() == GeometryType.Point ||
                dataSrc.getGeometryType() == GeometryType.MultiPoint)
        {
            FeaturePaintInfo fpi = renderer.getFeaturePaintInfo();
            fpi.setMarkerId(1);
            fpi.setMarkerWidth((float) defaultSize);
            fpi.setMarkerHeight((float) defaultSize);
        }
    }

    /**
     * Source of extents, attributes and geometries for every drawing path; replaced by
     * setDataTable and loadOf.
     */
    private IGeoDataTable dataTable;
    /**
     * Most recent background preparer; prepareDraw cancels and joins it before starting another.
     */
    private DrawingTaskPreparer preparer;

    public int describeContents() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, Envelope targetExt, Rect screenRect) {
        Log.d("LayerDrawing", "Layer Name: " + this.getName());
        if (!this.isVisible()) return;
        if (!targetExt.intersects(this.getExtent()))
        {
            Log.d("LayerDrawing", "그리기 대상 영역 아님 ");
            return;
        }
        // Map units per screen pixel. Example: a target 1000 units wide on a 500-pixel-wide screen
        // gives 2; with a minimum resolution of 5 the layer is skipped.
        double drawResolution = targetExt.getWidth() / screenRect.width();
        if (this.getMinResolution() != null) {
            if (drawResolution < this.getMinResolution()) {
                Log.d("LayerDrawing", "최소 해상도에 의한 그리기 중단: "+ this.getMinResolution() );
                return;
            }
        }
        if (this.getMaxResolution() != null) {
            if (drawResolution > this.getMaxResolution()) {
                Log.d("LayerDrawing", "최대 해상도에 의한 그리기 중단: "+ this.getMaxResolution() );
                return;
            }
        }
        FeatureRenderer renderer = (FeatureRenderer) this.getRenderer();

        try {
            List<Integer> indices =
                    dataTable.getEnvelopeIntersectingFeatureIndicesWith(targetExt);
            List<Integer> indicesToDraw = new ArrayList<Integer>();
            for (int idx : indices) {
                DataRow row = dataTable.getAttributes(idx);
                FeaturePaintInfo fpi = renderer.getDrawInfo(row);
                if(fpi.getVisible())
                {
                    indicesToDraw.add(idx);
                }
            }
            // Geometries are fetched in one call for all visible indices, after attribute-based
            // filtering, and drawn in the returned order.
            List<Feature> features = dataTable.getFeatures(indicesToDraw);

            for (Feature feature : features)
            {
                renderer.draw(feature, canvas, targetExt, screenRect);
            }
        }
        catch (IOException ex)
        {
            Log.d("LayerDrawing", "예외에 의한 그리기 중단 " + ex.toString());
        }
    }
    @Override
    public void clearDrawingTasks()
    {
        synchronized (drawingTaskListLock) {
            drawingTaskList.clear();

        }
    }
    @Override
    public void prepareDraw(int drawingSeq, Envelope targetExt, Rect screenRect) {


        // join waits for the old thread to reach its next cancel check and exit, so two preparers
        // never run for this layer together.
        if(preparer != null)
        {
            preparer.cancel();
            try {
                preparer.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Unlike draw, every gate is evaluated and the result collected, so a hidden or
        // out-of-range layer also clears its old tasks.
        boolean doNotDraw = !this.isVisible();
        if (!targetExt.intersects(this.getExtent()))
        {
            doNotDraw = true;
        }
        double drawResolution = targetExt.getWidth() / screenRect.width();
        if (this.getMinResolution() != null) {
            if (drawResolution < this.getMinResolution()) {
                doNotDraw  =true;
            }
        }
        if (this.getMaxResolution() != null) {
            if (drawResolution > this.getMaxResolution()) {
                doNotDraw =true;
            }
        }
        if(doNotDraw)
        {
            clearDrawingTasks();
            return;
        }

        preparer = new DrawingTaskPreparer(drawingSeq, targetExt, screenRect );
        preparer.start();
    }
    // Maps world coordinates of targetExt onto the screen rectangle, with the y axis flipped.
    protected void setCanvas(Canvas canvas, Envelope targetExt, Rect screenRect) {
        Matrix m = new Matrix();
        m.postTranslate((float) -targetExt.getMinX(), (float) -targetExt.getMinY());
        float scaleX = (float) (screenRect.width() / targetExt.getWidth());
        float scaleY = (float) (screenRect.height() / targetExt.getHeight());
        m.postScale(scaleX, scaleY);
        m.postScale(1f, -1f);
        m.postTranslate(0f, screenRect.height());
        // Resets to identity before applying m, so the canvas transform is m alone.
        canvas.setMatrix(null);
        canvas.setMatrix(m);

    }

    public IGeoDataTable getDataTable() {
        return dataTable;
    }

    public void setDataTable(IGeoDataTable dataTable) {
        this.dataTable = dataTable;
    }

    @Override
    public void setRenderer(Renderer renderer)
    {
        // Any renderer that is not a FeatureRenderer fails this cast; init receives this layer
        // before super stores the renderer.
        FeatureRenderer r = (FeatureRenderer) renderer;
        r.init(this);
        super.setRenderer(renderer);
    }

    @Override
    protected void loadOf(LayerDef layerDef) throws IOException
    {
        this.setName(layerDef.getName());
        IGeoDataTable dt = null;
        ICoordinateConverter coordinateConverter = null;
        // The EPSG code picks a coordinate converter for the table; a null or unlisted code leaves
        // the converter null.
        Integer epsg = layerDef.getEpsg();
        if(epsg != null)
        {
            switch (epsg)
            {
                case 5173:
                    coordinateConverter = new KcsWestToWcsCenter();
                    break;
                case 5174:
                    coordinateConverter = new KcsCenterToWcsCenter();
                    break;
                case 5176:
                    coordinateConverter = new KcsEastToWcsCenter();
                    break;
                case 5185:
                    coordinateConverter = new WcsWestToWcsCenter();
                    break;
                case 5187:
                    coordinateConverter = new WcsEastToWcsCenter();
                    break;
            }
        }

        switch (layerDef.getLayerType())
        {
            case ShpFeatureLayerOnDiskMode:
                // Shapefile attribute text is decoded with the euc-kr charset.
                dt = new ShpDataTable(layerDef.getDataSource(),
                        Charset.forName("euc-kr"),
                        coordinateConverter);
                break;
        }

        this.setDataTable(dt);
        this.setExtent(dt.getExtent());
        this.setVisible(layerDef.isVisible());
        this.setMaxResolution(layerDef.getMaxResolution());
        this.setMinResolution(layerDef.getMinResolution());
        // A LayerTag is attached only when the definition carries an EPSG code or a user-layer
        // flag, and getDefinition reads both values back from it.
        if(layerDef.getEpsg() != null || layerDef.isUserLayer() != null) {
            LayerTag tag = new LayerTag();
            tag.setEpsg(layerDef.getEpsg());
            tag.setUserLayer(layerDef.isUserLayer());
            this.setTag(tag);
        }
        // Set last, so the renderer's init is called on a layer whose data table, extent and tag
        // are already in place.
        this.setRenderer(layerDef.getRenderer());
    }

    @Override
    public LayerDef getDefinition() {
        LayerType layerType = null;
        // ShpDataTable is tested first, so a table matching both types gets the on-disk type; any
        // other table type leaves layerType null.
        if(this.dataTable instanceof ShpDataTable)
        {
            layerType = LayerType.ShpFeatureLayerOnDiskMode;
        }
        else if(this.dataTable instanceof GeoDataTable){
            layerType = LayerType.ShpFeatureLayer;
        }
        LayerDef layerDef = new LayerDef(layerType);
        layerDef.setName(this.getName());
        if(this.getTag() != null && this.getTag() instanceof LayerTag)
        {
            LayerTag tag = this.getTag();
            layerDef.setEpsg(tag.getEpsg());
            layerDef.setUserLayer(tag.isUserLayer());
        }
        layerDef.setDataSource(this.getDataTable().getDataSource());
        layerDef.setRenderer(this.getRenderer());
        layerDef.setVisible(this.isVisible());
        layerDef.setMinResolution(this.getMinResolution());
        layerDef.setMaxResolution(this.getMaxResolution());

        return layerDef;
    }

    /**
     * Empties the table and drops the extent.
     */
    public void clear(){
        this.dataTable.clear();
        this.setExtent(null);
    }

    @Override
    public void prepareDraw(int drawingSeq, Envelope targetExt, Rect screenRect, Queue<DrawingTask> queue, CancelDrawing cancelDrawing) {
        if (!this.isVisible()) return;
        if (!targetExt.intersects(this.getExtent()))
        {
            return;
        }
        double drawResolution = targetExt.getWidth() / screenRect.width();
        if (this.getMinResolution() != null) {
            if (drawResolution < this.getMinResolution()) {
                return;
            }
        }
        if (this.getMaxResolution() != null) {
            if (drawResolution > this.getMaxResolution()) {
                return;
            }
        }


        try {
            FeatureRenderer renderer = (FeatureRenderer) this.getRenderer();

            List<Integer> indices =
                    dataTable.getEnvelopeIntersectingFeatureIndicesWith(targetExt);
            List<Integer> indicesToDraw = new ArrayList<Integer>();
            for (int idx : indices) {
                // Cancellation is checked for each index in both loops, so a cancelled pass stops
                // within one feature.
                if(cancelDrawing.isCancelled()) return;
                DataRow row = dataTable.getAttributes(idx);
                FeaturePaintInfo fpi = renderer.getDrawInfo(row);
                if(fpi.getVisible())
                {
                    indicesToDraw.add(idx);
                }
            }
            // Tasks are handed to the queue in batches of 20.
            List<FeatureDrawingTask> basket = new ArrayList<>();
            for(int i=0; i<indicesToDraw.size(); i++) {
                if(cancelDrawing.isCancelled()) return;
                int recIdx = indicesToDraw.get(i);
                FeatureDrawingTask task = new  FeatureDrawingTask();
                task.setRecIndex(recIdx);
                Feature f = dataTable.getFeature(recIdx);
                task.setFeature(f);
                task.setRenderer(renderer);
                task.setDrawingSeq(drawingSeq);
                task.setScreenRect(screenRect);
                task.setTargetExt(targetExt);
                basket.add(task);
                if(basket.size() == 20) {
                    // Offers are made under the queue's own monitor, so code synchronizing on the
                    // same queue sees whole batches. Example: 45 visible features are offered as
                    // 20, 20 and then 5 after the loop.
                    synchronized (queue) {
                        for (FeatureDrawingTask t : basket) {
                            queue.offer(t);
                        }
                        basket.clear();
                    }
                }
            }

            // Flushes the remaining partial batch; it is skipped when the pass is cancelled, since
            // the loop returns early.
            synchronized (queue) {
                for (FeatureDrawingTask t : basket) {
                    queue.offer(t);
                }
                basket.clear();
            }

        }
        catch (IOException ex)
        {
            // On a read error the batches already offered stay in the queue and the rest are not
            // built.
            ex.printStackTrace();
        }

    }
}
