// Stand-in for the game's text click event (not the real game): an action and its value.
package net.minecraft;

public class class_2558 {
	private final class_2559 action;
	private final String value;

	public class_2558(class_2559 action, String value) {
		this.action = action;
		this.value = value;
	}

	public class_2559 getAction() {
		return action;
	}

	public String getValue() {
		return value;
	}

	public enum class_2559 {
		field_11749("open_url"),
		field_11750("run_command");

		public final String name;

		class_2559(String name) {
			this.name = name;
		}
	}
}
