/*
 * Stores each row as a Feature with a JTS geometry and keeps a running envelope of all features:
 * adding a feature widens it and clear resets it. The spatial queries scan every feature in row
 * order and return the matching indices, which getFeatures turns back into features. Parceling
 * extends the base layout with the geometry type, the extent and one WKT string per row; reading
 * parses each WKT and re-adds the feature, so the extent is rebuilt.
 */
package com.ralladex.mvgis.sdk.geodata;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralladex.mvgis.sdk.mapDocument.DataType;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XStreamAlias("GeoDataTable")
public class GeoDataTable extends DataTable implements IGeoDataTable {

    private GeometryType geometryType;

    /**
     * Union of the envelopes of all added features; null while the table is empty.
     */
    private Envelope extent = null;

    public GeoDataTable(String name, String dataSource, List<Field> fields, GeometryType geometryType) {
        super(name, dataSource, fields);

        this.geometryType = geometryType;
    }

    //region parcelable

    protected GeoDataTable(Parcel in) {
        // The layout matches writeToParcel: name, data source, geometry type, fields, extent
        // array, row count, then for each row its field strings followed by its WKT.
        this.setName(in.readString());
        this.setDataSource(in.readString());
        String type = in.readString();
        // A null string restores a null type; an unknown name makes valueOf throw
        // IllegalArgumentException.
        this.geometryType = type == null ? null : GeometryType.valueOf(type);

        Parcelable[] flds = in.readParcelableArray(Field.class.getClassLoader());
        for (Parcelable f: flds)
            this.fields.add((Field) f);

        // extent; rebuilt from the features as they are added
        in.createDoubleArray();

        int rowCnt = in.readInt();

        if (rowCnt > 0) {
            WKTReader wktReader = new WKTReader();

            for (int r = 0; r < rowCnt; r++) {
                Object[] values = new Object[this.fields.size()];
                for (int idx = 0; idx < values.length; idx++) {
                    String vStr = in.readString();
                    values[idx] = strToValue(vStr, this.fields.get(idx));
                }

                String wkt = in.readString();
                Geometry geometry = null;
                // Restored OIDs are parcel positions. A row whose WKT fails to parse is left out
                // with only a printed stack trace, so later rows keep their position-based OIDs.
                try {
                    geometry = wktReader.read(wkt);
                    Feature feature = new Feature(r, geometry, values);
                    this.add(feature);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final Parcelable.Creator<GeoDataTable> CREATOR =
            new Parcelable.Creator<GeoDataTable>() {
                @Override
                public GeoDataTable createFromParcel(Parcel in) {
                    return new GeoDataTable(in);
                }

                @Override
                public GeoDataTable[] newArray(int size) {
                    return new GeoDataTable[size];
                }
            };

    //endregion

    public GeoDataTable(String name, List<Field> fields, GeometryType geometryType) {
        super(name, fields);

        this.geometryType = geometryType;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public Feature getFeature(int idx){
        return (Feature)dataRows.get(idx);
    }

    /**
     * Routes every row through the Feature overload; a row that is not a Feature throws
     * ClassCastException.
     */
    public void add(DataRow row) {
        this.add((Feature) row);
    }

    /**
     * Appends first, then widens the extent; a null geometry throws NullPointerException after the
     * feature is already in the list.
     */
    public void add(Feature feature) {
        super.add(feature);
        this.expandBy(feature.getGeometry().getEnvelopeInternal());
    }

    /**
     * Copies the first envelope so later growth leaves the caller's object alone; for example, x
     * 0..2, y 0..1 followed by x 1..5, y -1..0 gives x 0..5, y -1..1. A null envelope throws
     * IllegalArgumentException.
     */
    public void expandBy(Envelope env) {
        if (env == null)
            throw new IllegalArgumentException();
        if (this.extent == null) {
            this.extent = new Envelope(env);
        } else {
            this.extent.expandToInclude(env);
        }
    }

    /**
     * Returns the live envelope, not a copy.
     */
    public Envelope getExtent(){
        return this.extent;
    }

    /**
     * Compares bounding boxes only, so a feature can match when its box meets the envelope even
     * though its shape does not.
     */
    public List<Integer> getIntersectingFeatureIndicesWith(Envelope envelope) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < getRowCount(); i++)
        {
            Feature f = getFeature(i);

            if (envelope.intersects(f.getGeometry().getEnvelopeInternal())) {
                result.add(i);
            }
        }

        return result;
    }

    /**
     * Uses exact geometry intersection with a point, so a point inside a polygon's box but outside
     * the polygon does not match.
     */
    public List<Integer> getIntersectingFeatureIndicesWith(Coordinate coordinate) throws IOException {
        List<Integer> result = new ArrayList<Integer>();
        GeometryFactory factory = new GeometryFactory();

        Point pt = factory.createPoint(coordinate);

        for (int i = 0; i < getRowCount(); i++)
        {
            Feature f = getFeature(i);

            if (f.getGeometry().intersects(pt)) {
                result.add(i);
            }
        }

        return result;
    }

    /**
     * Same test and result as the Envelope overload of getIntersectingFeatureIndicesWith.
     */
    public List<Integer> getEnvelopeIntersectingFeatureIndicesWith(Envelope envelope) throws IOException {
        List<Integer> result = new ArrayList<Integer>();

        for (int i = 0; i < getRowCount(); i++)
        {
            Feature f = getFeature(i);
            if (envelope.intersects(f.getGeometry().getEnvelopeInternal()))
                result.add(i);
        }

        return result;
    }

    /**
     * Keeps list order and duplicates; an out-of-range index throws IndexOutOfBoundsException.
     */
    public List<Feature> getFeatures(List<Integer> indices) throws IOException {
        List<Feature> features = new ArrayList<Feature>();

        for (Integer idx : indices) {
            features.add(this.getFeature(idx.intValue()));
        }

        return features;
    }

    public Geometry getGeometry(int idx) {
        return this.getFeature(idx).getGeometry();
    }

    /**
     * The feature is itself the attribute row, so no separate object is built.
     */
    public DataRow getAttributes(int idx) {
        return getFeature(idx);
    }

    @Override
    public void clear() {
        // Dropping the extent lets the next added feature start a fresh one.
        super.clear();
        extent = null;
    }

    @Override
    public DataType getDataType() {
        return DataType.GeoData;
    }

    //region Parcelable

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.getName());
        parcel.writeString(this.getDataSource());
        // Unlike DataTable's layout, the geometry type follows the data source, the extent follows
        // the fields, and a WKT string follows each row's values.
        parcel.writeString(geometryType == null ? null : geometryType.name());

        Parcelable[] flds = new Parcelable[this.fields.size()];
        parcel.writeParcelableArray(this.fields.toArray(flds), flags);

        // extent
        double[] exts = extent == null ? null : new double[]{extent.getMinX(), extent.getMaxX(), extent.getMinY(), extent.getMaxY()};
        // Written as minX, maxX, minY, maxY, or null when empty; the reader discards it.
        parcel.writeDoubleArray(exts);

        parcel.writeInt(this.dataRows.size());
        if (this.dataRows.size() > 0) {
            WKTWriter wktWriter = new WKTWriter();
            for (DataRow row : this.dataRows) {
                for (int fIdx = 0; fIdx < this.fields.size(); fIdx++) {
                    Object v = row.values[fIdx];
                    if (this.fields.get(fIdx).getFieldType() == FieldType.Date) {
                        Date date = (Date) v;
                        parcel.writeString(date == null ? null : Long.toString(date.getTime()));
                    } else
                        parcel.writeString(v == null ? null : v.toString());
                }

                Feature feature = (Feature) row;
                // to wkt
                String wkt = wktWriter.write(feature.getGeometry());
                parcel.writeString(wkt);
            }
        }
    }

    //endregion
}
