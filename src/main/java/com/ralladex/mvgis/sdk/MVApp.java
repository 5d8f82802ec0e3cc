/*
 * Keeps the running Application in a static field once Android calls onCreate, so SDK code without
 * a Context can reach it through getApp, and looks up resource ids by field name through
 * reflection.
 */
package com.ralladex.mvgis.sdk;

import android.app.Application;

/**
 * The SDK's Application. The host creates it from the manifest; the SDK takes its Context and
 * resources from here.
 */
public class MVApp extends Application {
    private static MVApp app;

    @Override
    public void onCreate() {
        super.onCreate();
        // getApp returns null until this line has run.
        app = this;
    }

    public static MVApp getApp() {
        return app;
    }

    /**
     * The value of the static int field named name in the given R class, or null when it has none.
     */
    public static Integer getId(String name, Class<?> rClass) {
        try {
            return rClass.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
