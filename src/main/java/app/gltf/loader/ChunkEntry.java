package app.gltf.loader;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * One block of a snapshot: its world position and the state that stood there.
 */
public class ChunkEntry {
    public final class_2338 pos;
    public final class_2680 state;

    /**
     * Holds the pair as given; neither value is checked for null.
     */
    public ChunkEntry(class_2338 pos, class_2680 state) {
        this.pos = pos;
        this.state = state;
    }
}
