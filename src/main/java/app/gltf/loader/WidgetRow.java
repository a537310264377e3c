/*
 * Builds list rows from option objects by creating a widget for each option and keeping a map from
 * option to widget next to the inherited widget list. A single option gets its widget from a call
 * with 0, 0 and 310, while pairs use a one-argument factory call.
 */
package app.gltf.loader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minecraft.class_315;
import net.minecraft.class_339;
import net.minecraft.class_7172;

import org.jetbrains.annotations.Nullable;

public class WidgetRow extends WidgetEntry {
    final Map<class_7172<?>, class_339> widgets;

    private WidgetRow(Map<class_7172<?>, class_339> map, BaseScreen screen) {
        // ImmutableMap keeps insertion order, so option1's widget is laid out left of option2's.
        super(ImmutableList.copyOf(map.values()), screen);
        this.widgets = map;
    }

    public static WidgetRow create(class_315 options, class_7172<?> option, BaseScreen screen) {
        return new WidgetRow(ImmutableMap.of(option, option.method_18520(options, 0, 0, 310)), screen);
    }

    public static WidgetRow create(class_315 options, class_7172<?> option1, @Nullable class_7172<?> option2,
            BaseScreen screen) {
        class_339 firstWidget = option1.method_57701(options);
        // A null second option yields a row holding only the first widget.
        if (option2 == null) {
            return new WidgetRow(ImmutableMap.of(option1, firstWidget), screen);
        }
        class_339 secondWidget = option2.method_57701(options);
        return new WidgetRow(ImmutableMap.of(option1, firstWidget, option2, secondWidget), screen);
    }
}
