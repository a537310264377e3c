package app.gltf.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * One header element: lowercased name, declared item count and raw property lines.
 */
class PlyElement {
    final String name;
    final int count;
    /**
     * Property lines are stored trimmed, in header order, which defines binary layout.
     */
    final List<String> properties = new ArrayList<>();

    PlyElement(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
