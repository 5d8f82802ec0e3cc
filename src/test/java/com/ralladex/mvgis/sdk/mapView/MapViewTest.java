/*
 * Drives MapView end to end under Robolectric, checking layers, map documents, legend swatches,
 * navigation, touch gestures, the location marker, measuring and editing by reading pixels and
 * recording listener events. Most tests use view() and read getMapSnapshot, which returns a
 * rendered bitmap directly. Tests that need the live drawing path use viewOnScreen, which creates
 * the ScreenShadow surface, and then poll the posted frames with awaitScreen because those frames
 * appear later. Taps and gestures are built as MotionEvents and passed straight to onTouchEvent.
 * Every expected pixel follows from the fixed 200 x 200 view at resolution 1.
 */
package com.ralladex.mvgis.sdk.mapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.ralladex.mvgis.sdk.MVApp;
import com.ralladex.mvgis.sdk.dataAccess.TestFiles;
import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.geodata.Field;
import com.ralladex.mvgis.sdk.geodata.FieldType;
import com.ralladex.mvgis.sdk.geodata.GeoDataTable;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.ralladex.mvgis.sdk.geodata.ShpDataTable;
import com.ralladex.mvgis.sdk.layer.GroupLayer;
import com.ralladex.mvgis.sdk.layer.Layer;
import com.ralladex.mvgis.sdk.layer.featureLayer.FeatureLayer;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.FeaturePaintInfo;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.SimpleFeatureRenderer;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.ValueFeatureRenderer;
import com.ralladex.mvgis.sdk.mapDocument.MapDocument;
import com.ralladex.mvgis.sdk.survey.EditingFeature;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgeo.proj4j.CRSFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Native graphics mode makes Bitmap and Canvas really rasterize, so getPixel returns drawn
 * colours. The shadow config gives every SurfaceView in these tests the in-memory Screen holder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenShadow.class)
public class MapViewTest {
    /**
     * Shapefiles and the saved map XML are written here and deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are opaque ARGB colours. Exact assertEquals against them only holds where a pixel is
     * painted by one opaque fill or stroke with no blending.
     */
    private static final int GREEN = 0xFF00FF00, RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    /**
     * LEFT covers map 20..80 on both axes and RIGHT covers 120..180, leaving a gap around map
     * (100, 100). In view(), LEFT's centre (50, 50) is screen (50, 150) and RIGHT's centre (150,
     * 150) is screen (150, 50).
     */
    private static final String LEFT = "POLYGON ((20 20, 20 80, 80 80, 80 20, 20 20))";
    private static final String RIGHT = "POLYGON ((120 120, 120 180, 180 180, 180 120, 120 120))";

    /**
     * Only viewOnScreen sets this. JUnit builds a new instance for each test, so the field stays
     * null in tests that only use view().
     */
    private ScreenShadow.Screen screen;

    /** A 200 x 200 view showing map 0..200 at resolution 1, so screen (x, y) is map (x, 200 - y). */
    private MapView view() {
        MapView view = new MapView(MVApp.getApp());
        view.layout(0, 0, 200, 200);
        view.setCenterAndResolution(new Coordinate(100, 100), 1.0, true);
        return view;
    }

    private MapView viewOnScreen() {
        MapView view = view();
        // The holder is the Screen returned by ScreenShadow, so this cast only works while that
        // shadow is configured.
        screen = (ScreenShadow.Screen) view.getHolder();
        // create fires surfaceCreated only on callbacks already added, so the view must have
        // registered its callback by this point. It also allocates the bitmap that lockCanvas and
        // getSurfaceFrame need.
        screen.create(200, 200);
        return view;
    }

    @After
    public void closeScreen() {
        // Fires surfaceDestroyed so the view's callbacks see the surface go away before the next
        // test.
        if (screen != null) screen.destroy();
    }

    /**
     * Builds an in-memory table with one Text field NAME. Feature i gets id i and the name 'a' +
     * i, so the first feature is "a" and the second is "b", which matches the names TestFiles
     * gives the shapefile polygons.
     */
    private static FeatureLayer layer(String name, GeometryType type, String... wkts) throws Exception {
        GeoDataTable table = new GeoDataTable(name, Collections.singletonList(new Field("NAME", FieldType.Text, true, 8)), type);
        for (int i = 0; i < wkts.length; i++) {
            table.add(new Feature(i, new WKTReader().read(wkts[i]), new Object[]{String.valueOf((char) ('a' + i))}));
        }
        return new FeatureLayer(name, table);
    }

    private static FeaturePaintInfo fill(FeatureLayer layer, int colour) {
        // The cast assumes the layer still has its default SimpleFeatureRenderer, as a fresh
        // FeatureLayer does in these tests.
        FeaturePaintInfo fpi = ((SimpleFeatureRenderer) layer.getRenderer()).getFeaturePaintInfo();
        fpi.setFillColor(colour);
        // Clearing the stroke leaves only the fill colour, so exact pixel checks at a polygon's
        // edge are not disturbed by an outline.
        fpi.setStrokeColor(null);
        return fpi;
    }

    /**
     * Compares the four 8-bit channels (blue, green, red, alpha) one by one and allows each to
     * differ by at most 3. For example, 0xFF00FF00 matches 0xFE02FD01, but a difference of 4 in
     * any one channel fails.
     */
    private static boolean near(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // >>> keeps the alpha byte from being sign-extended. The mask isolates each byte in
            // any case.
            if (Math.abs(((expected >>> shift) & 0xff) - ((actual >>> shift) & 0xff)) > 3) return false;
        }
        return true;
    }

    private static void assertColour(int expected, int actual) {
        assertTrue(String.format("expected %08x but was %08x", expected, actual), near(expected, actual));
    }

    /**
     * Each bound is compared within 1e-9 because the extent comes from floating-point centre and
     * resolution arithmetic, so Envelope.equals could fail on rounding.
     */
    private static void assertEnvelope(Envelope expected, Envelope actual) {
        String msg = expected + " / " + actual;
        assertEquals(msg, expected.getMinX(), actual.getMinX(), 1e-9);
        assertEquals(msg, expected.getMaxX(), actual.getMaxX(), 1e-9);
        assertEquals(msg, expected.getMinY(), actual.getMinY(), 1e-9);
        assertEquals(msg, expected.getMaxY(), actual.getMaxY(), 1e-9);
    }

    /**
     * Frames are posted by the view's drawing, not by this thread, so a single read could see an
     * older frame or null. This polls up to 250 times 20 ms, about 5 s, and returns at the first
     * matching frame.
     */
    private void awaitScreen(int x, int y, int colour) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            Bitmap frame = screen.lastFrame();
            if (frame != null && near(colour, frame.getPixel(x, y))) return;
            Thread.sleep(20);
        }
        fail(String.format("screen (%d, %d) never showed %08x", x, y, colour));
    }

    /**
     * Takes flat x, y pairs, one pair per pointer, and gives the pointers ids 0..n-1. Down and
     * event times are 0 and the precisions are 1. Callers pass the pointer-index bits themselves
     * for POINTER_DOWN and POINTER_UP.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The 5 px move checks that a small slide still counts as a tap. The navigation test expects
     * the tap to report the lift point, so tap(view, 45, 150) yields screen (50, 150), which is
     * map (50, 50).
     */
    private static void tap(MapView view, float x, float y) {
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 5, y));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, x + 5, y));
    }

    @Test
    public void featureLayersDrawInTheirStyles() throws Exception {
        String path = TestFiles.shapefile(tmp.getRoot(), "parcels", GeometryType.Polygon, new String[]{"a", "b"}, LEFT, RIGHT);
        FeatureLayer parcels = new FeatureLayer("parcels", new ShpDataTable(path, StandardCharsets.UTF_8, null));
        FeaturePaintInfo style = ((SimpleFeatureRenderer) parcels.getRenderer()).getFeaturePaintInfo();
        style.setFillColor(GREEN);
        style.setStrokeColor(BLUE);
        style.setStrokeWidth(6);
        MapView view = view();
        view.addLayer(parcels);
        Bitmap shot = view.getMapSnapshot();
        // Screen (50, 150) is map (50, 50) inside LEFT, and screen (150, 50) is map (150, 150)
        // inside RIGHT.
        assertEquals(GREEN, shot.getPixel(50, 150));
        assertEquals(GREEN, shot.getPixel(150, 50));
        // Screen (20, 150) is map (20, 50), which lies on LEFT's left edge, so the 6 px stroke
        // covers it.
        assertEquals(BLUE, shot.getPixel(20, 150));
        // Map (100, 100) lies between the polygons, and the snapshot background there is fully
        // transparent (0).
        assertEquals(0, shot.getPixel(100, 100));

        ValueFeatureRenderer byName = new ValueFeatureRenderer();
        byName.setRenderingFieldIndex(0);
        FeaturePaintInfo red = new FeaturePaintInfo();
        red.setFillColor(RED);
        // The features are keyed on field 0. LEFT's name is "a", so it is red; RIGHT's name "b"
        // has no entry and falls back to the green default.
        byName.add("a", red);
        byName.getDefault().setFillColor(GREEN);
        parcels.setRenderer(byName);
        shot = view.getMapSnapshot();
        assertEquals(RED, shot.getPixel(50, 150));
        assertEquals(GREEN, shot.getPixel(150, 50));

        // The view is at resolution 1. A minimum of 2.0 hides the layer, and so does a maximum of
        // 0.5, so the layer only draws when the resolution lies within its bounds.
        parcels.setMinResolution(2.0);
        assertEquals(0, view.getMapSnapshot().getPixel(50, 150));
        parcels.setMinResolution(null);
        parcels.setMaxResolution(0.5);
        assertEquals(0, view.getMapSnapshot().getPixel(50, 150));
        parcels.setMaxResolution(null);
        parcels.setVisible(false);
        assertEquals(0, view.getMapSnapshot().getPixel(50, 150));
        view.removeLayer(parcels);

        view.addLayer(layer("wells", GeometryType.Point, "POINT (50 50)", "POINT (150 150)"));
        shot = view.getMapSnapshot();
        for (int[] p : new int[][]{{50, 150}, {150, 50}}) {
            // The default point style from a fresh renderer paints this colour at each point's
            // position: map (50, 50) and map (150, 150).
            assertEquals(0xFF8E24AA, shot.getPixel(p[0], p[1]));
        }
        assertEquals(0, shot.getPixel(100, 100));
        // Removes by index. The wells layer is the only layer, at index 0.
        view.removeLayer(0);

        GroupLayer group = new GroupLayer();
        FeatureLayer under = layer("under", GeometryType.Polygon, LEFT);
        fill(under, GREEN);
        FeatureLayer over = layer("over", GeometryType.Polygon, LEFT);
        fill(over, RED);
        group.add(under);
        group.add(over);
        view.addLayer(group);
        // A group with no children has no extent and draws nothing.
        view.addLayer(new GroupLayer());
        // Both children cover LEFT. Red wins, so the child added later is drawn on top of the
        // earlier one.
        assertEquals(RED, view.getMapSnapshot().getPixel(50, 150));
    }

    @Test
    public void polygonLabelsFollowTheRenderer() throws Exception {
        // The name array gives the single polygon its NAME value. The polygon fills most of the
        // view.
        String path = TestFiles.shapefile(tmp.getRoot(), "big", GeometryType.Polygon, new String[]{"W"},
                "POLYGON ((20 20, 20 180, 180 180, 180 20, 20 20))");
        MapView source = view();
        FeatureLayer big = new FeatureLayer("big", new ShpDataTable(path, StandardCharsets.UTF_8, null));
        fill(big, GREEN);
        source.addLayer(big);
        File xml = new File(tmp.getRoot(), "map.xml");
        source.getMapDocument().save(xml.getPath());
        String text = new String(java.nio.file.Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // This injects labeling settings into the saved document's layer XML, so the same map can
        // be reloaded with and without labels.
        String labelled = text.replace("<Labeling>false</Labeling>",
                "<Labeling>true</Labeling><LabelField>name</LabelField><LabelSize>60.0</LabelSize><LabelColor>-16777216</LabelColor>");
        // If the replace found no match, both documents would be identical and the comparison
        // below would test nothing.
        assertNotEquals(text, labelled);

        int[] black = new int[2];
        String[] docs = {text, labelled};
        for (int d = 0; d < 2; d++) {
            MapView view = view();
            view.load(MapDocument.load(new ByteArrayInputStream(docs[d].getBytes(StandardCharsets.UTF_8))));
            Bitmap shot = view.getMapSnapshot();
            // The window x 60..139, y 50..109 lies inside the green polygon, with no stroke, so
            // only label pixels can be exactly Color.BLACK.
            for (int x = 60; x < 140; x++) {
                for (int y = 50; y < 110; y++) {
                    if (shot.getPixel(x, y) == Color.BLACK) black[d]++;
                }
            }
        }
        assertEquals(0, black[0]);
        assertTrue("label pixels " + black[1], black[1] > 50);
    }

    @Test
    public void legendSwatches() {
        FeaturePaintInfo fpi = new FeaturePaintInfo();
        fpi.setStrokeColor(BLUE);
        fpi.setFillColor(GREEN);
        fpi.setStrokeWidth(4);
        Bitmap line = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // The line swatch is a stroke through the middle of the bounds. The corner at (2, 2) stays
        // transparent.
        Drawable lineShape = fpi.getShape(GeometryType.MultiLineString);
        lineShape.setBounds(0, 0, 20, 20);
        lineShape.draw(new Canvas(line));
        assertEquals(BLUE, line.getPixel(10, 10));
        assertEquals(0, line.getPixel(2, 2));

        Bitmap polygon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Drawable polygonShape = fpi.getShape(GeometryType.Polygon);
        polygonShape.setBounds(0, 0, 20, 20);
        polygonShape.draw(new Canvas(polygon));
        assertEquals(GREEN, polygon.getPixel(10, 10));
        // The polygon swatch is filled green inside and stroked blue on its border, so (0, 10) on
        // the left edge is blue.
        assertEquals(BLUE, polygon.getPixel(0, 10));
        assertNull(fpi.getShape(GeometryType.Point));
    }

    @Test
    public void drawerShowsTheQueuedLayersOfTheCurrentSequence() throws Exception {
        MapView view = viewOnScreen();
        // While drawing is disabled, the changes below must not reach the screen. The sleeps let
        // any work for the earlier state (the red layer, then a far-off centre) run before the
        // later changes arrive.
        view.setDrawMapEnabled(false);
        FeatureLayer stale = layer("stale", GeometryType.Polygon, LEFT);
        fill(stale, RED);
        view.addLayer(stale);
        Thread.sleep(300);
        view.setCenter(10000, 10000);
        Thread.sleep(300);
        view.setBackgroundColor(Color.WHITE);
        view.setCenter(100, 100);
        view.removeLayer(stale);
        FeatureLayer under = layer("under", GeometryType.Polygon, LEFT, RIGHT);
        fill(under, GREEN);
        FeatureLayer over = layer("over", GeometryType.Polygon, LEFT);
        fill(over, BLUE);
        view.addLayers(Arrays.<Layer>asList(under, over));
        view.setDrawMapEnabled(true);
        // RIGHT is only in the green layer. LEFT is in both layers, and the blue layer was added
        // second, so blue is on top there.
        awaitScreen(150, 50, GREEN);
        awaitScreen(50, 150, BLUE);
        // Screen (5, 5) is map (5, 195), outside every polygon, so it shows the background colour
        // set while drawing was off.
        assertEquals(Color.WHITE, screen.lastFrame().getPixel(5, 5));
    }

    @Test
    public void navigation() throws Exception {
        MapView view = viewOnScreen();
        final List<Envelope> extents = new ArrayList<>();
        view.setOnMapViewExtentChangeListener(new MapView.OnExtentChangeListener() {
            public void onMapViewExtentChange(Envelope newExtent) {
                extents.add(newExtent);
            }
        });
        view.zoomIn();
        view.zoomIn();
        // Two zoomIn calls take the resolution from 1 to 0.5, and two zoomOut calls bring it back
        // to 1. At 0.5, the 200 px view spans 100 map units around (100, 100), giving 50..150.
        assertEquals(0.5, view.getResolution(), 1e-9);
        assertEnvelope(new Envelope(50, 150, 50, 150), view.getExtentOnScreen());
        view.zoomOut();
        view.zoomOut();
        assertEquals(1.0, view.getResolution(), 1e-9);
        view.zoomTo(new Envelope(0, 50, 0, 100));
        // The 50 x 100 envelope is fitted by its taller side: 100 / 200 px gives resolution 0.5,
        // centred on (25, 50), so x spans -25..75.
        assertEnvelope(new Envelope(-25, 75, 0, 100), view.getExtentOnScreen());
        view.setCenter(10, 20);
        assertEquals(new Coordinate(10, 20), view.getCenter());
        view.setResolution(3, true);
        // At resolution 3 the view spans 600 map units around (10, 20): -290..310 in x and
        // -280..320 in y.
        assertEnvelope(new Envelope(-290, 310, -280, 320), view.getExtentOnScreen());
        FeatureLayer wide = layer("wide", GeometryType.Polygon, "POLYGON ((0 0, 0 100, 400 100, 400 0, 0 0))");
        fill(wide, GREEN);
        view.addLayer(wide);
        // Screen (150, 90) is map (10 + 50 * 3, 20 + 10 * 3) = (160, 50), inside the wide polygon.
        awaitScreen(150, 90, GREEN);
        view.zoomToExtent();
        // The layer extent is 400 x 100. The wider side gives 400 / 200 = 2, centred on (200, 50),
        // so y spans 50 ± 200.
        assertEquals(2.0, view.getResolution(), 1e-9);
        assertEnvelope(new Envelope(0, 400, -150, 250), view.getExtentOnScreen());
        // The new view is drawn: map (40, 50) was off screen before.
        awaitScreen(20, 100, GREEN);
        // One event per change: two zoomIns, two zoomOuts, zoomTo, setCenter, setResolution and
        // zoomToExtent make eight. addLayer adds none.
        assertEquals(8, extents.size());
        assertEquals(view.getExtentOnScreen(), extents.get(7));

        Coordinate mapped = view.toMapCoords(30, 40);
        // At resolution 2 centred on (200, 50): x = 200 + (30 - 100) * 2 = 60 and y = 50 + (100 -
        // 40) * 2 = 170.
        assertEquals(new Coordinate(60, 170), mapped);
        PointF back = view.toScreenPoint(mapped.x, mapped.y);
        assertEquals(30f, back.x, 1e-4);
        assertEquals(40f, back.y, 1e-4);

        final List<Coordinate> taps = new ArrayList<>();
        view.setOnMapViewTouchListener(new MapView.OnMapViewTouchListener() {
            public void onMapViewSingleTouch(Coordinate mapCoord, PointF screenCoord) {
                taps.add(mapCoord);
            }
        });
        tap(view, 30, 40);
        // The tap reports where the finger lifted, (35, 40), not where it went down.
        assertEquals(Arrays.asList(view.toMapCoords(35, 40)), taps);

        awaitScreen(5, 5, Color.WHITE);
        Coordinate centre = view.getCenter();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 80));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 130, 80));
        // The finger moves 30 px right and 20 px up. At resolution 2, the centre therefore shifts
        // 60 map units left and 40 down, so the map follows the finger.
        assertEquals(new Coordinate(centre.x - 60, centre.y - 40), view.getCenter());
        // A drag is not reported as a tap.
        assertEquals(1, taps.size());

        // The first finger moves 6 px, still a tap, before the second lands: the pinch starts
        // 40 px apart.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 74, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 100, 120, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 100, 140, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 140, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 60, 100));
        // The fingers spread from 40 px to 80 px apart. That halves the resolution, from 2 to 1.
        assertEquals(1.0, view.getResolution(), 1e-6);
        assertEquals(1, taps.size());

        // A second finger touching and lifting during a drag leaves the drag going.
        centre = view.getCenter();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 80));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 80, 20, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 80, 20, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 130, 80));
        assertEquals(1.0, view.getResolution(), 1e-6);
        // At resolution 1, the 30 px and 20 px drag shifts the centre by 30 and 20. The second
        // finger's position has no effect.
        assertEquals(new Coordinate(centre.x - 30, centre.y - 20), view.getCenter());
    }

    @Test
    public void layerListKeepsTheDrawOrder() throws Exception {
        MapView view = view();
        FeatureLayer a = layer("a", GeometryType.Point, "POINT (1 1)");
        FeatureLayer b = layer("b", GeometryType.Point, "POINT (1 1)");
        FeatureLayer c = layer("c", GeometryType.Point, "POINT (1 1)");
        view.addLayers(Arrays.<Layer>asList(a, b, c));
        view.moveLayerUp(a, true);
        view.moveLayerUp(c, true);
        view.moveLayerDown(c, false);
        view.moveLayerDown(b, true);
        // The expected order only comes out if "up" moves a layer toward the end of getLayers,
        // which is the end drawn last.
        assertEquals(Arrays.<Layer>asList(b, c, a), view.getLayers());
        assertEquals(c, view.getLayer("c"));
        assertNull(view.getLayer("d"));
        view.removeLayer(b);
        // After b is removed the list is [c, a], so index 1 is a.
        view.removeLayer(1);
        assertEquals(Arrays.<Layer>asList(c), view.getLayers());
    }

    @Test
    public void userLocationAndHeading() {
        MapView plain = view();
        plain.setUserLocation(127, 38);
        // Without a spatial reference on the view, the lon/lat location is not kept.
        assertNull(plain.getUserLocation());

        MapView view = view();
        view.setSpatialReference(new CRSFactory().createFromName("EPSG:5186"));
        // This puts the projected point (200000, 600000) at screen (50, 150), 50 units left of and
        // 50 below the centre.
        view.setCenterAndResolution(new Coordinate(200050, 600050), 1.0, true);
        view.setUserLocation(127, 38);
        assertEquals(200000, view.getUserLocation().x, 0.01);
        assertEquals(600000, view.getUserLocation().y, 0.01);
        assertEquals(127, view.getUserLocationAsLonLat().x, 1e-9);
        Bitmap shot = view.getMapSnapshot();
        int c = MVApp.getApp().getResources().getColor(com.ralladex.mvgis.sdk.R.color.gps_current_location);
        int ring = shot.getPixel(50 + 15, 150);
        // The marker's ring, 15 px from the location, is the location colour at alpha 64. Blending
        // makes the result approximate, hence the tolerant check.
        assertColour(Color.argb(64, Color.red(c), Color.green(c), Color.blue(c)), ring);
        assertEquals(RED, shot.getPixel(50, 150));
        // Before any azimuth is set, the pixel 15 px above the location shows only the ring, with
        // no heading mark.
        assertEquals(ring, shot.getPixel(50, 150 - 15));

        view.setAzimuth(0f);
        assertEquals(RED, view.getMapSnapshot().getPixel(50, 150 - 15));
        view.setAzimuth(90f);
        shot = view.getMapSnapshot();
        // At azimuth 90 the red heading mark moves from 15 px above the location to 15 px to its
        // right, and the point above shows the ring again.
        assertEquals(RED, shot.getPixel(50 + 15, 150));
        assertEquals(ring, shot.getPixel(50, 150 - 15));

        view.setCenterAtUserLocation();
        // Centring on the user location makes getCenterAsLonLat give back the (127, 38) that was
        // set.
        assertEquals(view.getUserLocation(), view.getCenter());
        assertEquals(127, view.getCenterAsLonLat().x, 1e-9);
        assertEquals(38, view.getCenterAsLonLat().y, 1e-9);
    }

    @Test
    public void measureOnMap() {
        MapView view = view();
        final List<String> events = new ArrayList<>();
        MeasureOnMapListener listener = new MeasureOnMapListener() {
            public void onMeasureOnMapPointAdded(Geometry map, double length) {
                events.add("added " + length);
            }

            public void onMeasureOnMapPointRemoved(Geometry map, double length) {
                events.add("removed " + length);
            }

            public void onMeasureOnMapCompleted(Geometry map, double length) {
                events.add("completed " + length);
            }

            public void onMeasureOnMapModeChanged(Geometry map, double length) {
                events.add("mode " + length);
            }
        };
        view.registerMeasureOnMapListener(listener);
        view.startMeasureOnMap();
        view.setMeasureOnMapMode(MapView.MeasureOnMapMode.Distance);
        tap(view, 45, 150);
        tap(view, 145, 150);
        view.setMeasureOnMapMode(MapView.MeasureOnMapMode.Area);
        tap(view, 145, 50);
        view.removeLastMeasureOnMapPoint();
        view.setMeasureOnMapMode(MapView.MeasureOnMapMode.Distance);
        view.clearMeasureOnMap();
        view.setMeasureOnMapMode(MapView.MeasureOnMapMode.Stop);
        // The taps give map (50, 50), (150, 50) and (150, 150). Distance mode reports 0 and then
        // 100; switching to Area reports the area of the two-point shape, 0. The third point gives
        // a triangle of area 100 * 100 / 2 = 5000. Neither start nor the first mode setting adds
        // an event, and switching to Stop after the clear adds none.
        assertEquals(Arrays.asList("added 0.0", "added 100.0", "mode 0.0", "added 5000.0", "removed 0.0",
                "mode 100.0", "removed 0.0"), events);
    }

    @Test
    public void editingFeaturesAndUserDrawings() throws Exception {
        MapView view = viewOnScreen();
        view.setEditFeatureMode(MapView.EditFeatureMode.LineString);
        tap(view, 45, 150);
        tap(view, 145, 150);
        // Taps at screen x 150 after the slide give map (50, 50) and (150, 50).
        assertEquals(new WKTReader().read("LINESTRING (50 50, 150 50)"), view.getEditingFeatureAsGeometry());
        view.setEditFeatureMode(MapView.EditFeatureMode.Polygon);
        tap(view, 145, 50);
        // Switching to Polygon keeps the two points. The third point makes the triangle with area
        // 5000.
        assertEquals(5000, view.getEditingFeatureAsGeometry().getArea(), 1e-9);
        view.removeLastPointOfEditingFeature();
        // With only two vertices left, the polygon has no geometry.
        assertNull(view.getEditingFeatureAsGeometry());
        view.clearPointsOfEditingFeature();
        tap(view, 45, 150);
        // A single point in Polygon mode still gives no geometry.
        assertNull(view.getEditingFeatureAsGeometry());
        view.setEditFeatureMode(MapView.EditFeatureMode.Point);
        tap(view, 145, 150);
        assertEquals(new WKTReader().read("POINT (150 50)"), view.getEditingFeatureAsGeometry());
        view.clearPointsOfEditingFeature();
        assertNull(view.getEditingFeatureAsGeometry());

        Geometry line = new WKTReader().read("LINESTRING (0 0, 10 10, 20 0)");
        view.setAsEditingFeature(null, line);
        // setAsEditingFeature picks the edit mode from the geometry type.
        assertEquals(MapView.EditFeatureMode.LineString, view.getEditFeatureMode());
        assertEquals(line, view.getEditingFeatureAsGeometry());
        Geometry square = new WKTReader().read(LEFT);
        view.setAsEditingFeature(null, square);
        assertEquals(MapView.EditFeatureMode.Polygon, view.getEditFeatureMode());
        assertEquals(3600, view.getEditingFeatureAsGeometry().getArea(), 1e-9);
        // The ring's closing point is no vertex: removing the last point takes a corner.
        view.removeLastPointOfEditingFeature();
        assertEquals(1800, view.getEditingFeatureAsGeometry().getArea(), 1e-9);
        view.clearPointsOfEditingFeature();
        view.setEditFeatureMode(MapView.EditFeatureMode.Stop);

        view.addUserDrawing(new EditingFeature(square, null));
        view.addUserDrawing(new EditingFeature(new WKTReader().read("POLYGON ((120 120, 120 260, 180 260, 180 120, 120 120))"), null));
        // User drawings show in cyan on the live screen. LEFT's centre, map (50, 50), is checked.
        awaitScreen(50, 150, Color.CYAN);
        // The second drawing covers map (150, 150), yet that screen pixel is expected to stay
        // white.
        assertEquals(Color.WHITE, screen.lastFrame().getPixel(150, 50));
    }
}
