package app.gltf.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * One header element: lowercased name, declared item count and raw property lines.
 */
class PlyElement {
    /**
     * Lowercased in readHeader; the converter compares it against "vertex" and "face".
     */
    final String name;       // "vertex" or "face" or "edge" etc.
    final int    count;
    /**
     * Holds whole trimmed header lines, for example "property float x", in header order.
     * Property lines are stored trimmed, in header order, which defines binary layout.
     */
    final List<String> properties = new ArrayList<>();

    PlyElement(String name, int count) {
        this.name  = name;
        this.count = count;
    }
}
