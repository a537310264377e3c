/*
 * Holds one saved print's lookup key, display name and block extents, all fixed in the constructor
 * from a filename and a size object, and hands them out as getters, a dimension string or JSON.
 */
package shop.dream.blockprintr.convert;

import app.gltf.loader.ClientOnly;
import app.gltf.loader.PathResolver;

import com.google.gson.Gson;

import net.minecraft.class_3341;

@ClientOnly
public class ConvertedPrint {
    private static final Gson GSON = new Gson();

    private final String key;
    private final String prettyName;
    public final int width;
    public final int height;
    public final int length;

    /**
     * The filename is kept unchanged as the key, and the display name is that filename passed
     * through PathResolver.removePrintrExtension.
     */
    public ConvertedPrint(String filename, class_3341 structureSize) {
        this.key = filename;
        this.prettyName = PathResolver.removePrintrExtension(filename);

        // Each extent is one accessor on the size object minus another. The depth difference is
        // stored as length, giving the width x height x length order used by getDimensions.
        int width = structureSize.method_35418() - structureSize.method_35415();
        int depth = structureSize.method_35420() - structureSize.method_35417();
        int height = structureSize.method_35419() - structureSize.method_35416();

        this.width = width;
        this.height = height;
        this.length = depth;
        System.out.println("SavedPrint: " + this);
    }

    public String getPrettyName() {
        return prettyName;
    }

    public String getDimensions() {
        return width + "x" + height + "x" + length;
    }

    public String getKey() {
        return key;
    }

    /**
     * Gson skips static fields by default, so the JSON holds key, prettyName, width, height and
     * length.
     */
    public String toJson() {
        return GSON.toJson(this);
    }

    @Override
    public String toString() {
        return "SavedPrint{" +
                "key='" + key + '\'' +
                ", prettyName='" + prettyName + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", length=" + length +
                '}';
    }
}
