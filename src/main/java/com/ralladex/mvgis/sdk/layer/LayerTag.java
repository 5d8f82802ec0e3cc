/*
 * Holds optional per-layer metadata, an EPSG code and a user-layer flag, and carries it through a
 * Parcel; Layer writes the tag after its own fields.
 */
package com.ralladex.mvgis.sdk.layer;

import android.os.Parcel;
import android.os.Parcelable;

public class LayerTag implements Parcelable{
    private Integer epsg;

    private Boolean isUserLayer;

    public LayerTag() {
    }

    /**
     * Reads epsg and then isUserLayer, the order writeToParcel writes them; writeValue and
     * readValue keep a null value as null.
     */
    public LayerTag(Parcel in) {
        epsg = (Integer) in.readValue(Integer.class.getClassLoader());
        isUserLayer = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public Integer getEpsg() {
        return epsg;
    }

    public void setEpsg(Integer epsg) {
        this.epsg = epsg;
    }

    public Boolean isUserLayer() {
        return isUserLayer;
    }

    public void setUserLayer(Boolean userLayer) {
        isUserLayer = userLayer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(epsg);
        parcel.writeValue(isUserLayer);
    }

    /**
     * Used by Layer's readParcelable call to rebuild the tag through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public LayerTag createFromParcel(Parcel in) {
            return new LayerTag(in);
        }

        @Override
        public LayerTag[] newArray(int size) {
            return new LayerTag[size];
        }
    };
}
