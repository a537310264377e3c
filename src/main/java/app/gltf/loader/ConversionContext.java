/*
 * Holds the fixed inputs of one conversion run: world, block map, box size and offsets, flags,
 * palettes, scale and a progress callback. It also holds a mutable completedSteps counter, which
 * isComplete checks. Every field except completedSteps is final. The map, list, AtomicInteger and
 * listener are stored by reference, so callers that share them see each other's changes.
 */
package app.gltf.loader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3545;

public class ConversionContext {
    public static final int LIMIT = 5000;
    public static final long TIMEOUT_MS = 300;

    public final class_3218 world;
    public final Map<class_2338, class_2680> blocks;
    public final int width, height, depth;
    public final int offsetX, offsetY, offsetZ;
    public final int totalSteps;
    /**
     * The only non-final field and a plain int, so updates from several threads are not atomic,
     * unlike counter.
     */
    public int completedSteps;
    public final int stepLimit;
    public final boolean strict;
    public final boolean verbose;
    public final boolean dryRun;
    public final AtomicInteger counter;
    public final int batchSize;
    public final List<ArtFlagSetting> palettes;
    public final double scale;
    public final double offset;
    public final Consumer<class_3545<Double, String>> progressListener;

    public ConversionContext(
            class_3218 world,
            Map<class_2338, class_2680> blocks,
            int width, int height, int depth,
            int offsetX, int offsetY, int offsetZ,
            int completedSteps, int totalSteps,
            boolean strict, boolean verbose, boolean dryRun,
            AtomicInteger counter, int batchSize,
            List<ArtFlagSetting> palettes,
            double scale, double offset,
            Consumer<class_3545<Double, String>> progressListener) {
        this.world = world;
        this.blocks = blocks;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.totalSteps = totalSteps;
        this.completedSteps = completedSteps;
        // stepLimit is always set equal to totalSteps.
        this.stepLimit = totalSteps;
        this.strict = strict;
        this.verbose = verbose;
        this.dryRun = dryRun;
        this.counter = counter;
        this.batchSize = batchSize;
        this.palettes = palettes;
        this.scale = scale;
        this.offset = offset;
        this.progressListener = progressListener;
    }

    /**
     * True once completedSteps reaches totalSteps; with totalSteps 0 it is true at once, and
     * overshooting still counts as complete.
     */
    public boolean isComplete() {
        return completedSteps >= stepLimit;
    }
}
