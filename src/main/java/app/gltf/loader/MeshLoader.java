package app.gltf.loader;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Reads a model file, reporting progress as Double values through the callback; failures are
 * thrown as IOException.
 */
public interface MeshLoader {
    /**
     * Loads a 3D model from a file.
     *
     * @param file  The file to load the model from.
     * @param modelName The name to give the model.
     * @param progressCallback A callback to notify progress.
     */
    void load(File file, String modelName, Consumer<Double> progressCallback) throws IOException;
}
