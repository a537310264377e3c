/*
 * A scrolling list of rows, 25 high, that reports a row width of 310. Options are turned into
 * MappedButtonRow entries, and raw widgets into WidgetEntry rows, with both kinds passed to
 * method_25321.
 */
package app.gltf.loader;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_7172;

import org.jetbrains.annotations.Nullable;

public class ButtonList extends class_4265<WidgetEntry> {
   private static final int ROW_WIDTH = 310;
   private static final int ROW_HEIGHT = 25;
   private final BaseScreen layout;

   public ButtonList(class_310 client, int width, int height, BaseScreen layout) {
      super(client, width, layout.layout.method_57727(), layout.layout.method_48998(), ROW_HEIGHT);
      this.field_22744 = false;
      this.layout = layout;
   }

   public void addOption(class_7172<?> option) {
      this.method_25321(MappedButtonRow.create(this.field_22740.field_1690, option, this.layout));
   }

   public void addOptions(class_7172<?>... options) {
      // Options are consumed two per row, and an odd one out gets a null partner: three options
      // make rows (0,1) and (2,null).
      for(int i = 0; i < options.length; i += 2) {
         class_7172<?> option = i < options.length - 1 ? options[i + 1] : null;
         this.method_25321(MappedButtonRow.create(this.field_22740.field_1690, options[i], option, this.layout));
      }
   }

   public void addWidgets(List<class_339> widgets) {
      // Widgets pair up the same way as options, with the last one alone when the count is odd.
      for(int i = 0; i < widgets.size(); i += 2) {
         class_339 second = i < widgets.size() - 1 ? widgets.get(i + 1) : null;
         this.addPair(widgets.get(i), second);
      }
   }

   public void addPair(class_339 first, @Nullable class_339 second) {
      this.method_25321(WidgetEntry.of(first, second, this.layout));
   }

   @ClientOnly
   public int method_25322() {
      return ROW_WIDTH;
   }

   /**
    * Exposes super.method_25336 under a readable name, and may return null.
    */
   @Nullable
   public class_364 getFocusedElement() {
      return super.method_25336();
   }
}
