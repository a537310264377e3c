/*
 * Builds a settings screen with a Back button that returns to the parent screen and one checkbox
 * per ToggleOption, stacked in a centred column. Each checkbox starts at the option's current
 * value, writes changes back through ToggleOption.set and shows the option's description as a
 * tooltip. Pixel sizes and offsets are multiplied by GuiScale's factor for the window size.
 */
package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public class AdvancedOptionsScreen extends class_437 {

    private final class_437 parent;

    public AdvancedOptionsScreen(class_437 parent) {
        super(class_2561.method_30163("Advanced Options"));
        this.parent = parent;
    }

    @ClientOnly
    protected void method_25426() {
        double modifier = GuiScale.scale(field_22789, field_22790);

        class_4185 back = class_4185.method_46430(class_2561.method_30163("Back"), button -> {
            field_22787.method_1507(parent);
        }).method_46434((int) (10 * modifier), (int) (10 * modifier), (int) (60 * modifier), (int) (20 * modifier)).method_46431();


        method_37063(back);

        int toggleWidth = (int) (220 * modifier);
        int toggleHeight = (int) (20 * modifier);
        // Left edge that centres a toggleWidth-wide column.
        int centerX = field_22789 / 2 - toggleWidth / 2;
        int startY = (int) (60 * modifier);
        int index = 0;

        for (ToggleOption toggle : ToggleOption.copyValues()) {
            // Because index is pre-incremented, the first checkbox sits one step below startY;
            // with modifier 1 the rows land at 85, 110, 135.
            class_4286 button = class_4286.method_54787(class_2561.method_30163(toggle.getDisplayName()), field_22793)
                    .method_54789(centerX, startY + (int) (25 * modifier * ++index))
                    .method_54794(ToggleOption.get(toggle))
                    .method_54791((btn, newValue) -> ToggleOption.set(toggle, newValue))
                    .method_54793(class_7919.method_47407(class_2561.method_30163(toggle.getDescription())))
                    .method_54788();

            method_37063(button);
        }
    }



    @ClientOnly
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The background is drawn first so the title and widgets painted after it stay on top.
        method_25420(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 20, 16777215);

        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Both edges count as inside.
     */
    private boolean isInside(class_4286 widget, int mouseX, int mouseY) {
        return mouseX >= widget.method_46426() && mouseX <= widget.method_46426() + widget.method_25368() &&
                mouseY >= widget.method_46427() && mouseY <= widget.method_46427() + widget.method_25364();
    }
}
