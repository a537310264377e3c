package app.gltf.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Header state collected while parsing; format is null until a format line is seen.
 */
class PlyHeader {
    String format = null; // e.g. "ascii", "binary_little_endian"
    List<PlyElement> elements = new ArrayList<>();
    /**
     * Holds the element that subsequent property lines attach to.
     */
    PlyElement currentElement = null;
}
