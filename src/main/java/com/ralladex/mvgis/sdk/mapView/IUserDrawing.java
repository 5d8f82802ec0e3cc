/*
 * Something drawn on a MapView's canvas that can also travel in a Parcel.
 */
package com.ralladex.mvgis.sdk.mapView;

import android.graphics.Canvas;
import android.os.Parcelable;

public interface IUserDrawing extends Parcelable
{
    public void draw(MapView mapView, Canvas canvas);
}
