// Stand-in for the game's system toast (not the real game): a type, a title and a description.
package net.minecraft;

public class class_370 {
	private final class_9037 type;
	private final class_2561 title;
	private final class_2561 description;

	public class_370(class_9037 type, class_2561 title, class_2561 description) {
		this.type = type;
		this.title = title;
		this.description = description;
	}

	public class_2561 getTitle() {
		return title;
	}

	public class_2561 getDescription() {
		return description;
	}

	/** A toast type: how long it stays, in milliseconds. */
	public static class class_9037 {
		public static final class_9037 field_47588 = new class_9037(5000L);

		final long displayDuration;

		public class_9037(long displayDuration) {
			this.displayDuration = displayDuration;
		}
	}
}
