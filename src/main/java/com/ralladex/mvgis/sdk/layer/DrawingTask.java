/*
 * Describes one deferred drawing step: it carries a sequence number plus the target map extent and
 * screen rectangle it was prepared for, and a subclass renders it onto a Canvas through draw.
 */
package com.ralladex.mvgis.sdk.layer;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.vividsolutions.jts.geom.Envelope;

public abstract class DrawingTask {

    /**
     * Assigned from outside through setDrawingSeq; nothing in this class sets or compares it.
     */
    private int drawingSeq;
    protected Envelope targetExt;
    protected Rect screenRect;

    public int getDrawingSeq() {
        return drawingSeq;
    }

    public void setDrawingSeq(int drawingSeq) {
        this.drawingSeq = drawingSeq;
    }

    public abstract void draw(Canvas canvas);

    public Envelope getTargetExt() {
        return targetExt;
    }

    public void setTargetExt(Envelope targetExt) {
        this.targetExt = targetExt;
    }

    public Rect getScreenRect() {
        return screenRect;
    }

    public void setScreenRect(Rect screenRect) {
        this.screenRect = screenRect;
    }
}
