/*
 * A list row that places its widgets left to right, scaled to the screen against an 854 by 480
 * reference. The smaller of the two axis ratios drives both the start position and the spacing, so
 * the row keeps its proportions on wide or tall screens.
 */
package app.gltf.loader;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.jetbrains.annotations.Nullable;

public class CenteredButtonRow extends class_4265.class_4266<CenteredButtonRow> {
   private final List<class_339> widgets;
   private final class_437 screen;

   private static int scaledSpacing(class_437 screen) {
      // On a 1708 by 480 screen the ratios are 2 and 1, so the scale is 1 and the spacing is 160.
      double scaleX = screen.field_22789 / 854.0;
      double scaleY = screen.field_22790 / 480.0;
      double scale = Math.min(scaleX, scaleY);
      return (int)(160.0 * scale);
   }

   CenteredButtonRow(List<class_339> widgets, class_437 screen) {
      // The list is copied into an immutable one, so later changes to the caller's list don't
      // reach this row.
      this.widgets = ImmutableList.copyOf(widgets);
      this.screen = screen;
   }

   public static CenteredButtonRow create(List<class_339> buttons, class_437 screen) {
      return new CenteredButtonRow(buttons, screen);
   }

   public static CenteredButtonRow create(class_339 first, @Nullable class_339 second, class_437 screen) {
      // A null second widget yields a one-widget row.
      return second == null
         ? new CenteredButtonRow(ImmutableList.of(first), screen)
         : new CenteredButtonRow(ImmutableList.of(first, second), screen);
   }

   @ClientOnly
   public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
      int offset = 0;
      double scaleX = screen.field_22789 / 854.0;
      double scaleY = screen.field_22790 / 480.0;
      double scale = Math.min(scaleX, scaleY);
      int spacing = scaledSpacing(screen);

      // The x and entryWidth arguments are ignored, and the row starts 155 scaled units left of
      // the screen's centre. At 854 by 480 the first widget sits at 272 and the second at 432.
      int baseX = screen.field_22789 / 2 - (int)(155.0 * scale);

      for (class_339 widget : this.widgets) {
         widget.method_48229(baseX + offset, y);
         widget.method_25394(context, mouseX, mouseY, tickDelta);
         offset += spacing;
      }
   }

   @ClientOnly
   public List<? extends class_364> method_25396() {
      // Both child lists return the same widgets.
      return this.widgets;
   }

   @ClientOnly
   public List<? extends class_6379> method_37025() {
      return this.widgets;
   }
}
