/*
 * Saves and loads a map's list of layer definitions as an XML file through XStream. save writes
 * this object to a path and then asks the Android media scanner to index the file. The two load
 * overloads read from a file or a stream, register the annotated classes and apply the type
 * whitelist in restrictTypes before parsing. Both directions alias XStream's class attribute to
 * type, so the attribute names save writes match what load expects.
 */
package com.ralladex.mvgis.sdk.mapDocument;

import android.media.MediaScannerConnection;

import com.ralladex.mvgis.sdk.MVApp;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.SimpleFeatureRenderer;
import com.ralladex.mvgis.sdk.layer.renderer.featureRenderer.ValueFeatureRenderer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@XStreamAlias("MapDocument")
public class MapDocument {
    @XStreamAlias("Layers")
    private List<LayerDef> layerDefs;

    public void save( String filePath) throws FileNotFoundException, IOException {
        File file = new File(filePath);

        XStream xStream = new XStream();
        xStream.autodetectAnnotations(true);
        // Renames the attribute XStream uses to record a field's runtime subclass, such as a
        // concrete Renderer, to type; load sets the same alias, and saved documents parse only
        // while the two stay equal.
        xStream.aliasSystemAttribute("type", "class");

        try (FileOutputStream out = new FileOutputStream(file)) {
            xStream.toXML(this, out);
        }
        // Runs after try-with-resources has closed the stream, so the scanner sees the complete
        // file; MVApp.getApp() supplies the Context and no completion callback is set.
        MediaScannerConnection.scanFile(MVApp.getApp(), new String[] {file.getAbsolutePath()}, null, null);
    }

    public static MapDocument load( String filePath) throws IOException {
        return load(new File(filePath));
    }

    public static MapDocument load(File mapDocFile) throws IOException {
        XStream xStream = new XStream(new DomDriver("UTF-8"));
        xStream.autodetectAnnotations(true);
        xStream.aliasSystemAttribute("type", "class");
        // Aliases must be registered before parsing, because autodetectAnnotations only learns an
        // alias when it meets the class while writing; without this the MapDocument and Layer
        // elements and the renderer type names would not resolve.
        xStream.processAnnotations(new Class[]{MapDocument.class,
                LayerDef.class,
                SimpleFeatureRenderer.class,
                ValueFeatureRenderer.class});
        restrictTypes(xStream);

        // The cast throws ClassCastException if the XML root maps to some other allowed type.
        return (MapDocument)xStream.fromXML(mapDocFile);
    }

    public static MapDocument load(InputStream mapDocStream) throws IOException {
        XStream xStream = new XStream(new DomDriver("UTF-8"));
        xStream.autodetectAnnotations(true);
        xStream.aliasSystemAttribute("type", "class");
        xStream.processAnnotations(new Class[]{MapDocument.class,
                LayerDef.class,
                SimpleFeatureRenderer.class,
                ValueFeatureRenderer.class});
        // Same configuration as the File overload, so any change to aliases or permissions has to
        // be made in both.
        restrictTypes(xStream);

        return (MapDocument)xStream.fromXML(mapDocStream);
    }

    /**
     * Denies every type, then allows null, primitives, arrays, String, any Collection or Map, and
     * any class under com.ralladex.mvgis.sdk. Any other type makes fromXML throw, so a new field
     * type from another package needs an allow rule here.
     */
    private static void restrictTypes(XStream xStream) {
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.addPermission(ArrayTypePermission.ARRAYS);
        xStream.allowTypes(new Class[]{String.class});
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypeHierarchy(Map.class);
        xStream.allowTypesByWildcard(new String[]{"com.ralladex.mvgis.sdk.**"});
    }

    /**
     * Returns the stored list itself, which is null until setLayerDefs is called or a loaded
     * document supplies Layers.
     */
    public List<LayerDef> getLayersDef() {
        return layerDefs;
    }

    public void setLayerDefs(List<LayerDef> layerDefs) {
        this.layerDefs = layerDefs;
    }
}
