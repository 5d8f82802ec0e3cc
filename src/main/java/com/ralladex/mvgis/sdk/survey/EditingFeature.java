/*
 * Draws a line or polygon being edited on top of a MapView and carries it between Android
 * components as a Parcelable. draw turns the geometry's coordinates into screen points through
 * toPath and paints them with one cyan, half-transparent Paint shared by every instance. Polygons
 * are filled and then outlined, while lines are only outlined. writeToParcel and the Parcel
 * constructor must keep the same order: WKT geometry, then the attribute map, then the checked
 * flag.
 */
package com.ralladex.mvgis.sdk.survey;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralladex.mvgis.sdk.mapView.IUserDrawing;
import com.ralladex.mvgis.sdk.mapView.MapView;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.util.HashMap;

public class EditingFeature implements IUserDrawing
{
    private Geometry geometry;
    private HashMap<String,String> attributes;
    /**
     * Created lazily on the first getPaint call and shared by all instances, so each draw resets
     * stroke width and style before painting.
     */
    private static Paint paint;
    private static Paint getPaint(){
        if(paint==null) {
            paint = new Paint();
            paint.setColor(Color.CYAN);
            paint.setAlpha(128);
        }

        return paint;
    }

    private boolean checked = false;

    public EditingFeature(Geometry geometry, HashMap<String, String> attributes) {
        this.geometry = geometry;
        this.attributes = attributes;
    }

    @Override
    public void draw(MapView mapView, Canvas canvas) {
        Envelope mapExt = mapView.getExtentOnScreen();
        // Draws only when the whole envelope lies inside the screen extent; a geometry that is
        // partly off screen is not drawn at all.
        if(mapExt.contains(this.geometry.getEnvelopeInternal())){
            Paint pnt = getPaint();

            Path path = toPath(mapView);
            if(this.geometry instanceof Polygon) {
                // For a square ring of five coordinates, moveTo plus four lineTo calls already
                // return to the start, so close only ends the contour for the fill.
                path.close();
                pnt.setStrokeWidth(0);
                pnt.setStyle(Paint.Style.FILL);
                // paint is the same object that getPaint returned, so this fill uses the width and
                // style just set.
                canvas.drawPath(path, paint);
            }

            // Set again for the outline because the fill step above changed the shared Paint.
            pnt.setStrokeWidth(2);
            pnt.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, getPaint());
        }
    }

    private Path toPath(MapView mapView){
        Path path = new Path();

        // Stays null for any geometry other than a LineString or Polygon, and coords[0] below then
        // throws NullPointerException; an empty geometry throws ArrayIndexOutOfBoundsException, so
        // callers need a non-empty line or polygon.
        Coordinate[] coords = null;
        if(this.geometry instanceof LineString){
            LineString ls = (LineString)this.geometry;
            coords = ls.getCoordinates();
        }else if(this.geometry instanceof Polygon){
            Polygon pg = (Polygon)this.geometry;
            coords = pg.getCoordinates();
        }

        PointF start = mapView.toScreenPoint(coords[0].x,coords[0].y);
        path.moveTo(start.x,start.y);

        // Each further coordinate adds a straight segment from the previous screen point, so n
        // coordinates give one moveTo and n-1 lineTo calls.
        for (int i=1;i<coords.length;i++){
            PointF pt = mapView.toScreenPoint(coords[i].x,coords[i].y);
            path.lineTo(pt.x,pt.y);
        }

        return path;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The geometry travels as WKT, as GeoDataTable parcels its geometries.
        parcel.writeString(new WKTWriter().write(geometry));
        // Written as a Serializable HashMap; a null map is written and read back as null.
        parcel.writeSerializable(attributes);
        // The boolean goes as an int, 1 for true and 0 for false, and is read back by comparing
        // with 1.
        parcel.writeInt(checked ? 1 : 0);
    }

    protected EditingFeature(Parcel in) {
        try {
            geometry = new WKTReader().read(in.readString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        attributes = (HashMap<String, String>) in.readSerializable();
        checked = in.readInt() == 1;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<EditingFeature> CREATOR = new Parcelable.Creator<EditingFeature>() {
        @Override
        public EditingFeature createFromParcel(Parcel in) {
            return new EditingFeature(in);
        }

        @Override
        public EditingFeature[] newArray(int size) {
            return new EditingFeature[size];
        }
    };
}
