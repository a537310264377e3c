// Stand-in for the game's simple option (not the real game): a value with a change callback; its widget is a button that toggles a boolean.
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;

public final class class_7172<T> {
	private final String key;
	private final class_7277<T> tooltipFactory;
	private final Consumer<T> changeCallback;
	private T value;

	private class_7172(String key, class_7277<T> tooltipFactory, T value, Consumer<T> changeCallback) {
		this.key = key;
		this.tooltipFactory = tooltipFactory;
		this.value = value;
		this.changeCallback = changeCallback;
	}

	public static class_7172<Boolean> method_41750(String key, class_7277<Boolean> tooltipFactory, boolean defaultValue, Consumer<Boolean> changeCallback) {
		return new class_7172<>(key, tooltipFactory, defaultValue, changeCallback);
	}

	public static <T> class_7277<T> method_42717(class_2561 text) {
		return value -> class_7919.method_47407(text);
	}

	public T method_41753() {
		return value;
	}

	public void method_41748(T value) {
		if (!Objects.equals(this.value, value)) {
			this.value = value;
			changeCallback.accept(value);
		}
	}

	private class_2561 label() {
		// The key's translation, or the key itself when no language file holds it, as the game does.
		String v = value instanceof Boolean b ? (b ? "ON" : "OFF") : String.valueOf(value);
		return class_2561.method_43471(key).method_27693(": " + v);
	}

	@SuppressWarnings("unchecked")
	public class_339 method_18520(class_315 options, int x, int y, int width) {
		// A plain button, unlike the game, which builds a cycling button for a boolean option.
		class_4185 button = class_4185.method_46430(label(), b -> {
			if (value instanceof Boolean bool) method_41748((T) (Boolean) !bool);
			b.method_25355(label());
			b.method_47400(tooltipFactory.apply(value));
		}).method_46434(x, y, width, 20).method_46436(tooltipFactory.apply(value)).method_46431();
		return button;
	}

	public class_339 method_57701(class_315 options) {
		return method_18520(options, 0, 0, 150);
	}

	public interface class_7277<T> {
		class_7919 apply(T value);
	}
}
