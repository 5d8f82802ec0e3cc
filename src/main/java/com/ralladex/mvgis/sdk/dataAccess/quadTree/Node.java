/*
 * Holds one quadtree node as QuadTreeIndex.readNode decodes it from a fixed-size record: its
 * number, its extent, the record numbers of its four children and, for a leaf, the slot of its
 * item list.
 */
package com.ralladex.mvgis.sdk.dataAccess.quadTree;

import com.vividsolutions.jts.geom.Envelope;

public class Node {
	private int nodeNo;
	/**
	 * Slot of this leaf's item list in the item block that getItems reads; a negative value marks
	 * a node with nothing to return.
	 */
	private int leafNoHasItems;
	private Envelope extent;
	/**
	 * A negative value marks a leaf: the queries test only this child and, when it is not
	 * negative, read all four.
	 */
	private int leftTopChildNo;
	private int rightTopChildNo;
	private int leftBottomChildNo;
	private int rightBottomChildNo;
	public int getNodeNo() {
		return nodeNo;
	}
	public void setNodeNo(int nodeNo) {
		this.nodeNo = nodeNo;
	}
	public int getLeafNoHasItems() {
		return leafNoHasItems;
	}
	public void setLeafNoHasItems(int leafNoHasItems) {
		this.leafNoHasItems = leafNoHasItems;
	}
	public Envelope getExtent() {
		return extent;
	}
	public void setExtent(Envelope extent) {
		this.extent = extent;
	}
	public int getLeftTopChildNo() {
		return leftTopChildNo;
	}
	public void setLeftTopChildNo(int leftTopChildNo) {
		this.leftTopChildNo = leftTopChildNo;
	}
	public int getRightTopChildNo() {
		return rightTopChildNo;
	}
	public void setRightTopChildNo(int rightTopChildNo) {
		this.rightTopChildNo = rightTopChildNo;
	}
	public int getLeftBottomChildNo() {
		return leftBottomChildNo;
	}
	public void setLeftBottomChildNo(int leftBottomChildNo) {
		this.leftBottomChildNo = leftBottomChildNo;
	}
	public int getRightBottomChildNo() {
		return rightBottomChildNo;
	}
	public void setRightBottomChildNo(int rightBottomChildNo) {
		this.rightBottomChildNo = rightBottomChildNo;
	}
}
