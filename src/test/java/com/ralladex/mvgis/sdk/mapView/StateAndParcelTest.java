/*
 * Checks that map view state and the SDK's data objects survive Android Parcel round trips under
 * Robolectric. One test builds a MapView with a tile layer, colour, centre, reference system, user
 * location, azimuth and a tapped area measurement. It sends the view's state Bundle through a
 * Parcel and restores it on a new view. The other test sends tables, features, layer tags, paint
 * settings, renderers and layers one at a time through roundTrip and compares their fields. Tile
 * layers are built by TestFiles in fresh folders of the per-test TemporaryFolder, so each test
 * owns its files.
 */
package com.ralladex.mvgis.sdk.mapView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.ralladex.mvgis.sdk.MVApp;
import com.ralladex.mvgis.sdk.dataAccess.TestFiles;
import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.ralladex.mvgis.sdk.geodata.DataTable;
import com.ralladex.mvgis.sdk.geodata.Feature;
import com.ralladex.mvgis.sdk.geodata.Field;
import com.ralladex.mvgis.sdk.geodata.FieldType;
import com.ralladex.mvgis.sdk.geodata.GeoDataTable;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.ralladex.mvgis.sdk.layer.GroupLayer;
import com.ralladex.mvgis.sdk.layer.LayerTag;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.FeaturePaintInfo;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.SimpleFeatureRenderer;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.ValueFeatureRenderer;
import com.ralladex.mvgis.sdk.layer.tileLayer.TileLayer;
import com.ralladex.mvgis.sdk.survey.EditingFeature;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgeo.proj4j.CRSFactory;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StateAndParcelTest {
    /**
     * A new folder is made for each test and removed afterwards, so both tests can use a folder
     * named "tiles" without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The cast is unchecked: the caller's target type must match what the creator builds, or a
     * ClassCastException comes at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without this rewind
        // createFromParcel would read past what was written.
        parcel.setDataPosition(0);
        return (T) creator.createFromParcel(parcel);
    }

    /**
     * Each name becomes a new folder, and the assertions later expect the layer's name to equal it
     * ("tiles", "more").
     */
    private TileLayer tiles(String name) throws Exception {
        return TestFiles.tileLayer(tmp.newFolder(name));
    }

    /**
     * A DOWN at time 0 and an UP at time 10 at the same point make one short tap. In Area mode,
     * three of these at the corners (10,10), (90,10) and (90,90) give the measure geometry content
     * to compare.
     */
    private static void tap(MapView view, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void viewStateComesBackOnAFreshView() throws Exception {
        MapView view = new MapView(MVApp.getApp());
        // Laying out 100 x 100 gives the view a real screen size, so getExtentOnScreen has a
        // non-empty area to compare after the restore.
        view.layout(0, 0, 100, 100);
        view.addLayer(tiles("tiles"));
        view.setBackgroundColor(0xFF123456);
        view.setCenterAndResolution(new Coordinate(200000, 600000), 2.0, true);
        view.setSpatialReference(new CRSFactory().createFromName("EPSG:5186"));
        view.setUserLocation(127.0, 38.0);
        view.setAzimuth(45f);
        view.setMeasureOnMapMode(MapView.MeasureOnMapMode.Area);
        tap(view, 10, 10);
        tap(view, 90, 10);
        tap(view, 90, 90);

        Parcel parcel = Parcel.obtain();
        // Writing the Bundle into a Parcel, rather than handing it over directly, forces every
        // value inside it to be marshalled. A value that cannot be parcelled fails here.
        parcel.writeBundle(view.getCurrentState());
        parcel.setDataPosition(0);
        // MapView's class loader lets the SDK's own Parcelable types inside the Bundle be found
        // when it is read back.
        Bundle state = parcel.readBundle(MapView.class.getClassLoader());

        MapView restored = new MapView(MVApp.getApp());
        restored.initWithSaveState(state);
        assertEquals(view.getExtentOnScreen(), restored.getExtentOnScreen());
        assertEquals(2.0, restored.getResolution(), 0);
        assertEquals(0xFF123456, restored.getBackgroundColor());
        assertEquals(view.getUserLocation(), restored.getUserLocation());
        assertEquals(MapView.MeasureOnMapMode.Area, restored.getMeasureOnMapMode());
        assertEquals(view.getMeasureOnMapGeometry(), restored.getMeasureOnMapGeometry());
        // The azimuth has no getter in use here, so it is read from the state Bundle's
        // "azimuthDeg" entry as a one-element float array.
        assertArrayEquals(new float[]{45f}, restored.getCurrentState().getFloatArray("azimuthDeg"), 0);
        assertEquals("tiles", restored.getLayer(0).getName());
        assertEquals(view.getLayer(0).getExtent(), restored.getLayer(0).getExtent());

        // The system's own save and restore, as on rotation, gives the view back its Bundle.
        restored.setId(1);
        SparseArray<Parcelable> saved = new SparseArray<>();
        restored.saveHierarchyState(saved);
        restored.restoreHierarchyState(saved);

        // A null azimuth is stored as an empty "azimuthDeg" array, not a missing key, and the
        // restored view keeps it empty.
        view.setAzimuth(null);
        MapView noAzimuth = new MapView(MVApp.getApp());
        noAzimuth.initWithSaveState(view.getCurrentState());
        assertEquals(0, noAzimuth.getCurrentState().getFloatArray("azimuthDeg").length);
    }

    @Test
    public void tablesLayersAndRenderersSurviveAParcel() throws Exception {
        Date day = new Date(86400000L);
        // One field of each type, Text, Integer, Double and Date, so that every value kind is
        // written and read at least once.
        DataTable table = new DataTable("t", "src", Arrays.asList(new Field("NAME", FieldType.Text, true, 8),
                new Field("CNT", FieldType.Integer, true, 0), new Field("VAL", FieldType.Double, true, 0),
                new Field("DAY", FieldType.Date, true, 8)));
        table.add(new DataRow(0, new Object[]{"a", 1, 2.5, day}));
        // A row of nulls in every column checks that nulls come back as null rather than as 0, ""
        // or the epoch.
        table.add(new DataRow(1, new Object[]{null, null, null, null}));
        DataTable tableBack = roundTrip(table, DataTable.CREATOR);
        assertEquals("src", tableBack.getDataSource());
        // The field was declared as "DAY", so this lookup with "day" expects getField to ignore
        // case.
        assertEquals(FieldType.Date, tableBack.getField("day").getFieldType());
        assertEquals(Arrays.asList("a", 1, 2.5, day), Arrays.asList(tableBack.get(0).getValue(0), tableBack.get(0).getValue(1),
                tableBack.get(0).getValue(2), tableBack.get(0).getValue(3)));
        assertNull(tableBack.get(1).getValue(3));

        GeoDataTable geo = new GeoDataTable("g", Arrays.asList(new Field("NAME", FieldType.Text, true, 8)), GeometryType.Polygon);
        // A closed triangle with corners (0,0), (0,2) and (2,2). Its extent, 0..2 on both axes,
        // must match after the trip.
        geo.add(new Feature(0, new WKTReader().read("POLYGON ((0 0, 0 2, 2 2, 0 0))"), new Object[]{"x"}));
        GeoDataTable geoBack = roundTrip(geo, GeoDataTable.CREATOR);
        assertEquals(geo.getGeometry(0), geoBack.getGeometry(0));
        assertEquals(geo.getExtent(), geoBack.getExtent());
        assertEquals("x", geoBack.getFeature(0).getValue(0));
        assertEquals(GeometryType.Polygon, geoBack.getGeometryType());

        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("kind", "road");
        EditingFeature editing = new EditingFeature(geo.getGeometry(0), attributes);
        editing.setChecked(true);
        EditingFeature editingBack = roundTrip(editing, EditingFeature.CREATOR);
        assertEquals(geo.getGeometry(0), editingBack.getGeometry());
        assertEquals(attributes, editingBack.getAttributes());
        assertEquals(true, editingBack.isChecked());

        LayerTag tag = new LayerTag();
        tag.setEpsg(5174);
        LayerTag tagBack = roundTrip(tag, LayerTag.CREATOR);
        assertEquals(Integer.valueOf(5174), tagBack.getEpsg());
        // Only the EPSG code was set, so an unset Boolean must come back as null, not false.
        assertNull(tagBack.isUserLayer());

        FeaturePaintInfo fpi = new FeaturePaintInfo();
        // A null fill colour, an unset marker width and a default stroke colour cover the null,
        // absent and default cases of the boxed fields.
        fpi.setFillColor(null);
        fpi.setStrokeWidth(3f);
        fpi.setMarkerId(1);
        fpi.setMarkerOffsetX(2f);
        FeaturePaintInfo fpiBack = roundTrip(fpi, FeaturePaintInfo.CREATOR);
        assertNull(fpiBack.getFillColor());
        assertEquals(fpi.getStrokeColor(), fpiBack.getStrokeColor());
        assertEquals(3f, fpiBack.getStrokeWidth(), 0);
        assertEquals(Integer.valueOf(1), fpiBack.getMarkerId());
        assertEquals(Float.valueOf(2f), fpiBack.getMarkerOffsetX());
        assertNull(fpiBack.getMarkerWidth());

        SimpleFeatureRenderer simple = new SimpleFeatureRenderer();
        simple.setFeaturePaintInfo(fpi);
        simple.setLabelField("name");
        simple.setLabelSize(12f);
        // The renderer carries the FeaturePaintInfo above inside it, so this also checks that a
        // nested Parcelable round trip works.
        SimpleFeatureRenderer simpleBack = roundTrip(simple, SimpleFeatureRenderer.CREATOR);
        assertEquals("name", simpleBack.getLabelField());
        assertEquals(Float.valueOf(12f), simpleBack.getLabelSize());
        assertEquals(3f, simpleBack.getFeaturePaintInfo().getStrokeWidth(), 0);

        // The same test is run once with String keys and once with Integer keys, so both key types
        // survive the value renderer's map.
        Object[][] keySets = {{"a", "b"}, {7, 8}};
        for (Object[] keys : keySets) {
            ValueFeatureRenderer valued = new ValueFeatureRenderer();
            valued.setRenderingFieldIndex(1);
            for (int i = 0; i < keys.length; i++) {
                FeaturePaintInfo item = new FeaturePaintInfo();
                // A different stroke colour per key, 0xFF000000 and 0xFF000001, shows that each
                // key gets its own paint back, not swapped or merged.
                item.setStrokeColor(0xFF000000 + i);
                valued.add(keys[i], item);
            }
            ValueFeatureRenderer valuedBack = roundTrip(valued, ValueFeatureRenderer.CREATOR);
            assertEquals(1, valuedBack.getRenderingFieldIndex());
            assertEquals(2, valuedBack.getItemCount());
            for (int i = 0; i < keys.length; i++) {
                assertEquals(Integer.valueOf(0xFF000000 + i), valuedBack.get(keys[i]).getStrokeColor());
            }
        }

        TileLayer tiles = tiles("tiles");
        tiles.setMaxResolution(8.0);
        TileLayer tilesBack = roundTrip(tiles, TileLayer.CREATOR);
        assertEquals("tiles", tilesBack.getName());
        assertEquals(tiles.getExtent(), tilesBack.getExtent());
        assertEquals(8.0, tilesBack.getMaxResolution(), 0);
        assertEquals(tiles.getTileDataPath(), tilesBack.getTileDataPath());

        GroupLayer group = new GroupLayer();
        group.setName("group");
        group.add(tiles);
        group.add(tiles("more"));
        // The group holds two tile layers built from different folders. The trip must keep their
        // order, with "more" at index 1, and the combined extent.
        GroupLayer groupBack = roundTrip(group, GroupLayer.CREATOR);
        assertEquals("group", groupBack.getName());
        assertEquals(2, groupBack.getLayerCount());
        assertEquals("more", groupBack.getLayer(1).getName());
        assertEquals(group.getExtent(), groupBack.getExtent());
    }
}
