/*
 * Converts an input file into output at a path, reporting progress through a Double callback.
 */
package app.gltf.loader;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

public interface ProgressConverter {
    void convert(
            File inputFile,
            String outputPath,
            Consumer<Double> progress
    ) throws IOException;
}
