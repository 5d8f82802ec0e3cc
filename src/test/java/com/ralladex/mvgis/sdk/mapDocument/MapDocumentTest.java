/*
 * Round-trips layers through a MapDocument and loads layers from LayerDefs. The first test saves a
 * map of feature, tile and group layers to XML, reloads it from a path, a File and a stream,
 * rebuilds a MapView from each and compares names, order, renderers, resolutions, visibility, tags
 * and extents. The others check that Layer.load resolves data sources against a folder, drops
 * missing layers inside a group, and picks a coordinate converter from a layer's EPSG tag.
 */
package com.ralladex.mvgis.sdk.mapDocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralladex.mvgis.sdk.MVApp;
import com.ralladex.mvgis.sdk.coordinateConverters.KcsCenterToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.KcsEastToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.KcsWestToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.WcsEastToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.WcsWestToWcsCenter;
import com.ralladex.mvgis.sdk.dataAccess.TestFiles;
import com.ralladex.mvgis.sdk.dataAccess.shp.ICoordinateConverter;
import com.ralladex.mvgis.sdk.dataAccess.shp.ShpReader;
import com.ralladex.mvgis.sdk.geodata.GeometryType;
import com.ralladex.mvgis.sdk.geodata.ShpDataTable;
import com.ralladex.mvgis.sdk.layer.GroupLayer;
import com.ralladex.mvgis.sdk.layer.Layer;
import com.ralladex.mvgis.sdk.layer.LayerTag;
import com.ralladex.mvgis.sdk.layer.featureLayer.FeatureLayer;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.FeaturePaintInfo;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.SimpleFeatureRenderer;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.ValueFeatureRenderer;
import com.ralladex.mvgis.sdk.layer.tileLayer.TileLayer;
import com.ralladex.mvgis.sdk.mapView.MapView;
import com.thoughtworks.xstream.security.ForbiddenClassException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapDocumentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String[] NAMES = {"a", "b"};

    private String points() throws Exception {
        // Two points at projected coordinates, large enough for a coordinate converter to move the
        // extent.
        return TestFiles.shapefile(tmp.getRoot(), "wells", GeometryType.Point, NAMES, "POINT (200000 500000)", "POINT (201000 501000)");
    }

    private TileLayer tiles(String name) throws Exception {
        // Each call needs a fresh name, since TemporaryFolder.newFolder throws on a folder that
        // already exists.
        return TestFiles.tileLayer(tmp.newFolder(name));
    }

    @Test
    public void mapDocumentSavesAndRebuildsTheLayers() throws Exception {
        String polygons = TestFiles.shapefile(tmp.getRoot(), "parcels", GeometryType.Polygon, NAMES,
                "POLYGON ((0 0, 0 1, 1 1, 1 0, 0 0))", "POLYGON ((5 5, 5 6, 6 6, 6 5, 5 5))");
        // The file is written as UTF-8 but read as EUC-KR; the values a and b are ASCII, so they
        // read the same either way.
        FeatureLayer simple = new FeatureLayer("parcels", new ShpDataTable(polygons, Charset.forName("euc-kr"), null));
        ((SimpleFeatureRenderer) simple.getRenderer()).getFeaturePaintInfo().setFillColor(0xFF00FF00);
        simple.setMaxResolution(50.0);
        LayerTag tag = new LayerTag();
        tag.setEpsg(5186);
        // The EPSG tag is saved with the layer and must come back unchanged.
        simple.setTag(tag);

        FeatureLayer valued = new FeatureLayer("wells", new ShpDataTable(points(), Charset.forName("euc-kr"), null));
        ValueFeatureRenderer renderer = new ValueFeatureRenderer();
        // Field 0 is NAME, so only features whose value is a get the red stroke.
        renderer.setRenderingFieldIndex(0);
        FeaturePaintInfo red = new FeaturePaintInfo();
        red.setStrokeColor(0xFFFF0000);
        renderer.add("a", red);
        valued.setRenderer(renderer);
        valued.setVisible(false);
        valued.setMinResolution(0.5);

        GroupLayer group = new GroupLayer();
        group.setName("group");
        group.add(tiles("inner"));

        MapView mapView = new MapView(MVApp.getApp());
        // An in-memory layer is saved as a ShpFeatureLayer, which Layer.load leaves out.
        FeatureLayer inMemory = new FeatureLayer("memory", new ShpReader().read(polygons));
        // Order matters: the reloaded layers are looked up by index as well as by name.
        mapView.addLayers(Arrays.<Layer>asList(simple, valued, tiles("tiles"), group, inMemory));
        File xml = new File(tmp.getRoot(), "map.xml");
        mapView.getMapDocument().save(xml.getPath());

        // Each pass loads the same file another way: by path, by File and by InputStream.
        for (int form = 0; form < 3; form++) {
            MapDocument doc;
            if (form == 0) {
                doc = MapDocument.load(xml.getPath());
            } else if (form == 1) {
                doc = MapDocument.load(xml);
            } else {
                try (InputStream in = new FileInputStream(xml)) {
                    doc = MapDocument.load(in);
                }
            }
            MapView loaded = new MapView(MVApp.getApp());
            loaded.load(doc);
            // Five layers were added; the in-memory one is not rebuilt, which leaves four.
            assertEquals(4, loaded.getLayerCount());
            FeatureLayer first = (FeatureLayer) loaded.getLayer("parcels");
            assertEquals(Integer.valueOf(5186), first.getTag().getEpsg());
            assertEquals(50.0, first.getMaxResolution(), 0);
            assertEquals(simple.getExtent(), first.getExtent());
            assertEquals(Integer.valueOf(0xFF00FF00), ((SimpleFeatureRenderer) first.getRenderer()).getFeaturePaintInfo().getFillColor());
            // Index 1 is wells, so the dropped in-memory layer came last and shifted nothing.
            FeatureLayer second = (FeatureLayer) loaded.getLayer(1);
            assertEquals("wells", second.getName());
            assertFalse(second.isVisible());
            assertEquals(0.5, second.getMinResolution(), 0);
            ValueFeatureRenderer loadedRenderer = (ValueFeatureRenderer) second.getRenderer();
            assertEquals(0, loadedRenderer.getRenderingFieldIndex());
            assertEquals(Integer.valueOf(0xFFFF0000), loadedRenderer.get("a").getStrokeColor());
            assertEquals(new TileLayer().getClass(), loaded.getLayer("tiles").getClass());
            // Both tile folders come from tileFolder, so the top-level layer's extent equals the
            // grouped one's.
            assertEquals(group.getLayer(0).getExtent(), loaded.getLayer("tiles").getExtent());
            assertEquals(1, ((GroupLayer) loaded.getLayer(3)).getLayerCount());
            assertTrue(loaded.getLayer(3).isVisible());
            // A 10 x 10 layout and a snapshot check that the rebuilt layers can draw without
            // throwing.
            loaded.layout(0, 0, 10, 10);
            loaded.getMapSnapshot();
        }

        try {
            // The loader refuses to build a class it does not permit, here a plain JDK class, and
            // throws XStream's ForbiddenClassException.
            MapDocument.load(new ByteArrayInputStream("<java.lang.ProcessBuilder/>".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (ForbiddenClassException expected) {
        }
    }

    private static LayerDef featureDef(String dataSource) {
        // On-disk feature layers, named after their data source and given a default simple
        // renderer.
        LayerDef def = new LayerDef(LayerType.ShpFeatureLayerOnDiskMode);
        def.setName(dataSource);
        def.setDataSource(dataSource);
        def.setRenderer(new SimpleFeatureRenderer());
        def.setVisible(true);
        return def;
    }

    @Test
    public void layersLoadRelativeToTheDocumentFolder() throws Exception {
        points();
        String dir = tmp.getRoot().getPath();
        // The relative wells.shp is found in dir, while missing.shp throws FileNotFoundException.
        assertEquals(2, ((FeatureLayer) Layer.load(dir, featureDef("wells.shp"))).getDataTable().getRowCount());
        try {
            Layer.load(dir, featureDef("missing.shp"));
            fail();
        } catch (FileNotFoundException expected) {
        }

        LayerDef group = new LayerDef(LayerType.GroupLayer);
        group.setLayers(Arrays.asList(featureDef("missing.shp"), featureDef("wells.shp")));
        // Inside a group a missing child is dropped and the rest still load.
        GroupLayer loaded = (GroupLayer) Layer.load(dir, group);
        assertEquals(1, loaded.getLayerCount());
        assertEquals("wells.shp", loaded.getLayer(0).getName());

        // A bare ShpFeatureLayer definition loads as null, matching the layer left out of the
        // saved map above.
        assertNull(Layer.load(dir, new LayerDef(LayerType.ShpFeatureLayer)));
    }

    @Test
    public void epsgTagPicksTheCoordinateConverter() throws Exception {
        String path = points();
        // Pairs of EPSG code and converter; 5186 takes none, so its extent stays as in the file.
        Object[][] cases = {{5173, new KcsWestToWcsCenter()}, {5174, new KcsCenterToWcsCenter()},
                {5176, new KcsEastToWcsCenter()}, {5185, new WcsWestToWcsCenter()}, {5187, new WcsEastToWcsCenter()},
                {5186, null}};
        for (Object[] c : cases) {
            LayerDef def = featureDef(path);
            def.setEpsg((Integer) c[0]);
            Layer layer = Layer.load(def);
            // The layer's extent must equal that of a table opened directly with the same
            // converter, and the tag keeps the code.
            assertEquals("EPSG " + c[0], new ShpDataTable(path, StandardCharsets.UTF_8, (ICoordinateConverter) c[1]).getExtent(),
                    layer.getExtent());
            assertEquals(c[0], layer.getTag().getEpsg());
        }
    }
}
