/*
 * Reads a disk-based quadtree index made of little-endian records and answers point and envelope
 * queries by walking it from the root. init checks the header, keeps only the root node in memory,
 * then closes the file. Every other node and every item list is read on demand, so readNode,
 * getItems and both queries need the file reopened by readStart and released by readEnd. A query
 * descends into all four children of any node whose extent matches and collects the leaves that
 * have items. getItems then turns one leaf's slot into feature indices.
 */
package com.ralladex.mvgis.sdk.dataAccess.quadTree;

import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class QuadTreeIndex {

	private static final int FILE_CODE = 0x1DD7;
	private static final int FILE_VERSION = 1;

	/**
	 * Header: five ints, which are the file code, the version, the node count, the count of leaves
	 * with items and the items per leaf.
	 */
	private static final int FILE_HEADER_SIZE = 20;
	/**
	 * Node record: two ints, four doubles for the extent and four child ints, so 8 + 32 + 16
	 * bytes.
	 */
	private static final int NODE_SIZE = 56;

	private int fileCode;
	private int fileVersion;

	private int nodeCount;
	private int leafCountHasItems;
	private int itemCountPerNode;
	private RandomAccessFile rafQuadTreeFile;

	private Object rafLock = new Object();
	/**
	 * Number of readStart calls not yet matched by readEnd; the file stays open while this is
	 * above zero.
	 */
	private int lockCount = 0;

	private File quadTreeIndexFile;

	private Node root;

	public void init(String qtNodeIndexFilePath) throws IOException {
		File qtFile = new File(qtNodeIndexFilePath);
		init(qtFile);
	}

	public void init(File qtFile) throws IOException {
		quadTreeIndexFile = qtFile;

		rafQuadTreeFile = new RandomAccessFile(quadTreeIndexFile, "r");

		try {
			byte[] buf = new byte[FILE_HEADER_SIZE];

			rafQuadTreeFile.read(buf);

			ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);

			this.fileCode = bb.getInt(0);
			if (this.fileCode != FILE_CODE)
				throw new IOException();

			this.fileVersion = bb.getInt(4);
			// Files from a later format version are refused; files of this version or an older one
			// are read.
			if (this.fileVersion > FILE_VERSION)
				throw new IOException();

			this.nodeCount = bb.getInt(8);
			this.leafCountHasItems = bb.getInt(12);
			this.itemCountPerNode = bb.getInt(16);

			// The root is read before the finally closes the file, so it stays usable after init
			// returns.
			root = readNode(0);
		} finally {
			rafQuadTreeFile.close();
			rafQuadTreeFile = null;
		}
	}

	public void readStart() throws FileNotFoundException {
		synchronized (rafLock) {
			if (rafQuadTreeFile == null) {
				rafQuadTreeFile = new RandomAccessFile(quadTreeIndexFile, "r");
			}
			lockCount++;
		}
	}

	public void readEnd() throws IOException {
		synchronized (rafLock) {
			lockCount--;
			if (lockCount == 0) {
				if (rafQuadTreeFile != null) {
					rafQuadTreeFile.close();
				}
				rafQuadTreeFile = null;
			}
		}
	}

	public List<Node> getLeafNodesHasItemsContainsPoint(Coordinate coord) throws IOException {
		List<Node> bag = new ArrayList<Node>();
		findLeafNodesHasItemsContainsPoint(root, coord, bag);
		return bag;
	}

	private void findLeafNodesHasItemsContainsPoint(Node node, Coordinate coord, List<Node> bag) throws IOException {
		// JTS contains on a coordinate includes the boundary, so a point on a shared edge can be
		// collected from more than one leaf.
		if (node.getExtent().contains(coord)){
			Log.d("MVQT", node.getExtent() + " " + coord);
			if (node.getLeftTopChildNo() >= 0) {
				int[] childNoList = new int[]{node.getLeftTopChildNo(), node.getRightTopChildNo(),
						node.getLeftBottomChildNo(), node.getRightBottomChildNo()};

				for (int childNo : childNoList) {
					Node child = readNode(childNo);
					findLeafNodesHasItemsContainsPoint(child, coord, bag);
				}
			} else if (node.getLeafNoHasItems() >= 0) {
				bag.add(node);
			}
		}
	}

	public List<Node> getLeafNodesHasItemsIntersectsEnvelope(Envelope extent) throws IOException {
		List<Node> bag = new ArrayList<Node>();
		getLeafNodesHasItemsIntersectsEnvelope(root, extent, bag);
		return bag;
	}

	private void getLeafNodesHasItemsIntersectsEnvelope(Node node, Envelope extent, List<Node> bag) throws IOException {
		if (node.getExtent().intersects(extent)) {
			if (node.getLeftTopChildNo() >= 0) {
				int[] childNoList = new int[]{node.getLeftTopChildNo(), node.getRightTopChildNo(),
						node.getLeftBottomChildNo(), node.getRightBottomChildNo()};

				for (int childNo : childNoList) {
					Node child = readNode(childNo);
					getLeafNodesHasItemsIntersectsEnvelope(child, extent, bag);
				}
			} else {
				if (node.getLeafNoHasItems() >= 0) {
					bag.add(node);
				}
			}
		}
	}

	public Node readNode(int nodeNo) throws IOException {
		Node n = new Node();

		byte[] buf = new byte[NODE_SIZE];

		// Queries that share this index take turns on the file between seek and read.
		synchronized (rafLock) {
			// Records follow the header in node-number order; node 3 starts at 20 + 3 * 56 = 188.
			rafQuadTreeFile.seek(FILE_HEADER_SIZE + nodeNo * NODE_SIZE);
			rafQuadTreeFile.read(buf);
		}

		IntBuffer ib = ByteBuffer.wrap(buf, 0, 8).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();

		n.setNodeNo(ib.get(0));
		n.setLeafNoHasItems(ib.get(1));
		if (n.getLeafNoHasItems() < -1) {
			Log.d("MVQTEE", n.getLeafNoHasItems() + "");
		}

		DoubleBuffer db = ByteBuffer.wrap(buf, 8, 32).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();

		// The four doubles are passed as x1, x2, y1, y2, and Envelope orders each pair into min
		// and max.
		n.setExtent(new Envelope(db.get(0), db.get(1), db.get(2), db.get(3)));

		ib = ByteBuffer.wrap(buf, 40, 16).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();

		n.setLeftTopChildNo(ib.get(0));
		n.setRightTopChildNo(ib.get(1));
		n.setLeftBottomChildNo(ib.get(2));
		n.setRightBottomChildNo(ib.get(3));
		return n;
	}

	public List<Integer> getItems(int leafNoHasItems) throws IOException {
		List<Integer> list = new ArrayList<Integer>();

		byte[] buf = new byte[itemCountPerNode * 4];

		synchronized (rafLock) {
			// Item lists start after the last node record and each holds itemCountPerNode ints;
			// with 10 nodes and 8 items per leaf, slot 2 starts at 20 + 560 + 64 = 644.
			rafQuadTreeFile.seek(FILE_HEADER_SIZE + NODE_SIZE * nodeCount + leafNoHasItems * itemCountPerNode * 4);
			rafQuadTreeFile.read(buf);
		}

		IntBuffer ib = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();

		for (int i = 0; i < itemCountPerNode; i++) {
			int index = ib.get(i);
			// A negative value ends a list that holds fewer than itemCountPerNode items.
			if (index < 0) {
				break;
			}
			list.add(index);
		}

		return list;
	}
}
