package com.ralladex.mvgis.sdk.layer.renderer.featureRenderer;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralladex.mvgis.sdk.geodata.DataRow;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Renders all features whose rendering field value
 * matches a specified key to an associated
 * <code>FeaturePaintInfo</code>
 * object. When no values
 * match the keys in
 * this renderer a default paint
 * info is used.
 */
@XStreamAlias("ValueFeatureRenderer")
public class ValueFeatureRenderer extends FeatureRenderer {

    /**
     * Used when no rendering field is set or when a field value has no entry in the map.
     */
    @XStreamAlias("DefaultFeaturePaintInfo")
    private FeaturePaintInfo defaultFeaturePaintInfo;

    /**
     * Keys match by equals and hashCode, so the key type matters. For example, Integer 5 does not
     * match Long 5.
     */
    @XStreamAlias("Items")
    private Map<Object, FeaturePaintInfo> map;

    public ValueFeatureRenderer() {
        this.defaultFeaturePaintInfo = new FeaturePaintInfo();
        this.map = new HashMap<>();
    }

    public ValueFeatureRenderer(Parcel in) {

        super(in);

        defaultFeaturePaintInfo = in.readParcelable(FeaturePaintInfo.class.getClassLoader());

        map = new HashMap<>();

        // Parcel layout: the entry count, then the key class's simple name (only if count > 0),
        // then one key string and paint info per entry.
        int itemCount = in.readInt();

        if (itemCount > 0) {

            String className = in.readString();

            // Every key is parsed back from its string form as the single recorded type. Keys of
            // mixed types therefore cannot survive a round trip.
            if ("String".equals(className)) {

                for (int i = 0; i < itemCount; i++) {
                    String key = in.readString();
                    FeaturePaintInfo fpi = in.readParcelable(FeaturePaintInfo.class.getClassLoader());
                    map.put(key, fpi);
                }

            } else if ("Integer".equals(className)) {

                for (int i = 0; i < itemCount; i++) {
                    String key = in.readString();
                    FeaturePaintInfo fpi = in.readParcelable(FeaturePaintInfo.class.getClassLoader());
                    map.put(Integer.parseInt(key), fpi);
                }

            } else if ("Long".equals(className)) {

                for (int i = 0; i < itemCount; i++) {
                    String key = in.readString();
                    FeaturePaintInfo fpi = in.readParcelable(FeaturePaintInfo.class.getClassLoader());
                    map.put(Long.parseLong(key), fpi);
                }

            } else if ("Short".equals(className)) {

                for (int i = 0; i < itemCount; i++) {
                    String key = in.readString();
                    FeaturePaintInfo fpi = in.readParcelable(FeaturePaintInfo.class.getClassLoader());
                    map.put(Short.parseShort(key), fpi);
                }

            } else if ("Double".equals(className)) {

                for (int i = 0; i < itemCount; i++) {
                    String key = in.readString();
                    FeaturePaintInfo fpi = in.readParcelable(FeaturePaintInfo.class.getClassLoader());
                    map.put(Double.parseDouble(key), fpi);
                }

            } else if ("Float".equals(className)) {

                for (int i = 0; i < itemCount; i++) {
                    String key = in.readString();
                    FeaturePaintInfo fpi = in.readParcelable(FeaturePaintInfo.class.getClassLoader());
                    map.put(Float.parseFloat(key), fpi);
                }

            } else {
                // Key types outside String, Integer, Long, Short, Double and Float cannot be
                // restored.
                throw new UnsupportedOperationException();
            }

        }

    }

    @Override
    public FeaturePaintInfo getDrawInfo(DataRow feature) {
        // An index of -1 means no rendering field is set, so every feature gets the default.
        if (renderingFieldIndex != -1) {
            Object value = feature.getValue(renderingFieldIndex);
            // containsKey is checked before get, so a key mapped to null returns null rather than
            // the default.
            if (map.containsKey(value)) {
                return map.get(value);
            }
        }
        return defaultFeaturePaintInfo;
    }

    /**
     * Adds a new item to this renderer.
     * Each item relates a value, used to perform
     * a match against the rendering field value
     * of a given feature, with an associated
     * <code>FeaturePaintInfo</code> object
     * that defines how the feature is to be rendered
     * (e.g. color, label settings).
     *
     * @param value           The value: key.
     * @param featurePaintInfo The feature paint info object, i.e.
     *                        how features with rendering field values
     *                        matching the specified value
     *                        are to be rendered.
     */
    public void add(Object value, FeaturePaintInfo featurePaintInfo) {
        // A duplicate value is rejected with IllegalArgumentException. An existing entry cannot be
        // replaced through add.
        if (map.containsKey(value)) {
            throw new IllegalArgumentException();
        }
        map.put(value, featurePaintInfo);
    }

    /**
     * Returns the number of items in this renderer.
     *
     * @return The number of items in this renderer.
     */
    public int getItemCount() {
        return map.size();
    }

    /**
     * Returns all the values used as keys in this renderer.
     *
     * @return The keys of this renderer map.
     */
    public Set<Object> getValues() {
        // This is the map's live key view, so removing a key here removes its item from the
        // renderer.
        return map.keySet();
    }

    /**
     * Returns the feature paint info
     * object associated with a given value.
     *
     * @param value The key.
     * @return The feature paint info
     * object associated with the given key.
     */
    public FeaturePaintInfo get(Object value) {
        if (map.containsKey(value)) {
            return map.get(value);
        }
        return defaultFeaturePaintInfo;
    }

    /**
     * Return all the values associated with this
     * renderer.
     *
     * @return A collection containing all the feature paint info
     * values in this renderer.
     */
    public Collection<FeaturePaintInfo> getAll() {
        // This is the map's live value view, not a copy.
        return map.values();
    }

    /**
     * Returns the default feature paint info
     * object of this renderer.
     *
     * @return The default feature paint info.
     */
    public FeaturePaintInfo getDefault() {
        return defaultFeaturePaintInfo;
    }

    /**
     * Sets the default feature paint info
     * object of this renderer.
     *
     * @param featurePaintInfo The feature paint info of this renderer.
     */
    public void setDefault(FeaturePaintInfo featurePaintInfo) {
        this.defaultFeaturePaintInfo = featurePaintInfo;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public ValueFeatureRenderer createFromParcel(Parcel in) {
            return new ValueFeatureRenderer(in);
        }

        @Override
        public ValueFeatureRenderer[] newArray(int size) {
            return new ValueFeatureRenderer[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        // The write order must match the Parcel constructor's read order.
        super.writeToParcel(parcel, flags);

        parcel.writeParcelable(defaultFeaturePaintInfo, flags);

        parcel.writeInt(map.size());

        if (map.size() > 0) {

            // key type is taken from the first key
            Object firstValue = map.keySet().iterator().next();

            // The simple name, such as "Integer", must equal one of the names the Parcel
            // constructor accepts.
            parcel.writeString(firstValue.getClass().getSimpleName());

            for (Object key : map.keySet()) {

                // Keys are stored as strings. For example, Double 1.5 is written as "1.5" and read
                // back with Double.parseDouble.
                parcel.writeString(key.toString());

                FeaturePaintInfo fpi = map.get(key);

                parcel.writeParcelable(fpi, flags);

            }

        }

    }

}
