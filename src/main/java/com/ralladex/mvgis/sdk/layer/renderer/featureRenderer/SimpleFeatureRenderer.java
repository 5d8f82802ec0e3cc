/*
 * Renders every feature with one shared FeaturePaintInfo, whatever the row holds. The object can
 * be replaced through the setter and travels with the renderer through XStream and Android
 * Parcels. The parcel constructor reads the superclass state first and the paint info second,
 * matching the write order in writeToParcel.
 */
package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Renders all features with the same given
 * <code>FeaturePaintInfo</code>
 * object.
 */
@XStreamAlias("SimpleFeatureRenderer")
public class SimpleFeatureRenderer extends FeatureRenderer {

    /**
     * XStream serializes this field under the alias FeaturePaintInfo.
     */
    @XStreamAlias("FeaturePaintInfo")
    private FeaturePaintInfo featurePaintInfo;

    public SimpleFeatureRenderer() {
        // Starts from a fresh paint info, so a default-built renderer has one to return before any
        // setter call.
        this.featurePaintInfo = new FeaturePaintInfo();
    }

    public SimpleFeatureRenderer(Parcel in) {

        super(in);

        // Must come after super(in), since writeToParcel writes the superclass data before this
        // field.
        featurePaintInfo = in.readParcelable(FeaturePaintInfo.class.getClassLoader());

    }


    @Override
    public FeaturePaintInfo getDrawInfo(DataRow feature) {
        // The feature row is ignored and every caller receives the same instance, so a change to
        // it affects all features.
        return featurePaintInfo;
    }

    /**
     * Returns the feature paint info
     * object associated with this renderer.
     */
    public FeaturePaintInfo getFeaturePaintInfo() {
        return featurePaintInfo;
    }

    /**
     * Sets the feature paint info
     * object associated with this renderer.
     */
    public void setFeaturePaintInfo(FeaturePaintInfo fpi) {
        this.featurePaintInfo = fpi;
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public SimpleFeatureRenderer createFromParcel(Parcel in) {
            return new SimpleFeatureRenderer(in);
        }

        @Override
        public SimpleFeatureRenderer[] newArray(int size) {
            return new SimpleFeatureRenderer[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        super.writeToParcel(parcel, flags);

        parcel.writeParcelable(featurePaintInfo, flags);

    }
}
