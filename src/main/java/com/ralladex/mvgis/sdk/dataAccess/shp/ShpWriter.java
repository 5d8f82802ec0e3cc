/*
 * Writes a geo data table as the three files of a shapefile: the main geometry file, its index and
 * the attribute table. The geometry file is built first: each row's geometry is encoded by a
 * writer chosen from the table's geometry type, the records go to a temporary file, and then the
 * header and the records are copied to the real stream. The byte size of each record comes back as
 * an array, and the index file is built from that array alone. The attribute file is written last
 * by DbfWriter.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import com.ralladex.mvgis.sdk.dataAccess.dbf.DbfWriter;
import com.ralladex.mvgis.sdk.geodata.IGeoDataTable;
import com.ralladex.mvgis.sdk.util.EndianUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ShpWriter {

	/**
	 * Uses the platform default charset for the attribute text.
	 */
	public void write(IGeoDataTable dataTable, String shpFilePath)
			throws IOException {
		File shpFile = new File(shpFilePath);
		write(dataTable, shpFile, Charset.defaultCharset());
	}

	public void write(IGeoDataTable dataTable, String shpFilePath,
			Charset charset) throws IOException {
		File shpFile = new File(shpFilePath);
		write(dataTable, shpFile, charset);
	}

	public void write(IGeoDataTable dataTable, File shpFile, Charset charset)
			throws IOException {
		String shpFileName = shpFile.getName();
		// The extension check ignores case, so "Roads.SHP" is accepted and gives the siblings
		// "Roads.shx" and "Roads.dbf".
		if (!shpFileName.toLowerCase().endsWith(".shp")) {
			throw new IllegalArgumentException();
		}
		// Cuts off the four characters of ".shp" to get the base name that the index and attribute
		// files share.
		String nameOnly = shpFileName.substring(0, shpFileName.length() - 4);
		// This is null for a bare file name, and File(null, child) then resolves the sibling names
		// relative to the working directory, just as the .shp path itself does.
		File dirPath = shpFile.getParentFile();
		File shxFile = new File(dirPath, nameOnly + ".shx");
		File dbfFile = new File(dirPath, nameOnly + ".dbf");
		write(dataTable, shpFile, shxFile, dbfFile, charset);
	}

	public void write(IGeoDataTable dataTable, File shpFile, File shxFile,
			File dbfFile, Charset charset) throws IOException {
		// Each stream creates its file or truncates an existing one.
		FileOutputStream shpOut = new FileOutputStream(shpFile);
		FileOutputStream shxOut = new FileOutputStream(shxFile);
		FileOutputStream dbfOut = new FileOutputStream(dbfFile);
		try {
			write(dataTable, shpOut, shxOut, dbfOut, charset);
		} finally {
			// Closing again after a whole write does nothing; after a failed one it frees the files.
			shpOut.close();
			shxOut.close();
			dbfOut.close();
		}
	}

	public void write(IGeoDataTable dataTable, OutputStream shpOut,
			OutputStream shxOut, OutputStream dbfOut, Charset charset)
			throws IOException {
		// The geometry file must be written before the index, because the index needs the record
		// sizes. Both helpers close the buffered streams they are given, which also closes shpOut
		// and shxOut.
		BufferedOutputStream shpBufferOut = new BufferedOutputStream(shpOut);
		int[] recSizes = writeToShpFile(dataTable, shpBufferOut);
		BufferedOutputStream shxBufferOut = new BufferedOutputStream(shxOut);
		ShpHeader header = ShpHeader.toShpHeader(dataTable);
		createShxFile(header, recSizes, shxBufferOut);

		DbfWriter dbfWriter = new DbfWriter();
		// The charset only affects the attribute file.
		dbfWriter.write(dataTable, dbfOut, charset);
	}

	private void createShxFile(ShpHeader header, int[] recSizes,
			BufferedOutputStream shxOut) throws IOException {
		// file length in 16-bit words: header plus 8 bytes per record
		header.setFileLength(50 + 4 * recSizes.length);
		// write shx header
		header.write(shxOut);
		// write all record values
		int offset = 100;
		// Each index entry holds a record's offset and content length in 16-bit words. For two
		// 28-byte records the entries are (50, 10) and (64, 10).
		for (int size : recSizes) {
			shxOut.write(EndianUtil.toBigBytes(offset / 2));
			// The size includes the 8-byte record header, so subtracting 4 words leaves the
			// content length that writeFeatures wrote.
			shxOut.write(EndianUtil.toBigBytes(size / 2 - 4));
			offset += size;
		}
		shxOut.flush();
		shxOut.close();
	}

	private void writeToShpFile(IGeoDataTable dataTable, String shpPath)
			throws IOException {
		File shpFile = new File(shpPath);
		writeToShpFile(dataTable, shpFile);
	}

	private void writeToShpFile(IGeoDataTable dataTable, File shpFile)
			throws IOException {
		// The stream is closed inside the overload it is handed to.
		BufferedOutputStream outputStream = new BufferedOutputStream(
				new FileOutputStream(shpFile));
		writeToShpFile(dataTable, outputStream);
	}

	/**
	 * Records go to a temporary file first, because the header must hold the total file length
	 * before any record. Example: two 28-byte records give 50 + 56 / 2 = 78 words. The temporary
	 * file is removed when the method returns or fails.
	 */
	private int[] writeToShpFile(IGeoDataTable dataTable,
			BufferedOutputStream shpOut) throws IOException {
		// createTempFile places the file in the default temporary directory.
		File tempFile = File.createTempFile("shp_", ".tmp");
		try {
			OutputStream tempOut = new BufferedOutputStream(new FileOutputStream(
					tempFile));
			int[] recSizes = writeFeatures(dataTable, tempOut);
			tempOut.flush();
			tempOut.close();
			ShpHeader header = ShpHeader.toShpHeader(dataTable);
			int fileLength = 0;
			// Summing the full record sizes, headers included, gives the bytes after the 100-byte
			// header.
			for (int recSize : recSizes) {
				fileLength += recSize;
			}
			header.setFileLength(50 + fileLength / 2);
			header.write(shpOut);
			BufferedInputStream tempIn = new BufferedInputStream(
					new FileInputStream(tempFile));
			// Copies the temporary records to shpOut in chunks of up to 1024 bytes.
			byte[] buf = new byte[1024];
			while (true) {
				int n = tempIn.read(buf);
				if (n == -1) {
					break;
				}
				shpOut.write(buf, 0, n);
			}
			tempIn.close();
			shpOut.flush();
			// Closing the buffered wrapper also closes the caller's underlying stream.
			shpOut.close();
			return recSizes;
		} finally {
			tempFile.delete();
		}
	}

	private int[] writeFeatures(IGeoDataTable dataTable, OutputStream outputStream)
			throws IOException {
		// Lines and multi-lines share the polyline encoding, and polygons and multi-polygons share
		// the polygon encoding.
		GeometryWriter writer = null;
		switch (dataTable.getGeometryType()) {
		case Point:
			writer = new PointWriter();
			break;
		case MultiPoint:
			writer = new MultiPointWriter();
			break;
		case LineString:
		case MultiLineString:
			writer = new PolylineWriter();
			break;
		case Polygon:
		case MultiPolygon:
			writer = new PolygonWriter();
			break;
		default:
			break;
		}
		// Holds one entry per row, indexed the same way as the table's rows.
		int[] recLength = new int[dataTable.getRowCount()];
		for (int i = 0; i < dataTable.getRowCount(); i++) {
			Geometry geometry = dataTable.getGeometry(i);
			byte[] buf = writer.getBytes(geometry);
			// Record numbers start at 1, and the content length is given in 16-bit words. A
			// point's 20 content bytes give 10.
			outputStream.write(EndianUtil.toBigBytes(i + 1));
			outputStream.write(EndianUtil.toBigBytes(buf.length / 2));
			outputStream.write(buf);
			// The stored size includes the 8 bytes of record number and length, which
			// createShxFile relies on.
			recLength[i] = 8 + buf.length;
		}
		return recLength;
	}

	/**
	 * Subclasses return only a record's content bytes. The record header is added by
	 * writeFeatures.
	 */
	abstract class GeometryWriter {
		public abstract byte[] getBytes(Geometry geometry) throws IOException;

		/**
		 * Writes the envelope as four little-endian doubles in the order minX, minY, maxX, maxY.
		 */
		protected void writeBoundingBox(OutputStream out, Geometry geometry)
				throws IOException {
			Envelope ext = geometry.getEnvelopeInternal();
			out.write(EndianUtil.toLittleBytes(ext.getMinX()));
			out.write(EndianUtil.toLittleBytes(ext.getMinY()));
			out.write(EndianUtil.toLittleBytes(ext.getMaxX()));
			out.write(EndianUtil.toLittleBytes(ext.getMaxY()));
		}
	}

	class PointWriter extends GeometryWriter {
		@Override
		public byte[] getBytes(Geometry geometry) throws IOException {
			Point point = (Point) geometry;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Gives 20 content bytes: the type int plus two doubles, with no bounding box.
			out.write(EndianUtil.toLittleBytes(ShpType.Point.getValue()));
			out.write(EndianUtil.toLittleBytes(point.getX()));
			out.write(EndianUtil.toLittleBytes(point.getY()));

			return out.toByteArray();
		}
	}

	class MultiPointWriter extends GeometryWriter {
		@Override
		public byte[] getBytes(Geometry geometry) throws IOException {
			MultiPoint mp = (MultiPoint) geometry;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// shape type
			out.write(EndianUtil.toLittleBytes(ShpType.MultiPoint.getValue()));
			// Box
			writeBoundingBox(out, geometry);
			// numPoints
			out.write(EndianUtil.toLittleBytes(mp.getNumPoints()));
			// points
			Coordinate[] coords = mp.getCoordinates();
			// Writes the coordinates in the order getCoordinates returns them, so they match the
			// count written above.
			for (Coordinate c : coords) {
				out.write(EndianUtil.toLittleBytes(c.x));
				out.write(EndianUtil.toLittleBytes(c.y));
			}

			return out.toByteArray();
		}
	}

	abstract class MultiPartWriter extends GeometryWriter {
		/**
		 * Despite its name, this collects the point count of each part, one entry per line or ring
		 * in traversal order. It does not collect start indices.
		 */
		private void getPartIndices(Geometry geometry, List<Integer> indices) {
			if (geometry instanceof LineString
					|| geometry instanceof LinearRing) {
				indices.add(geometry.getNumPoints());
			} else if (geometry instanceof MultiPolygon
					|| geometry instanceof MultiLineString) {
				for (int i = 0; i < geometry.getNumGeometries(); i++) {
					Geometry child = geometry.getGeometryN(i);
					getPartIndices(child, indices);
				}
			} else if (geometry instanceof Polygon) {
				Polygon pg = (Polygon) geometry;
				getPartIndices(pg.getExteriorRing(), indices);
				// Holes are visited after their shell, which is the same order in which
				// getCoordinates lists the points.
				for (int i = 0; i < pg.getNumInteriorRing(); i++) {
					LineString interiorRing = pg.getInteriorRingN(i);
					getPartIndices(interiorRing, indices);
				}
			}
		}

		protected byte[] getBytes(Geometry geometry, ShpType shpType)
				throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// shapetype
			out.write(EndianUtil.toLittleBytes(shpType.getValue()));
			// Box
			writeBoundingBox(out, geometry);
			// NumParts
			List<Integer> parts = new ArrayList<Integer>();
			getPartIndices(geometry, parts);
			out.write(EndianUtil.toLittleBytes(parts.size()));
			// NumPoints
			out.write(EndianUtil.toLittleBytes(geometry.getNumPoints()));
			// Parts
			int partIndex = 0;
			// Turns the point counts into start offsets by a running sum. For a shell of 5 points
			// and a hole of 4 points, the counts [5, 4] are written as [0, 5].
			for (int i = 0; i < parts.size(); i++) {
				out.write(EndianUtil.toLittleBytes(partIndex));
				partIndex += parts.get(i);
			}
			// Points
			Coordinate[] coords = geometry.getCoordinates();
			for (Coordinate c : coords) {
				out.write(EndianUtil.toLittleBytes(c.x));
				out.write(EndianUtil.toLittleBytes(c.y));
			}
			return out.toByteArray();
		}
	}

	class PolylineWriter extends MultiPartWriter {
		@Override
		public byte[] getBytes(Geometry geometry) throws IOException {
			return getBytes(geometry, ShpType.PolyLine);
		}
	}

	class PolygonWriter extends MultiPartWriter {
		@Override
		public byte[] getBytes(Geometry geometry) throws IOException {
			// A normalized copy has its shells clockwise and its holes counter-clockwise.
			Geometry normalized = (Geometry) geometry.clone();
			normalized.normalize();
			return getBytes(normalized, ShpType.Polygon);
		}

	}
}
