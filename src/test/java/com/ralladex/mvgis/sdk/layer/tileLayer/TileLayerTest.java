/*
 * Draws a TileLayer built by TestFiles.tileFolder onto native Robolectric bitmaps and checks which
 * level each resolution picks: directly with draw, through the tasks prepareDraw queues, and
 * through a MapView. Pixels are compared with TILE_COLOURS, and a transparent 0 means nothing was
 * drawn. It ends by replacing one row bundle with large PNGs and drawing an oversized tile.
 */
package com.ralladex.mvgis.sdk.layer.tileLayer;

import static com.ralladex.mvgis.sdk.dataAccess.TestFiles.TILE_COLOURS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ralladex.mvgis.sdk.MVApp;
import com.ralladex.mvgis.sdk.dataAccess.TestFiles;
import com.ralladex.mvgis.sdk.layer.DrawingTask;
import com.ralladex.mvgis.sdk.layer.Layer;
import com.ralladex.mvgis.sdk.mapDocument.LayerDef;
import com.ralladex.mvgis.sdk.mapDocument.LayerType;
import com.ralladex.mvgis.sdk.mapView.MapView;
import com.vividsolutions.jts.geom.Envelope;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The tile folder's full extent: from origin (0, 128), one 64-pixel tile at resolution 2 or
     * two at resolution 1 both span 128 units.
     */
    private static final Envelope WHOLE = new Envelope(0, 128, 0, 128);

    private static void assertQuarters(Bitmap bitmap) {
        // Samples the centre of each quarter; for 128 pixels q is 32, giving (32, 32), (96, 32),
        // (32, 96) and (96, 96). Bitmap rows run downward, so row 0 of TILE_COLOURS is the top
        // half.
        int q = bitmap.getWidth() / 4;
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                assertEquals(TILE_COLOURS[1][row][col], bitmap.getPixel(q + 2 * q * col, q + 2 * q * row));
            }
        }
    }

    @Test
    public void tileFolderLoadsAndDrawsTheLevelTheResolutionPicks() throws Exception {
        TestFiles.tileFolder(tmp.newFolder("tiles"));
        LayerDef def = new LayerDef(LayerType.TileLayer);
        def.setName("tiles");
        def.setDataSource("tiles");
        def.setVisible(true);
        // The data source tiles is relative and is resolved against the given folder.
        TileLayer layer = (TileLayer) Layer.load(tmp.getRoot().getPath(), def);
        assertEquals(WHOLE, layer.getExtent());

        Bitmap fine = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        // 128 pixels for 128 units is resolution 1, which is level 1's; the 32-pixel draw below is
        // resolution 4, for which level 0 is drawn.
        layer.draw(new Canvas(fine), WHOLE, new Rect(0, 0, 128, 128));
        assertQuarters(fine);
        Bitmap coarse = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(coarse), WHOLE, new Rect(0, 0, 32, 32));
        assertEquals(TILE_COLOURS[0][0][0], coarse.getPixel(16, 16));
        Bitmap outside = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // An area wholly outside 0..128 draws nothing, leaving the pixel transparent.
        layer.draw(new Canvas(outside), new Envelope(1000, 1128, 0, 128), new Rect(0, 0, 32, 32));
        assertEquals(0, outside.getPixel(16, 16));

        Queue<DrawingTask> queue = new LinkedList<>();
        // One task per level 1 tile, each carrying the sequence number 7 passed in.
        layer.prepareDraw(7, WHOLE, new Rect(0, 0, 128, 128), queue, new Layer.CancelDrawing());
        assertEquals(4, queue.size());
        Bitmap queued = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        for (DrawingTask task : queue) {
            assertEquals(7, task.getDrawingSeq());
            assertEquals(1, ((TileDrawingTask) task).getLevel());
            task.draw(new Canvas(queued));
        }
        assertQuarters(queued);
        queue.clear();
        layer.prepareDraw(8, new Envelope(1000, 1128, 0, 128), new Rect(0, 0, 128, 128), queue, new Layer.CancelDrawing());
        assertTrue(queue.isEmpty());

        MapView mapView = new MapView(MVApp.getApp());
        mapView.layout(0, 0, 128, 128);
        mapView.addLayer(layer);
        // Fitting 128 units into 128 pixels gives level 1; resolution 4 falls back to level 0.
        mapView.zoomToExtent();
        assertEquals(1, mapView.getZoomLevelOf(layer));
        assertQuarters(mapView.getMapSnapshot());
        mapView.setResolution(4, true);
        assertEquals(0, mapView.getZoomLevelOf(layer));
        assertEquals(TILE_COLOURS[0][0][0], mapView.getMapSnapshot().getPixel(64, 64));
        layer.setVisible(false);
        // An invisible layer is left out of the snapshot.
        assertEquals(0, mapView.getMapSnapshot().getPixel(64, 64));

        // A tile image of more than 150000 bytes: noise around the tile's own corner.
        int[] pixels = new int[256 * 256];
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // The top-left 64 x 64 pixels take the tile's colour and the rest is opaque noise from
            // a fixed seed, so the PNG compresses poorly and comes out the same on every run.
            pixels[i] = i % 256 < TestFiles.TILE_SIZE && i / 256 < TestFiles.TILE_SIZE ? TILE_COLOURS[1][0][0] : random.nextInt() | 0xFF000000;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(png.size() > 150000);
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        // A header of 8 zero bytes and the offsets 0 and the PNG size, then the PNG twice, once
        // for each tile of level 1, row 0.
        bundle.write(TestFiles.little(16).putLong(0).putInt(0).putInt(png.size()).array());
        png.writeTo(bundle);
        png.writeTo(bundle);
        TestFiles.write(new File(tmp.getRoot(), "tiles/L01/R00000.mvtb"), bundle.toByteArray());
        layer.setVisible(true);
        Bitmap big = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(big), WHOLE, new Rect(0, 0, 128, 128));
        // (32, 32) lies in the uniform corner block only if the 256-pixel image is placed at its
        // own size from the tile's top-left; scaled into 64 pixels, that point would fall in
        // noise.
        assertEquals(TILE_COLOURS[1][0][0], big.getPixel(32, 32));
    }
}
