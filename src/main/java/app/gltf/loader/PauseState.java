/*
 * Keeps a process-wide enabled flag in static fields; pause turns it off and schedules it back on
 * after RESUME_DELAY_MS (1560 ms). disable also sets cancelled, so a pending task that wakes after
 * it leaves the flag off, while scheduleEnable clears cancelled before queuing its task.
 */
package app.gltf.loader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class PauseState {
    private static boolean enabled = true;
    
    private static boolean cancelled = false;
    
    private static final long RESUME_DELAY_MS = 1560;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() { return !enabled; }

    public static void setEnabled(boolean enabled) {
        PauseState.enabled = enabled;
    }

    public static void disable() {
        enabled = false;
        cancelled = true;
    }

    /**
     * Turns the flag back on; the task scheduled by pause calls it once, so no run starts
     * another one.
     */
    public static void enable() { enabled = true; }

    public static void pause() {
        disable();
        scheduleEnable(RESUME_DELAY_MS);
    }

    public static void scheduleEnable(long delayMs) {
        cancelled = false;
        // Each call makes its own scheduler, and the task shuts it down in both branches so its
        // thread ends.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {
            if (cancelled) {
                scheduler.shutdown();
            } else {
                enable();
                scheduler.shutdown();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
