/*
 * Holds a process-wide switch that the tick mixins consult to cancel scheduled ticks. pauseTicks
 * stops ticks and starts a one-shot thread that turns them back on after 1560 ms. stopTicks, when
 * called during that wait, sets stopRequested so the delayed task exits without resuming.
 * scheduleResume resets that flag, so a second pause re-arms any earlier task as well. For
 * example, a pause at 0 ms resumes at about 1560 ms unless stopTicks runs first.
 */
package app.gltf.loader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Preloader {
    private static boolean allowTicks = true;
    private static boolean stopRequested = false;
    private static final long PAUSE_MS = 1560;

    public static boolean allowsTicks() {
        return allowTicks;
    }

    public static boolean blocksTicks() {
        return !allowTicks;
    }

    public static void setAllowTicks(boolean allow) {
        allowTicks = allow;
    }

    public static void stopTicks() {
        allowTicks = false;
        stopRequested = true;
    }

    /**
     * resumeTicks sets allowTicks back to true, so ticks run again after pauseTicks.
     */
    public static void resumeTicks() {
        allowTicks = true;
    }

    /**
     * stopTicks must come first: scheduleResume then clears the stop flag it set, so only a later
     * stop cancels this resume.
     */
    public static void pauseTicks() {
        stopTicks();
        scheduleResume(PAUSE_MS);
    }

    public static void scheduleResume(long delayMs) {
        stopRequested = false;
        ScheduledExecutorService executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        executor.schedule(() -> {
            // Each call makes its own single-thread executor and shuts it down once the task has
            // run, on either branch.
            if (stopRequested) {
                executor.shutdown();
                return;
            }
            resumeTicks();
            executor.shutdown();
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
