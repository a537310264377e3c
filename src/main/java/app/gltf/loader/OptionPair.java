/*
 * Row of one or two option widgets. Each widget is built from its option and the options object
 * and keyed by that option in an ImmutableMap, whose insertion order fixes the child order.
 */
package app.gltf.loader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minecraft.class_315;
import net.minecraft.class_339;
import net.minecraft.class_7172;

import org.jetbrains.annotations.Nullable;

public class OptionPair extends WidgetEntry {
	final Map<class_7172<?>, class_339> widgetsByOption;

	private OptionPair(Map<class_7172<?>, class_339> map, BaseScreen screen) {
		super(ImmutableList.copyOf(map.values()), screen);
		this.widgetsByOption = map;
	}

	public static OptionPair create(class_315 options, class_7172<?> first, BaseScreen screen) {
		// The single-option form builds its widget with method_18520 and the arguments 0, 0 and
		// 310 rather than method_57701.
		return new OptionPair(ImmutableMap.of(first, first.method_18520(options, 0, 0, 310)), screen);
	}

	public static OptionPair create(class_315 options, class_7172<?> first, @Nullable class_7172<?> second, BaseScreen screen) {
		class_339 widget = first.method_57701(options);
		// ImmutableMap.of throws on duplicate keys, so the same option given twice fails.
		return second == null ? new OptionPair(ImmutableMap.of(first, widget), screen) : new OptionPair(ImmutableMap.of(first, widget, second, second.method_57701(options)), screen);
	}
}
