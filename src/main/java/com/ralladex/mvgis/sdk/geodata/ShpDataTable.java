/*
 * Presents a shapefile and its DBF attributes as a geo data table by wrapping a DiskModeShpReader.
 * The constructor loads the reader, derives the geometry type, extent and field list from it, then
 * looks beside the .shp file for optional quad-tree (.mvqt) and column-index sidecar files. Every
 * disk access is bracketed by readStart/readEnd on the reader or on the index it uses. Features
 * loaded by getFeature fill a small most-recently-used cache, which getFeatures and getGeometry
 * also consult. Spatial queries take candidates from the quad tree when one exists, or else from
 * the reader, and then test each candidate exactly; in-memory sorted indices built by
 * buildIndexOfStringField serve findRow and the findByIndex family.
 */
package com.ralladex.mvgis.sdk.geodata;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.util.Log;

import com.ralladex.mvgis.sdk.dataAccess.columnIndex.ColumnIndex;
import com.ralladex.mvgis.sdk.dataAccess.columnIndex.ColumnIndexRecord;
import com.ralladex.mvgis.sdk.dataAccess.dbf.DbfField2;
import com.ralladex.mvgis.sdk.dataAccess.quadTree.Node;
import com.ralladex.mvgis.sdk.dataAccess.quadTree.QuadTreeIndex;
import com.ralladex.mvgis.sdk.dataAccess.shp.DiskModeShpReader;
import com.ralladex.mvgis.sdk.dataAccess.shp.ICoordinateConverter;
import com.ralladex.mvgis.sdk.dataAccess.shp.ShpHeader;
import com.ralladex.mvgis.sdk.mapDocument.DataType;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ParcelCreator")
public class ShpDataTable implements IGeoDataTable  {

	private String name;
	/**
	 * Fields marked XStreamOmitField are left out of XStream serialization and are rebuilt only by
	 * the constructor.
	 */
	@XStreamOmitField
	private DiskModeShpReader reader;
	
	private GeometryType geometryType;
	
	@XStreamOmitField
	private Envelope extent;
	
	@XStreamOmitField
	private List<Field> fields;
	
	// Most-recently-used cache of features read from disk
	class FeatureCache {
		/**
		 * Once the list holds this many features, the next new key evicts the tail entry, which is
		 * the least recently used.
		 */
		private final static int CACHE_SIZE = 100;
		
		/**
		 * Gives constant-time lookup by key, while the list below keeps usage order with the most
		 * recent feature first.
		 */
		private HashMap<Integer, Feature> map = new HashMap<Integer, Feature>();
		
		private List<Feature> features = new ArrayList<Feature>();
		 
		/**
		 * A key that is already present is ignored and does not move to the front. Eviction
		 * removes the map entry by last.getOID(), so a map key must equal its feature's OID or the
		 * map and list fall out of step.
		 */
		public void put(int key, Feature feature) {
			if (!map.containsKey(key)) {
				if (features.size() == CACHE_SIZE) {
					Feature last = features.get(features.size() - 1);
					features.remove(features.size() - 1);
					map.remove(last.getOID());
				}
				
				features.add(0, feature);
				map.put(key, feature);
			}
			
		}
		
		public boolean containsKey(Integer key) {
			return map.containsKey(key);
		}
		
		/**
		 * On a hit the feature moves to the front of the list, which is a linear remove over at
		 * most 100 entries. Returns null on a miss.
		 */
		public Feature get(int idx) {
			if (map.containsKey(idx)) {
				Feature f = map.get(idx);
				
				features.remove(f);
				features.add(0, f);
				
				return f;
			} else {
				return null;
			}
		}
	}
	
	private FeatureCache cache = new FeatureCache();
	
	private QuadTreeIndex qtIndex = null;
	
	private ColumnIndex colIndex = null;
	
	/**
	 * Maps a field index to that field's rows sorted by string value, with nulls last; filled only
	 * by buildIndexOfStringField.
	 */
	private HashMap<Integer, IndexItem[]> indices = new HashMap<Integer, IndexItem[]>();
	
	public ShpDataTable(String name, String dataSource, Charset charset,
			ICoordinateConverter coordinateConverter) throws IOException {
		this.name = name;
		
		reader = new DiskModeShpReader(dataSource, charset, coordinateConverter);
		reader.load();
		ShpHeader header = reader.getHeader();
		
		// The reader must be loaded before this point, because the header, the DBF fields and
		// getDataSource (used by the sidecar lookups below) all come from it.
		geometryType = header.getShapeType().toGeometryType();
		if (coordinateConverter == null) {
			extent = new Envelope(
					header.getXMin(), 
					header.getXMax(), 
					header.getYMin(), 
					header.getYMax()
			);
		} else {
			// Converts the top-left and bottom-right header corners; the two-coordinate Envelope
			// constructor takes the min and max of each axis, so the corner order does not matter.
			Coordinate leftTop = coordinateConverter.convert(header.getXMin(), header.getYMax());
			Coordinate rightBottom = coordinateConverter.convert(header.getXMax(), header.getYMin());
			extent = new Envelope(
					leftTop, rightBottom
			);
		}
		
		fields = new ArrayList<Field>();
		List<DbfField2> dbfFields = reader.getDbfReader().getFields();
		for (int i = 0;i < dbfFields.size(); i++) {
			fields.add(dbfFields.get(i).toField());
		}
		
		initQTIndex();
		
		initColIndex();
	}
	
	/**
	 * Looks for the sidecar by lowercasing the file name and replacing ".shp" with the
	 * column-index extension, for example "Roads.SHP" becomes "roads" plus that extension. If no
	 * such file exists, colIndex stays null and the col-index methods throw FileNotFoundException.
	 * The file is always read as EUC-KR, whatever charset was given to the constructor.
	 */
	private void initColIndex() throws IOException {
		File shpFile = new File(this.getDataSource());
		File dir = shpFile.getParentFile();
		
		File colIdxFile = new File(dir, shpFile.getName().toLowerCase().replace(".shp", ColumnIndex.COL_INDEX_FILE_EXT));
		if (colIdxFile.exists()) {
			colIndex = new ColumnIndex();
			colIndex.init(colIdxFile, Charset.forName("euc-kr"));
		}
	}

	/**
	 * Same naming rule as the column index: "/data/Roads.shp" looks for "/data/roads.mvqt". When
	 * the file is absent, qtIndex stays null and the spatial queries fall back to the reader.
	 */
	private void initQTIndex() throws IOException {
		File shpFile = new File(this.getDataSource());
		File dir = shpFile.getParentFile();
		
		File qtFile = new File(dir, shpFile.getName().toLowerCase().replace(".shp", ".mvqt"));
		if (qtFile.exists()) {
			Log.d("MVQT", qtFile.getAbsolutePath());
			
			qtIndex = new QuadTreeIndex();
			qtIndex.init(qtFile);
		}
	}

	public ShpDataTable(String dataSource, Charset charset,
			ICoordinateConverter coordinateConverter) throws IOException {
		this("abc", dataSource, charset, coordinateConverter);
		
		// Replaces the name passed to the other constructor with the lowercased file name minus
		// ".shp", so "Roads.shp" becomes "roads".
		name = new File(dataSource).getName().toLowerCase().replace(".shp", "");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDataSource() {
		return reader.getShpFile().getAbsolutePath();
	}

	@Override
	public void setDataSource(String dataSource) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRowCount() {
		return reader.getShpCount();
	}

	@Override
	public DataRow get(int idx) throws IOException {
		return this.getFeature(idx);
	}

	/**
	 * An IOException is swallowed, and the caller gets null instead of a row.
	 */
	@Override
	public DataRow getAttributes(int idx) {
		try {
			reader.readStart();
			DataRow row = reader.getDbfReader().readRecords(idx);
			reader.readEnd();
			return row;
		} catch (IOException ex) {
			return null;
		}
	}
	
	/**
	 * Reads all requested rows inside one readStart/readEnd bracket and keeps their order. Any
	 * IOException makes the whole call return null rather than a partial list.
	 */
	public List<DataRow> getAttributes(List<Integer> indices) {
		List<DataRow> result = new ArrayList<DataRow>();
		try {
			reader.readStart();
			
			for (Integer idx : indices) {
				result.add(reader.getDbfReader().readRecords(idx));
			}
			
			reader.readEnd();
			
			return result;
		} catch (IOException ex) {
			return null;
		}
	}

	@Override
	public int getFieldCount() {
		return fields.size();
	}

	@Override
	public Field getField(int idx) {
		return fields.get(idx);
	}

	@Override
	public DataType getDataType() {
		return DataType.ShpData;
	}

	@Override
	public void clear() {

	}

	/**
	 * Matching ignores case and returns the first matching position, or -1 when no field matches.
	 */
	@Override
	public int getFieldIndex(String fieldName) {
		fieldName = fieldName.toLowerCase();
		
		for (int i = 0; i < fields.size(); i++) {
			Field fld = fields.get(i);
			if (fld.getName().toLowerCase().equals(fieldName)) {
				return i;
			}
		}
		
		return -1;
	}

	@Override
	public GeometryType getGeometryType() {
		return geometryType;
	}

	@Override
	public Feature getFeature(int idx) throws IOException {
		Log.d("ShpDataTable", this.getName());
		
		// A cache hit also moves the feature to the front of the cache.
		if (cache.containsKey(idx)) {
			return cache.get(idx);
		}
		
		reader.readStart();
		DataRow row = reader.getDbfReader().readRecords(idx);
		Geometry geom = reader.readAsGeometry(idx);
		reader.readEnd();
		
		// The row index becomes the feature's OID, and that OID is what the cache uses to evict it
		// later.
		Feature f = new Feature(idx, geom, row);
		
		cache.put(idx, f);
		
		return f;
	}

	@Override
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Works in two phases: first it collects coarse candidates, then it keeps each candidate for
	 * which reader.intersects returns a non-null geometry. The reader is reopened for the second
	 * phase only when there is at least one candidate.
	 */
	@Override
	public List<Integer> getIntersectingFeatureIndicesWith(Envelope envelope)
			throws IOException {
		List<Integer> candidates = new ArrayList<Integer>();
		
		if (qtIndex == null) {
			reader.readStart();
			candidates = reader.getEnvelopeIntersectingFeatureIndicesWith(
					envelope);
			reader.readEnd();
		} else {
			qtIndex.readStart();
			List<Node> nodes = 
					qtIndex.getLeafNodesHasItemsIntersectsEnvelope(envelope);
			
			for (Node node : nodes) {
				List<Integer> items = 
						qtIndex.getItems(node.getLeafNoHasItems());
				
				candidates.addAll(items);
			}
			
			qtIndex.readEnd();
		}
		
		List<Integer> result = new ArrayList<Integer>();
		if (candidates.size() > 0) {
			reader.readStart();
			
			for (int idx : candidates) {
				Geometry geom = reader.intersects(idx, envelope);
				
				if (geom != null) {
					result.add(idx);
				}
			}
			
			reader.readEnd();
		}
		
		return result;
	}
	
	/**
	 * Returns only the coarse candidates, with no exact geometry test, so the list can include
	 * features whose shapes miss the envelope.
	 */
	@Override
	public List<Integer> getEnvelopeIntersectingFeatureIndicesWith(
			Envelope envelope) throws IOException {
		if (qtIndex == null) {
			reader.readStart();
			
			List<Integer> result = 
					reader.getEnvelopeIntersectingFeatureIndicesWith(
							envelope);
			
			reader.readEnd();
			return result;
		} else {
			qtIndex.readStart();
			List<Node> nodes = 
					qtIndex.getLeafNodesHasItemsIntersectsEnvelope(envelope);
			
			List<Integer> candidates = new ArrayList<Integer>();
			for (Node node : nodes) {
				List<Integer> itemIndices = 
						qtIndex.getItems(node.getLeafNoHasItems());
				
				candidates.addAll(itemIndices);
			}
			
			qtIndex.readEnd();
			
			return candidates;
		}
	}

	/**
	 * Opens the reader once for the whole batch and keeps the caller's order. Cached features are
	 * reused, but features read here are not added to the cache.
	 */
	@Override
	public List<Feature> getFeatures(List<Integer> indices) throws IOException {
		List<Feature> features = new ArrayList<Feature>();
		
		reader.readStart();
		for (Integer idx : indices) {
			if (cache.containsKey(idx)) {
				features.add(cache.get(idx));
				continue;
			}
			
			DataRow row = reader.getDbfReader().readRecords(idx);
			Geometry geom = reader.readAsGeometry(idx);
			
			features.add(new Feature(idx, geom, row));
		}
		reader.readEnd();
		
		return features;
	}

	@Override
	public Geometry getGeometry(int idx) throws IOException {
		if (cache.containsKey(idx)) {
			return cache.get(idx).getGeometry();
		}
		
		reader.readStart();
		Geometry geom = reader.readAsGeometry(idx);
		reader.readEnd();
		
		return geom;
	}

	@Override
	public List<Integer> getIntersectingFeatureIndicesWith(
			Coordinate coordinate) throws IOException {
		List<Integer> result = new ArrayList<Integer>();
		
		// A point outside the layer extent returns an empty list without touching the disk.
		if (this.extent.intersects(coordinate)) {
			if (qtIndex != null) {
				Log.d("MVQT", "쿼드 트리 검색 시작:" + new Date());
				List<Integer> candidates = new ArrayList<Integer>();

				qtIndex.readStart();
				
				List<Node> nodes = 
						qtIndex.getLeafNodesHasItemsContainsPoint(coordinate);

				for (Node node : nodes) {
					// Leaves with a negative item number hold no items and are skipped.
					if (node.getLeafNoHasItems() >= 0) {
						List<Integer> indices = 
								qtIndex.getItems(node.getLeafNoHasItems());
						
						candidates.addAll(indices);
					}
				}
				
				qtIndex.readEnd();
				Log.d("MVQT", "쿼드 트리 검색 종료:" + new Date());
				
				reader.readStart();
				for (Integer idx : candidates) {
					if (reader.intersects(idx, coordinate)) {
						result.add(idx);
					}
				}
				reader.readEnd();
				Log.d("MVQT", "최종 검색 종료:" + new Date());
			} else {
				// 검색 루틴
				reader.readStart();
				
				// Without a quad tree, every row is tested in turn.
				for (int i = 0; i < this.getRowCount(); i++) {
					if (reader.intersects(i, coordinate)) {
						result.add(i);
					}
				}
				
				reader.readEnd();
			}
		}
		
		
		return result;
	}
	
	@Override
	public Field getField(String fieldName) {
		int idx = getFieldIndex(fieldName);
		
		if (idx < 0) {
			return null;
		} else {
			return getField(idx);
		}
	}

	/**
	 * With a prebuilt index, this finds a run of equal values by binary search. Without one, it
	 * scans every row, and the field must then be a Text field or an IllegalArgumentException is
	 * thrown.
	 */
	public List<Integer> findRow(int fieldIndex, String value) throws IOException {
		List<Integer> result = new ArrayList<Integer>();
		
		// Use the prebuilt in-memory index when there is one, otherwise scan all rows
		if (indices.containsKey(fieldIndex)) {
			IndexItem[] index = indices.get(fieldIndex);
			
			IndexItem key = new IndexItem(value, 0);
			// This comparator must match the one used to sort the index (nulls last), or the
			// binary search is undefined.
			int idx = Arrays.binarySearch(index, key, new Comparator<IndexItem>() {
				@Override
				public int compare(IndexItem o1, IndexItem o2) {
					if (o1.getValue() == null && o2.getValue() == null) {
						return 0;
					} else if (o1.getValue() == null && o2.getValue() != null) {
						return 1;
					} else if (o2.getValue() == null) {
						return -1;
					}
					
					String str1 = (String)o1.getValue();
					String str2 = (String)o2.getValue();
					
					return str1.compareTo(str2);
				}
			});
			
			// The search can land anywhere inside a run of equal values, so it walks left and
			// right to find the run's edges. Example: with sorted values [a, b, b, b, c] and a hit
			// at 2 for "b", start goes down to 0 and then back to 1, end goes up to 4 and then
			// back to 3, and the rows stored at positions 1 to 3 are returned. A negative idx
			// means no match, and the empty list is returned.
			if (idx >= 0) {
				int start = idx - 1;
				while (start >= 0) {
					IndexItem ii = index[start];
					if (equals(value, (String)ii.getValue())) {
						start--;
					} else {
						break;
					}
				}
				start ++;
				
				int end = idx + 1;
				while (end < index.length) {
					IndexItem ii = index[end];
					if (equals(value, (String)ii.getValue())) {
						end ++;
					} else {
						break;
					}
				}
				end --;
				
				for (int i = start; i <= end; i++) {
					result.add(index[i].getIndex());
				}
				
				return result;
			}
		} else {
			Field fld = getField(fieldIndex);
			
			if (fld == null) {
				throw new IllegalArgumentException();
			}
			
			if (fld.getFieldType() != FieldType.Text) {
				throw new IllegalArgumentException();
			}
			
			reader.readStart();
			
			for (int i = 0; i < this.getRowCount(); i++) {
				String strValue = (String)reader.getDbfReader().readValue(i, fieldIndex);
				// A null search value matches only null cells, and a non-null value needs an
				// exact, case-sensitive match.
				if (value == null && strValue == null) {
					result.add(i);
				} else if (value != null) {
					if (value.equals(strValue)) result.add(i);
				}
			}
			
			reader.readEnd();
		}
		
		return result;
	}
	
	/**
	 * Null-safe string equality in which two nulls count as equal.
	 */
	private boolean equals(String str1, String str2) {
		if (str1 == null && str2 == null) return true;
		
		if (str1 != null) {
			return str1.equals(str2);
		}
		
		return false;
	}

	public List<Integer> findRow(String fieldName, String value) throws IOException {
		int fldIndex = this.getFieldIndex(fieldName);
		return findRow(fldIndex, value);
	}
	/**
	 * Reads every row's value for the field, casting each to String, then sorts the pairs with
	 * nulls last. The result replaces any earlier index for that field. This must run before
	 * findRow or findByIndex can use the index; the findByIndex methods return nothing for a field
	 * without one.
	 */
	public void buildIndexOfStringField(int fieldIndex) throws IOException {
		IndexItem[] index = new IndexItem[this.getRowCount()];
		
		reader.readStart();
		
		for (int i = 0; i < this.getRowCount(); i++) {
			String strValue = (String)reader.getDbfReader().readValue(i, fieldIndex);
			index[i] = new IndexItem(strValue, i);
		}
		
		reader.readEnd();
		
		// Null values sort after all strings
		Arrays.sort(index, new Comparator<IndexItem>() {
			@Override
			public int compare(IndexItem o1, IndexItem o2) {
				if (o1.getValue() == null && o2.getValue() == null) {
					return 0;
				} else if (o1.getValue() == null && o2.getValue() != null) {
					return 1;
				} else if (o2.getValue() == null) {
					return -1;
				}
				
				String str1 = (String )o1.getValue();
				String str2 = (String )o2.getValue();
				
				return str1.compareTo(str2);
			}
		});
		
		indices.put(fieldIndex, index);
	}
	
	public void buildIndexOfStringField(String fieldName) throws IOException {
		int fldIdx = getFieldIndex(fieldName);
		this.buildIndexOfStringField(fldIdx);
	}
	
	public <T> List<Integer> findByIndex(String indexFldName, Query<T> query) {
		int fldIdx = getFieldIndex(indexFldName);
		
		return this.findByIndex(fldIdx, query);
	}
	
	/**
	 * Scans the whole index linearly, so the result follows the sorted value order rather than row
	 * order. A field without an index gives an empty list.
	 */
	public <T> List<Integer> findByIndex(int indexFldIdx, Query<T> query) {
		List<Integer> result = new ArrayList<Integer>();
		
		if (indices.containsKey(indexFldIdx)) {
			IndexItem[] index = indices.get(indexFldIdx);
			
			for (int i = 0; i < index.length; i++) {
				IndexItem item = index[i];
				if (query.match((T) item.getValue())) {
					result.add(item.getIndex());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * "First" means first in sorted value order, not the lowest row number. Example: values [a→row
	 * 7, b→row 2] with a query matching both return 7. Returns -1 when nothing matches or the
	 * field has no index.
	 */
	public <T> int findFirstIndexByIndex(int indexFldIdx, Query<T> query) {
		List<Integer> result = new ArrayList<Integer>();
		
		if (indices.containsKey(indexFldIdx)) {
			IndexItem[] index = indices.get(indexFldIdx);
			
			for (int i = 0; i < index.length; i++) {
				IndexItem item = index[i];
				if (query.match((T) item.getValue())) {
					result.add(item.getIndex());
				}
			}
		}
		
		return result.isEmpty() ? -1 : result.get(0);
	}
	
	/**
	 * Mirrors findFirstIndexByIndex but returns the last match in sorted value order, or -1.
	 */
	public <T> int findLastIndexByIndex(int indexFldIdx, Query<T> query) {
		List<Integer> result = new ArrayList<Integer>();
		
		if (indices.containsKey(indexFldIdx)) {
			IndexItem[] index = indices.get(indexFldIdx);
			
			for (int i = 0; i < index.length; i++) {
				IndexItem item = index[i];
				if (query.match((T) item.getValue())) {
					result.add(item.getIndex());
				}
			}
		}
		
		return result.isEmpty() ? -1 : result.get(result.size() - 1);
	}
	
	/**
	 * Each col-index lookup needs the sidecar file loaded by initColIndex and brackets its access
	 * with readStart/readEnd.
	 */
	public int findFirstIndexByColIndex(Query<ColumnIndexRecord> query) throws IOException {
		if (colIndex == null) throw new FileNotFoundException();
		
		colIndex.readStart();
		int idx = colIndex.findFirstIndex(query);
		colIndex.readEnd();
		
		return idx;
	}
	
	public int findLastIndexByColIndex(Query<ColumnIndexRecord> query) throws IOException {
		if (colIndex == null) throw new FileNotFoundException();
		
		colIndex.readStart();
		int idx = colIndex.findLastIndex(query);
		colIndex.readEnd();
		
		return idx;
	}
	
	public List<Integer> getIndicesFromColIndex(int colIndexStart, int colIndexEnd) throws IOException {
		if (colIndex == null) throw new FileNotFoundException();
		
		colIndex.readStart();
		List<Integer> indices = colIndex.getRecordIndices(colIndexStart, colIndexEnd);
		colIndex.readEnd();
		
		return indices;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {

	}
}
