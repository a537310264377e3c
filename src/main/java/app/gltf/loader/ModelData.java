package app.gltf.loader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates numerical data extracted from a 3D model file for conversion purposes.
 * <p>
 * This acts as an intermediary container, holding vertex data and related properties
 * read from a source model before it is written out by a {@link ModelConverter}.
 * </p>
 */
public class ModelData {
    /**
     * List of vertex positions. Each entry is a {@code float[3]} representing [x, y, z].
     */
    public List<float[]> positions = new ArrayList<>();
    /**
     * List of UV coordinates (texture coordinates).
     * Each entry is a {@code float[2]} representing [u, v].
     */
    public List<float[]> uvs = new ArrayList<>();
    /**
     * List of normals. Each entry is a {@code float[3]} representing the normal vector [x, y, z].
     */
    public List<float[]> normals = new ArrayList<>();
    /**
     * List of vertex indices forming faces. Each entry is an {@code Integer} index into
     * the {@code positions} list.
     */
    public List<Integer> vertexIndices = new ArrayList<>();
    /**
     * List of UV indices forming faces. Each entry is an {@code Integer} index into
     * the {@code uvs} list.
     */
    public List<Integer> uvIndices = new ArrayList<>();
    /**
     * List of normal indices forming faces. Each entry is an {@code Integer} index into
     * the {@code normals} list.
     */
    public List<Integer> normalIndices = new ArrayList<>();
    /**
     * List of material indices.
     */
    public List<Integer> materialIndices = new ArrayList<>();
    /**
     * List of per-vertex colors. Each entry is a {@code float[]} representing the color,
     * in RGB format ([r, g, b]) or RGBA format ([r, g, b, a]) with 0.0-1.0 components.
     */
    public List<float[]> colors = new ArrayList<>();
    /**
     * List of material names, one per face, used as texture map keys.
     */
    public List<String> materialNames = new ArrayList<>();
    /**
     * List of textures, one per face. A missing or null entry falls back to the material name lookup.
     */
    public List<BufferedImage> textures = new ArrayList<>();
    /**
     * The associated source file.
     */
    public File file;
}
