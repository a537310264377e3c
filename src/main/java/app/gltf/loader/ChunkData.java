package app.gltf.loader;

import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * The blocks loaded from one converted 16-block cube, with the part of the print box that cube
 * covers.
 */
public class ChunkData {
    public final int chunkX, chunkZ, sectionY;
    /**
     * The map is stored as passed, not copied.
     */
    public final Map<class_2338, class_2680> blocks;
    /**
     * The min and size fields give this cube's share of the print box; volume is passed in, not
     * computed from the sizes, so callers keep them consistent.
     */
    public final int minX, minZ, minY;
    public final int sizeX, sizeZ, sizeY;
    public final int volume;

    public ChunkData(int chunkX, int chunkZ, int sectionY, Map<class_2338, class_2680> blocks,
                     int minX, int minZ, int minY, int sizeX, int sizeZ, int sizeY, int volume) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.sectionY = sectionY;
        this.blocks = blocks;
        this.minX = minX;
        this.minZ = minZ;
        this.minY = minY;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.sizeY = sizeY;
        this.volume = volume;
    }
}
