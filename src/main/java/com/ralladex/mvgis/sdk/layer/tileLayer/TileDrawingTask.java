/*
 * Keeps one tile's bitmap and its placement until draw is called. level, row and col are only
 * stored and returned, and draw uses nothing but the bitmap and the two rects.
 */
package com.ralladex.mvgis.sdk.layer.tileLayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ralladex.mvgis.sdk.layer.DrawingTask;

/**
 * Draws one tile image of a level, row and column from its source rect into its screen rect.
 */
public class TileDrawingTask extends DrawingTask {
    private int level;
    private int row;
    private int col;
    private Bitmap tileImg;
    private Rect srcRect;
    private Rect destRect;

    @Override
    public void draw(Canvas canvas) {
        // tileImg and destRect must be set first. A null srcRect makes Canvas draw the whole
        // bitmap scaled into destRect, and the null Paint means default drawing.
        canvas.drawBitmap(tileImg, srcRect, destRect, null);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setTileImg(Bitmap tileImg) {
        this.tileImg = tileImg;
    }

    public void setSrcRect(Rect srcRect) {
        this.srcRect = srcRect;
    }

    public void setDestRect(Rect destRect) {
        this.destRect = destRect;
    }
}
