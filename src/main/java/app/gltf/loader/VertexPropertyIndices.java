package app.gltf.loader;

import java.util.List;
import java.util.Locale;

/**
 * Column of each known vertex property in a PLY vertex row, taken from the order of the
 * "property" lines of the vertex element; -1 when the property is absent.
 */
class VertexPropertyIndices {
    int x = -1, y = -1, z = -1;
    int red = -1, green = -1, blue = -1;
    int nx = -1, ny = -1, nz = -1;

    /**
     * Must be given only the vertex element's property lines, in file order. Every line counts,
     * known or not, so an unknown name still shifts the columns after it.
     */
    VertexPropertyIndices(List<String> properties) {
        for (int i = 0; i < properties.size(); i++) {
            // e.g. "property float x" => the name is the last token
            String[] toks = properties.get(i).trim().split("\\s+");
            // Names match in any case, and a repeated name keeps its later column. For example, x
            // y z intensity red gives red = 4.
            String name = toks[toks.length - 1].toLowerCase(Locale.ROOT);
            switch (name) {
                case "x" -> x = i;
                case "y" -> y = i;
                case "z" -> z = i;
                case "red" -> red = i;
                case "green" -> green = i;
                case "blue" -> blue = i;
                case "nx" -> nx = i;
                case "ny" -> ny = i;
                case "nz" -> nz = i;
                default -> { }
            }
        }
    }
}
