/*
 * Displays a tiled raster layer whose tiles are stored in per-level, per-row bundle files under
 * tileDataPath, described by a tilelayer.xml file that XStream reads. Every drawing path works out
 * a draw resolution from the view envelope and the screen width, and picks a level of detail from
 * it. It then derives the visible row and column range, loads each tile, and maps the tile to a
 * screen rectangle with convert. draw paints tiles straight away; the three-argument prepareDraw
 * hands the work to a DrawingTaskPreparer thread that fills the shared drawingTaskList under
 * drawingTaskListLock; the queue variant offers tasks to a queue the caller supplies. The tile
 * size, origin and level list must be loaded, by init or from a Parcel, before any drawing.
 */
package com.ralladex.mvgis.sdk.layer.tileLayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ralladex.mvgis.sdk.layer.DrawingTask;
import com.ralladex.mvgis.sdk.layer.Layer;
import com.ralladex.mvgis.sdk.mapDocument.LayerDef;
import com.ralladex.mvgis.sdk.mapDocument.LayerType;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParserException;

public class TileLayer extends Layer {

	/**
	 * Background worker for one drawing sequence: it updates drawingTaskList row by row and can be
	 * stopped between tiles through cancel.
	 */
	class DrawingTaskPreparer extends Thread {

		private Envelope targetExt;
		private Rect screenRect;
		private int drawingSeq;
		/**
		 * Volatile, so a cancel call from the thread that runs prepareDraw is seen by this
		 * thread's loop checks.
		 */
		private volatile boolean canceled = false;
		
		public DrawingTaskPreparer(int drawingSeq, Envelope targetExt,
				Rect screenRect) {
			this.targetExt = targetExt;
			this.screenRect = screenRect;
			this.drawingSeq = drawingSeq;
		}

		@Override
		public void run() {
			Log.d("Drawer", "시작");
			// Map units per screen pixel, for example 1000 map units across 500 px gives 2.0; the
			// min/max checks below compare against this ratio.
			double drawResolution = targetExt.getWidth() / screenRect.width();
			if (getMinResolution() != null && drawResolution < getMinResolution()) {
				return;
			}
			if (getMaxResolution() != null && drawResolution > getMaxResolution()) {
				return;
			}
			if (getExtent().intersects(targetExt)) {
				// Takes the first level whose resolution is smaller than the draw resolution, or
				// the last level if none is: with draw resolution 2 and levels 8, 4, 1 this is the
				// level with resolution 1.
				LODInfo lodInfo = null;
				for (int i = 0; i<lodInfos.size(); i++) {
					lodInfo = lodInfos.get(i);
					if (drawResolution > lodInfo.getResolution()) {
						break;
					} 
				}
				Envelope layerExt = getExtent();
				double tileSizeOnMap = getTileImgSize() * lodInfo.getResolution();
				// With 256 px tiles at resolution 1, a tile spans 256 map units; layer maxY 1000
				// and view maxY 600 give floor(400/256) = row 1. Rows count downward from the
				// layer top, and the range is clamped to the grid.
				int startRow = (int) Math.floor((layerExt.getMaxY() - targetExt.getMaxY()) / tileSizeOnMap);
				startRow = (startRow < 0) ? 0 : startRow;
				int endRow = (int) Math.floor((layerExt.getMaxY() - targetExt.getMinY()) / tileSizeOnMap);
				endRow = (endRow >= lodInfo.getRowCount()) ? lodInfo.getRowCount()-1 : endRow;
				int startCol = (int) Math.floor((targetExt.getMinX() - layerExt.getMinX()) / tileSizeOnMap);
				startCol = (startCol < 0) ? 0 : startCol;
				int endCol = (int) Math.floor((targetExt.getMaxX() - layerExt.getMinX()) / tileSizeOnMap);
				endCol = (endCol >= lodInfo.getColCount()) ? lodInfo.getColCount()-1 : endCol;
				// Each tile image is drawn whole, so the source rectangle is always the full tile.
				Rect srcRect = new Rect(0,0,tileImgSize,tileImgSize);
				Coordinate dataCenter = targetExt.centre();
			
				rows: for (int rowIdx = startRow; rowIdx <= endRow; rowIdx++) {
					for (int colIdx = startCol; colIdx <= endCol; colIdx++) {
						if (canceled) break rows;
						try {
							Bitmap tileBitmap = getTile(lodInfo, rowIdx, colIdx, dataCenter);
							Rect destRect = calcDestRectOfTile(lodInfo, rowIdx, colIdx, targetExt, screenRect);
							// Tasks are matched by level, row and column: an existing task keeps
							// its bitmap and only gets a new destination and sequence number, so a
							// tile already in the list is never added twice.
							synchronized (drawingTaskListLock) {
								TileDrawingTask task = getTaskFromList(lodInfo.getLevel(), rowIdx, colIdx);
								if (task == null) {
									task = new TileDrawingTask();
									task.setLevel(lodInfo.getLevel());
									task.setRow(rowIdx);
									task.setCol(colIdx);
									task.setTileImg(tileBitmap);
									drawingTaskList.add(task);
								} 
								task.setDestRect(destRect);
								task.setSrcRect(srcRect);
								task.setDrawingSeq(drawingSeq);
							}
						} catch (IOException ex) {
							Log.d("TileLayer", "타일 획득 실패!");
						}
					}
					if (canceled) break rows;
					// After each row, tasks stamped with an older drawingSeq are dropped. Tiles
					// from a previous view therefore vanish while this view is still filling in;
					// collecting them first avoids changing the list during iteration.
					synchronized (drawingTaskListLock) {
						List<DrawingTask> delList = new ArrayList<>();
						for (DrawingTask task : drawingTaskList) {
							if (task.getDrawingSeq() < drawingSeq) {
								delList.add(task);
							}
						}
						for (DrawingTask task : delList) {
							drawingTaskList.remove(task);
						}
					}
				}
			}
			// A newer preparer may have taken the field; only this one's own entry is cleared.
			if (preparer == this) {
				preparer = null;
			}
		}

		/**
		 * Linear search by level, row and column, called while drawingTaskListLock is held; every
		 * entry is cast to TileDrawingTask, so the list must hold only that type.
		 */
		private TileDrawingTask getTaskFromList(int level, int row, int col) {
			for (DrawingTask task : drawingTaskList) {
				TileDrawingTask tileDrawingTask = (TileDrawingTask) task;
				if (tileDrawingTask.getLevel() == level && tileDrawingTask.getRow() == row && tileDrawingTask.getCol() == col) {
					return tileDrawingTask;
				}
			}
			return null;
		}
		
		public void cancel() {
			canceled = true;
		}
	}

	/**
	 * Tile edge length in pixels; multiplied by a level's resolution, it gives the tile's size in
	 * map units.
	 */
	private int tileImgSize;
	private String tileDataPath;
	private double xOrigin;
	private double yOrigin;
	/**
	 * The top-left corner of the tile grid: columns run right from tileOriginMinX, and rows run
	 * down from tileOriginMaxY.
	 */
	private double tileOriginMinX;
	private double tileOriginMaxY;
	/**
	 * Replaced wholesale by init with the parsed level list, or filled from a Parcel.
	 */
	private List<LODInfo> lodInfos = new ArrayList<LODInfo>();
	private final DecimalFormat levelPathFormat = new DecimalFormat("00");
	private final DecimalFormat rowPathFormat = new DecimalFormat("00000");
	private HashMap<String, TileCacheItem> tileCacheMap = new HashMap<>();
	private Object tileCacheLock = new Object();
	/**
	 * The preparer currently running; each three-argument prepareDraw replaces it, and a preparer
	 * clears it on exit only while it is still the current one.
	 */
	private DrawingTaskPreparer preparer;
	
	
	/**
	 * Runs init off the constructing thread, so a TileLayer built from a path returns before its
	 * levels and extent are loaded.
	 */
	private Thread initializer = new Thread() {

		@Override
		public void run() {
			init();
		}
		
	};
	
	public TileLayer() {
		super("");
	}
	
	/**
	 * The layer name is the last segment of the data path.
	 */
	public TileLayer(String tileDataPath)  throws IOException, XmlPullParserException {
		super();
		this.tileDataPath = tileDataPath;
		File tileLayerPath = new File(tileDataPath);
		setName(tileLayerPath.getName());
		initializer.start();
	}

	public TileLayer(String name, String tileDataPath)  throws IOException, XmlPullParserException {
		super(name);
		this.tileDataPath = tileDataPath;
		initializer.start();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. The extent is rebuilt from the
	 * levels rather than read from the Parcel, and no XML is read.
	 */
	public TileLayer(Parcel in) {
		super(in);
		tileDataPath = in.readString();
		tileImgSize = in.readInt();
		xOrigin = in.readDouble();
		yOrigin = in.readDouble();
		tileOriginMinX = in.readDouble();
		tileOriginMaxY = in.readDouble();
		int n = in.readInt();
		for (int idx = 0; idx < n; idx++) {
			// The LODInfo class loader lets readParcelable find the parcelled class.
			LODInfo lodInfo = in.readParcelable(LODInfo.class.getClassLoader());
			lodInfos.add(lodInfo);
		}
		setInitialExtent();
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(tileDataPath);
		parcel.writeInt(tileImgSize);
		parcel.writeDouble(xOrigin);
		parcel.writeDouble(yOrigin);
		parcel.writeDouble(tileOriginMinX);
		parcel.writeDouble(tileOriginMaxY);
		parcel.writeInt(lodInfos.size());
		for (int idx = 0; idx < lodInfos.size(); idx++) {
			parcel.writeParcelable(lodInfos.get(idx), flags);
		}
	}
	
	public static final Parcelable.Creator<TileLayer> CREATOR = new Parcelable.Creator<TileLayer>() {
        public TileLayer createFromParcel(Parcel in) {
            return new TileLayer(in);
        }

        public TileLayer[] newArray(int size) {
            return new TileLayer[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getTileDataPath() {
		return tileDataPath;
	}

	public void setTileDataPath(String tileDataPath) {
		this.tileDataPath = tileDataPath;
	}

	public void setTileImgSize(int tileImgSize) {
		this.tileImgSize = tileImgSize;
	}

	public double getxOrigin() {
		return xOrigin;
	}

	public void setxOrigin(double xOrigin) {
		this.xOrigin = xOrigin;
	}

	public double getyOrigin() {
		return yOrigin;
	}

	public void setyOrigin(double yOrigin) {
		this.yOrigin = yOrigin;
	}

	public double getTileOriginMinX() {
		return tileOriginMinX;
	}

	public void setTileOriginMinX(double tileOriginMinX) {
		this.tileOriginMinX = tileOriginMinX;
	}

	public double getTileOriginMaxY() {
		return tileOriginMaxY;
	}

	public void setTileOriginMaxY(double tileOriginMaxY) {
		this.tileOriginMaxY = tileOriginMaxY;
	}

	public int getTileImgSize() {
		return tileImgSize;
	}

	/**
	 * Needs at least one level. The extent size comes from the last level: 256 px tiles at
	 * resolution 2 with 4 columns give a width of 2048 map units, measured right from
	 * tileOriginMinX.
	 */
	private void setInitialExtent() {
		LODInfo lastLevel = lodInfos.get(lodInfos.size()-1);
		double layerWidth = tileImgSize * lastLevel.getResolution() * lastLevel.getColCount();
		double layerHeight = tileImgSize * lastLevel.getResolution() * lastLevel.getRowCount();
		Envelope ext = new Envelope();
		// Envelope.init orders its arguments itself, so the y values can be given top first; the
		// layer extends downward from tileOriginMaxY.
		ext.init(tileOriginMinX, tileOriginMinX + layerWidth, tileOriginMaxY, tileOriginMaxY - layerHeight);
		setExtent(ext);
	}

	public void draw(Canvas canvas) {
		
	}
	
	/**
	 * Returns the level number picked by the same rule as draw and the preparer, without the 1.5
	 * factor the queue variant uses.
	 */
	public int getLodLevel(Envelope targetExt, Rect screenRect) {
		double resolution = targetExt.getWidth() / screenRect.width();
		LODInfo lodInfo = null;
		for (int i = 0; i<lodInfos.size(); i++) {
			lodInfo = lodInfos.get(i);
			if (resolution > lodInfo.getResolution()) {
				break;
			} 
		}
		return lodInfo.getLevel();
	}
	
	/**
	 * Draws synchronously on the caller's thread, loading every tile from disk each time.
	 */
	@Override
	public void draw(Canvas canvas, Envelope targetExt, Rect screenRect) {
		Log.d("TileLayer", targetExt.toString());
		if (!isVisible()) return;
		double drawResolution = targetExt.getWidth() / screenRect.width();
		if (getMinResolution() != null && drawResolution < getMinResolution()) {
			return;
		}
		if (getMaxResolution() != null && drawResolution > getMaxResolution()) {
			return;
		}
		if (getExtent().intersects(targetExt)) {
			LODInfo lodInfo = null;
			for (int i = 0; i<lodInfos.size(); i++) {
				lodInfo = lodInfos.get(i);
				if (drawResolution > lodInfo.getResolution()) {
					break;
				} 
			}
			Envelope layerExt = getExtent();
			double tileSizeOnMap = getTileImgSize() * lodInfo.getResolution();
			int startRow = (int) Math.floor((layerExt.getMaxY() - targetExt.getMaxY()) / tileSizeOnMap);
			startRow = (startRow < 0) ? 0 : startRow;
			int endRow = (int) Math.floor((layerExt.getMaxY() - targetExt.getMinY()) / tileSizeOnMap);
			endRow = (endRow >= lodInfo.getRowCount()) ? lodInfo.getRowCount()-1 : endRow;
			int startCol = (int) Math.floor((targetExt.getMinX() - layerExt.getMinX()) / tileSizeOnMap);
			startCol = (startCol < 0) ? 0 : startCol;
			int endCol = (int) Math.floor((targetExt.getMaxX() - layerExt.getMinX()) / tileSizeOnMap);
			endCol = (endCol >= lodInfo.getColCount()) ? lodInfo.getColCount()-1 : endCol;
			Rect srcRect = new Rect(0,0,tileImgSize,tileImgSize);
			Coordinate dataCenter = targetExt.centre();
			for (int rowIdx = startRow; rowIdx <= endRow; rowIdx++) {
				for (int colIdx = startCol; colIdx <= endCol; colIdx++) {
					// A tile whose bundle cannot be read is logged and skipped; the rest of the
					// range is still drawn.
					try {
						Bitmap tileBitmap = getTile(lodInfo, rowIdx, colIdx, dataCenter);
						Rect destRect = calcDestRectOfTile(lodInfo, rowIdx, colIdx, targetExt, screenRect);
						canvas.drawBitmap(tileBitmap, srcRect, destRect, null);
					} catch (IOException ex) {
						Log.d("TileLayer", "타일 획득 실패!");
					}
				}
			}
		}
	}
	
	@Override
	public void clearDrawingTasks() {
		synchronized (drawingTaskListLock) {
			this.drawingTaskList.clear();
		}
	}
	
	/**
	 * Cancels the running preparer first. The old thread stops at its next check; once the new
	 * preparer is assigned, the old one leaves the field alone.
	 */
	@Override
	public void prepareDraw(int drawingSeq, Envelope targetExt, Rect screenRect) {
		if (preparer != null) {
			preparer.cancel();
		}
		boolean doNotDraw = false;
		if (!isVisible()) doNotDraw = true;  
		double drawResolution = targetExt.getWidth() / screenRect.width();
		if (getMinResolution() != null && drawResolution < getMinResolution()) doNotDraw = true;
		if (getMaxResolution() != null && drawResolution > getMaxResolution()) doNotDraw = true;
		if (!getExtent().intersects(targetExt)) doNotDraw = true;
		// When nothing should be drawn, the task list is emptied so tiles from the previous view
		// are not shown.
		if (doNotDraw) {
			clearDrawingTasks();
			return;
		}
		this.preparer = new DrawingTaskPreparer(drawingSeq, targetExt, screenRect);
		this.preparer.start();
	}
	
	/**
	 * A row bundle L<level>/R<row>.mvtb holds 8 leading bytes, then one 4-byte offset per column,
	 * then the tile images. With 4 columns the data starts at byte 24; tile 2 spans offset[2] to
	 * offset[3], relative to that start. The last tile runs to the end of the file.
	 */
	private Bitmap loadTileBitmap(LODInfo lodInfo, int row, int col) throws IOException {
		byte[] buf = new byte[150000];
		String tilePath = String.format("L%02d/R%05d.mvtb", lodInfo.getLevel(), row);
		File rowBundleFile = new File(tileDataPath, tilePath);
		RandomAccessFile raf = new RandomAccessFile(rowBundleFile, "r");
		try {
			int startPosOfTileData = 8 + 4 * lodInfo.getColCount();
			int pos = readTilePos(raf, col);
			int nextPos;
			if ((lodInfo.getColCount() - 1) == col) {
				nextPos = (int) raf.length() - startPosOfTileData;
			} else {
				nextPos = readTilePos(raf, col + 1);
			}
			int tileDataBytes = (nextPos - pos);
			// An image larger than the usual buffer gets a buffer of its own size.
			if (tileDataBytes > buf.length) {
				buf = new byte[tileDataBytes];
			}
			raf.seek(pos + startPosOfTileData);
			raf.readFully(buf, 0, tileDataBytes);
			// BitmapFactory returns null when the bytes are not a decodable image; that null is
			// passed to the caller as is.
			return BitmapFactory.decodeByteArray(buf, 0, tileDataBytes);
		} finally {
			raf.close();
		}
	}
	
	/**
	 * Reads column col's offset entry as a little-endian int located after the 8 leading bytes.
	 */
	private int readTilePos(RandomAccessFile raf, int col) throws IOException {
		raf.seek(8 + 4 * col);
		byte[] buf = new byte[4];
		raf.read(buf);
		return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/**
	 * Builds the tile's map-space square from the grid origin and converts both corners. At
	 * resolution 1 with 256 px tiles, column 2 starts at tileOriginMinX + 512.
	 */
	private Rect calcDestRectOfTile(LODInfo lodInfo, int row, int col, Envelope targetExt, Rect screenRect) {
		double mapSizeOfTile = tileImgSize * lodInfo.getResolution();
		double minX = tileOriginMinX + col * mapSizeOfTile;
		double maxY = tileOriginMaxY - row * mapSizeOfTile;
		Point leftTop = convert(minX, maxY, targetExt, screenRect);
		Point rightBottom = convert(minX + mapSizeOfTile, maxY - mapSizeOfTile, targetExt, screenRect);
		return new Rect(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
	}
	
	/**
	 * Unlike the path constructors, this runs init on the calling thread, so the layer is ready
	 * when it returns.
	 */
	@Override
	protected void loadOf(LayerDef layerDef) throws FileNotFoundException,
			UnsupportedEncodingException {
		setName(layerDef.getName());
		tileDataPath = layerDef.getDataSource();
		setMaxResolution(layerDef.getMaxResolution());
		setMinResolution(layerDef.getMinResolution());
		setVisible(layerDef.isVisible());
		init();
	}

	private void init() {
		XStream xStream = new XStream(new DomDriver("UTF-8"));
		xStream.autodetectAnnotations(true);
		xStream.aliasSystemAttribute("type", "class");
		xStream.processAnnotations(new Class[] { TileLayerDef.class, LODInfo.class });
		// Starting from no permitted types, only null, primitives, collections and the listed
		// classes may appear; any other type in the XML makes fromXML throw.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.allowTypeHierarchy(Collection.class);
		xStream.allowTypes(new Class[] { TileLayerDef.class, LODInfo.class, String.class });
		File defFile = new File(tileDataPath, "tilelayer.xml");
		TileLayerDef def = (TileLayerDef) xStream.fromXML(defFile);
		tileImgSize = def.getTileImageSize();
		tileOriginMinX = def.getTileOriginMinX();
		tileOriginMaxY = def.getTileOriginMaxY();
		// setInitialExtent then reads the last entry of this list, so the definition file must
		// list at least one level.
		lodInfos = def.getLevels();
		setInitialExtent();
		Log.d("TileLayer", "완료");
	}

	/**
	 * Records the same fields that loadOf reads back, with tileDataPath stored as the data source.
	 */
	@Override
	public LayerDef getDefinition() {
		LayerDef layerDef = new LayerDef(LayerType.TileLayer);
		layerDef.setName(getName());
		layerDef.setDataSource(tileDataPath);
		layerDef.setVisible(isVisible());
		layerDef.setMaxResolution(getMaxResolution());
		layerDef.setMinResolution(getMinResolution());
		return layerDef;
	}

	/**
	 * Linear map from the view envelope to the screen rectangle: with view minX 0 and width 1000
	 * on a 500 px screen starting at 0, x = 250 lands at pixel 125. Y is flipped because screen
	 * rows grow downward.
	 */
	public Point convert(double x, double y, Envelope targetExt, Rect screenRect) {
		int X = (int) Math.round(screenRect.left + ((x - targetExt.getMinX()) / targetExt.getWidth()) * screenRect.width());
		int Y = (int) Math.round(screenRect.top + ((targetExt.getMaxY() - y) / targetExt.getHeight()) * screenRect.height());
		return new Point(X, Y);
	}
	
	private Bitmap getTile(LODInfo lodInfo, int row, int col, Coordinate dataCenter) throws IOException { 
		return loadTileBitmap(lodInfo, row, col);
	}
	
	/**
	 * When 20 or more items are held, the items are sorted by ascending distance from their extent
	 * centres to dataCenter. Items are then removed in that order until fewer than 20 remain, so
	 * after the put the map holds at most 20.
	 */
	private void addTileImageToCache(Bitmap tileImage, final String key, final LODInfo lodInfo, final int row, final int col, final Coordinate dataCenter) {
		final int MAX_ITEM_COUNT = 20;
		if (tileCacheMap.size() >= MAX_ITEM_COUNT) {
			TileCacheItem[] items = new TileCacheItem[tileCacheMap.size()];
			tileCacheMap.values().toArray(items);
			Arrays.sort(items, new Comparator<TileCacheItem>(){
				@Override
				public int compare(TileCacheItem o1, TileCacheItem o2) {
					double dist1 = o1.getTileExtent().centre().distance(dataCenter);
					double dist2 = o2.getTileExtent().centre().distance(dataCenter);
					if (dist1 > dist2) return 1;
					if (dist1 < dist2) return -1;
					return 0;
				}});
			int i = 0;
			while (tileCacheMap.size() >= MAX_ITEM_COUNT) {
				TileCacheItem delItem = items[i];
				tileCacheMap.remove(delItem.getKey());
				i++;
			}
		}
		Envelope tileExtent = getTileExtent(lodInfo, row, col);
		tileCacheMap.put(key, new TileCacheItem(key, tileImage, tileExtent));
	}
	
	/**
	 * Same tile geometry as calcDestRectOfTile, kept in map units; the constructor takes x1, x2,
	 * y1, y2.
	 */
	private Envelope getTileExtent(LODInfo lodInfo, int row, int col) {
		double mapSizeOfTile = tileImgSize * lodInfo.getResolution();
		double minX = tileOriginMinX + col * mapSizeOfTile;
		double maxY = tileOriginMaxY - row * mapSizeOfTile;
		return new Envelope(minX, minX+mapSizeOfTile, maxY-mapSizeOfTile, maxY);
	}

	/**
	 * Builds a new task for every visible tile and offers it to the caller's queue; the checks
	 * that return early leave the queue untouched.
	 */
	@Override
	public void prepareDraw(int drawingSeq, Envelope targetExt, Rect screenRect, Queue<DrawingTask> queue, CancelDrawing cancelDrawing) {
		if (!isVisible()) return;
		double drawResolution = targetExt.getWidth() / screenRect.width();
		if (getMinResolution() != null && drawResolution < getMinResolution()) return;
		if (getMaxResolution() != null && drawResolution > getMaxResolution()) return;
		if (!getExtent().intersects(targetExt)) return;
		LODInfo lodInfo = null;
		for (int i = 0; i<lodInfos.size(); i++) {
			lodInfo = lodInfos.get(i);
			// With draw resolution 2 and levels 4, 2.5 and 1, the scaled value 3 already exceeds
			// 2.5, so that coarser level is chosen instead of level 1.
			if (drawResolution * 1.5 > lodInfo.getResolution()) { // 해상도에 1.5배를 곱한 값으로 LOD 레벨을 선택한다.
				break;
			} 
		}
		Envelope layerExt = getExtent();
		double tileSizeOnMap = getTileImgSize() * lodInfo.getResolution();
		int startRow = (int) Math.floor((layerExt.getMaxY() - targetExt.getMaxY()) / tileSizeOnMap);
		startRow = (startRow < 0) ? 0 : startRow;
		int endRow = (int) Math.floor((layerExt.getMaxY() - targetExt.getMinY()) / tileSizeOnMap);
		endRow = (endRow >= lodInfo.getRowCount()) ? lodInfo.getRowCount()-1 : endRow;
		int startCol = (int) Math.floor((targetExt.getMinX() - layerExt.getMinX()) / tileSizeOnMap);
		startCol = (startCol < 0) ? 0 : startCol;
		int endCol = (int) Math.floor((targetExt.getMaxX() - layerExt.getMinX()) / tileSizeOnMap);
		endCol = (endCol >= lodInfo.getColCount()) ? lodInfo.getColCount()-1 : endCol;
		Rect srcRect = new Rect(0,0,tileImgSize,tileImgSize);
		Coordinate dataCenter = targetExt.centre();
		for (int rowIdx = startRow; rowIdx <= endRow; rowIdx++) {
			for (int colIdx = startCol; colIdx <= endCol; colIdx++) {
				// Cancellation is checked before each tile; tasks already offered stay in the
				// queue.
				if (cancelDrawing.isCancelled()) {
					Log.d("Stopped", "Stop");
					return;
				}
				try {
					Bitmap tileBitmap = getTile(lodInfo, rowIdx, colIdx, dataCenter);
					Rect destRect = calcDestRectOfTile(lodInfo, rowIdx, colIdx,
							targetExt, screenRect);
					TileDrawingTask task = new TileDrawingTask();
					task.setLevel(lodInfo.getLevel());
					task.setRow(rowIdx);
					task.setCol(colIdx);
					task.setTileImg(tileBitmap);
					task.setDestRect(destRect);
					task.setSrcRect(srcRect);
					task.setDrawingSeq(drawingSeq);
					// Each offer is made while holding the queue's own monitor, so code that reads
					// the queue must lock the same object to be coordinated with it.
					synchronized (queue) {
						queue.offer(task);
					}
				} catch (IOException ex) {
					Log.d("TileLayer", "타일 획득 실패!");
				}
			}
		}
	}

}
