/*
 * Holds one cached tile bitmap together with its lookup key and its map extent;
 * TileLayer.addTileImageToCache stores these in a map under the same key.
 */
package com.ralladex.mvgis.sdk.layer.tileLayer;

import android.graphics.Bitmap;

import com.vividsolutions.jts.geom.Envelope;

class TileCacheItem {
	private Bitmap tileImage;
	private String key;
	/**
	 * TileLayer ranks cache items for eviction by the distance from this envelope's centre to the
	 * view centre.
	 */
	private Envelope tileExtent;
	public TileCacheItem(String key, Bitmap tileImage, Envelope tileExtent) {
		super();
		this.key = key;
		this.tileExtent = tileExtent;
		this.tileImage = tileImage;
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public Bitmap getTileImage() {
		return tileImage;
	}
	public void setTileImage(Bitmap tileImage) {
		this.tileImage = tileImage;
	}
	public Envelope getTileExtent() {
		return tileExtent;
	}
	public void setTileExtent(Envelope tileExtent) {
		this.tileExtent = tileExtent;
	}
}
