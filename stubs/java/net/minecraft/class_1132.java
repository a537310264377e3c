// Stand-in for the game's integrated server (not the real game): one flat overworld, its players,
// a queue of tasks run on the server's tick, and the save folder under the run folder.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_1132 {
	private final Path saveDir;
	private final class_3218 overworld;
	private final class_3324 playerManager = new class_3324();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	/** A server whose world "levelName" is saved in runDir/saves/levelName. */
	public class_1132(Path runDir, String levelName) {
		this.saveDir = runDir.resolve("saves").resolve(levelName);
		this.overworld = new class_3218(class_2960.method_60655("minecraft", "overworld"), -64, 384);
	}

	public class_3218 getOverworld() {
		return overworld;
	}

	/** Its worlds (only the overworld). */
	public Iterable<class_3218> method_3738() {
		return List.of(overworld);
	}

	/** The world with that key, or null. */
	public class_3218 method_3847(class_5321 key) {
		return overworld.method_27983().equals(key) ? overworld : null;
	}

	public class_3324 method_3760() {
		return playerManager;
	}

	/** A path inside the world's save folder. */
	public Path method_27050(class_5218 savePath) {
		return saveDir.resolve(savePath.getRelativePath());
	}

	/** Queues a task for the server's next tick. */
	public void execute(Runnable task) {
		// Always queued here; the game runs it at once on the server thread outside a task.
		tasks.add(task);
	}

	/** One server tick: runs the queued tasks, including ones queued while running. */
	public void tick() {
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
	}

	/** Adds a player to the overworld at its flat surface. */
	public class_3222 addPlayer(String name, double x, double z) {
		class_3222 player = new class_3222(overworld, name);
		player.setPos(x, overworld.surfaceY(), z);
		overworld.addPlayer(player);
		playerManager.add(player);
		return player;
	}
}
