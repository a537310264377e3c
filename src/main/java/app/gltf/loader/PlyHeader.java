package app.gltf.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of a header scan, with elements kept in file order so the body can be read sequentially.
 * Header state collected while parsing; format is null until a format line is seen.
 */
class PlyHeader {
    // e.g. "ascii", "binary_little_endian", "binary_big_endian"
    String format = null;

    // each element => e.g. "vertex", "face", etc. with property lines
    List<PlyElement> elements = new ArrayList<>();

    // the current element we are reading properties for
    /**
     * Holds the element that subsequent property lines attach to.
     */
    PlyElement currentElement = null;
}
