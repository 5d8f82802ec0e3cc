/*
 * Runs the SDK under Robolectric with native graphics, so drawing reaches real bitmap pixels. The
 * test checks that the application built from the manifest is MVApp, then draws a two-point layer
 * with its default renderer onto a 100 × 100 bitmap and samples pixels.
 */
package com.ralladex.mvgis.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.geodata.Field;
import com.ralladex.mvgis.sdk.geodata.FieldType;
import com.ralladex.mvgis.sdk.geodata.GeoDataTable;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.ralladex.mvgis.sdk.layer.featureLayer.FeatureLayer;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.FeaturePaintInfo;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.SimpleFeatureRenderer;
import com.ralladex.mvgis.sdk.mapView.MapView;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void hostStartsMVAppAndPointLayerDrawsMarker() {
        // Robolectric creates the manifest's Application and calls onCreate, which sets getApp
        // before MapView needs a Context.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MVApp);
        assertNotNull(new MapView(MVApp.getApp()));

        GeoDataTable table = new GeoDataTable("pts",
                Collections.singletonList(new Field("NAME", FieldType.Text, true, 10)), GeometryType.Point);
        table.add(new Feature(0, new GeometryFactory().createPoint(new Coordinate(50, 50)), new Object[]{"a"}));
        table.add(new Feature(1, new GeometryFactory().createPoint(new Coordinate(0, 0)), new Object[]{"b"}));
        FeatureLayer layer = new FeatureLayer("pts", table);
        // A new FeatureLayer comes with a SimpleFeatureRenderer, and the cast expects its paint
        // info to be a FeaturePaintInfo with marker 1, a loaded marker image and a width of 24.
        FeaturePaintInfo fpi = (FeaturePaintInfo) ((SimpleFeatureRenderer) layer.getRenderer()).getFeaturePaintInfo();
        assertEquals(Integer.valueOf(1), fpi.getMarkerId());
        assertNotNull(fpi.getMarker());
        assertEquals(24f, fpi.getMarkerWidth(), 0f);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The envelope and the rect both span 0 to 100 each way, so map units map one to one onto
        // pixels and point (50, 50) lands on pixel (50, 50).
        layer.draw(new Canvas(bitmap), new Envelope(0, 100, 0, 100), new Rect(0, 0, 100, 100));
        assertEquals(0xFF8E24AA, bitmap.getPixel(50, 50));
        // Pixel (80, 80) lies away from the marker, so it keeps the new bitmap's transparent 0.
        assertEquals(0, bitmap.getPixel(80, 80));
    }
}
