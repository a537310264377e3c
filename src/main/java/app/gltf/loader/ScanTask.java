/*
 * Holds the parameters and progress of one scan over the box bounded by minX..maxX, minY..maxY and
 * minZ..maxZ in a world, along with a shared map of positions to states, a shared counter and a
 * progress listener. step is the only field that can change, and the task counts as complete once
 * step reaches targetSteps.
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

public class ScanTask {
    public static final int MAX_ITERATIONS = 5000;
    public static final long DELAY_MS = 300L;

    public final class_3218 world;
    public final Map<class_2338, class_2680> blockStates;
    public final int minX, minY, minZ, maxX, maxY, maxZ;
    public final int maxSteps;
    public int step;
    public final int targetSteps;

    public final boolean includeAir;
    public final boolean skipWater;
    public final boolean checkLight;
    /**
     * The counter is held by reference, so other holders of the same AtomicInteger see its
     * updates.
     */
    public final AtomicInteger counter;
    public final int batchSize;
    public final List<ArtFlagSetting> flags;
    public final double startProgress;
    public final double endProgress;
    public final Consumer<class_3545<Double, String>> progressListener;

    public ScanTask(class_3218 world,
              Map<class_2338, class_2680> blockStates,
              int minX, int minY, int minZ,
              int maxX, int maxY, int maxZ,
              int startStep, int maxSteps,
              boolean includeAir,
              boolean skipWater,
              boolean checkLight,
              AtomicInteger counter,
              int batchSize,
              List<ArtFlagSetting> flags,
              double startProgress,
              double endProgress,
              Consumer<class_3545<Double, String>> progressListener) {
        this.world = world;
        this.blockStates = blockStates;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.maxSteps = maxSteps;
        // A task can start partway at startStep. targetSteps equals maxSteps, so a startStep at or
        // past maxSteps makes a task that is already complete.
        this.step = startStep;
        this.targetSteps = maxSteps;
        this.includeAir = includeAir;
        this.skipWater = skipWater;
        this.checkLight = checkLight;
        this.counter = counter;
        this.batchSize = batchSize;
        this.flags = flags;
        this.startProgress = startProgress;
        this.endProgress = endProgress;
        this.progressListener = progressListener;
    }

    /**
     * The >= test means a step that jumps past targetSteps still counts as complete.
     */
    public boolean isComplete() {
        return step >= targetSteps;
    }
}
