package com.ralladex.mvgis.sdk.geodata;

/**
 * Predicate over items of type T, with an optional sort preference.
 */
public abstract class Query<T> {
    public abstract boolean match(T item);

    /** Sort preference for the item; 0 by default. */
    public int compare(T item) {
        return 0;
    }
}
