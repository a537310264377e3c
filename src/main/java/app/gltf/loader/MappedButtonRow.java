/*
 * A row entry whose widgets are built from option objects. The option-to-widget map is kept, and
 * its values in insertion order go to WidgetEntry.
 */
package app.gltf.loader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minecraft.class_315;
import net.minecraft.class_339;
import net.minecraft.class_7172;

import org.jetbrains.annotations.Nullable;

public class MappedButtonRow extends WidgetEntry {
   final Map<class_7172<?>, class_339> widgetsByOption;

   private MappedButtonRow(Map<class_7172<?>, class_339> widgetMap, BaseScreen layout) {
      super(ImmutableList.copyOf(widgetMap.values()), layout);
      this.widgetsByOption = widgetMap;
   }

   public static MappedButtonRow create(class_315 options, class_7172<?> option, BaseScreen layout) {
      // A single option gets a widget built with offsets 0, 0 and width 310.
      return new MappedButtonRow(ImmutableMap.of(option, option.method_18520(options, 0, 0, 310)), layout);
   }

   public static MappedButtonRow create(class_315 options, class_7172<?> first, @Nullable class_7172<?> second, BaseScreen layout) {
      class_339 info = first.method_57701(options);
      // Guava's ImmutableMap.of throws on duplicate keys, so passing the same option as first and
      // second fails.
      return second == null
         ? new MappedButtonRow(ImmutableMap.of(first, info), layout)
         : new MappedButtonRow(ImmutableMap.of(first, info, second, second.method_57701(options)), layout);
   }
}
