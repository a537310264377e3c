package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * Maps its 0..1 position linearly onto min..max and writes the result back into the screen's size.
 */
class SizeSlider extends class_357 {

    final int max;
    final int min;
    final PlacementSettingsScreen screen;

    SizeSlider(PlacementSettingsScreen screen, int x, int y, int width, int height, class_2561 message, double value, int max, int min) {
        // These are assigned before super because the base constructor may refresh the message,
        // and that reads min and max.
        this.max = max;
        this.min = min;
        this.screen = screen;
        super(x, y, width, height, message, value);
    }

    @Override
    @ClientOnly
    protected void method_25346() {
        // For example, position 0.5 with min 30 and max 1000 gives round(485 + 30) = 515.
        int val = (int) Math.round(this.field_22753 * (max - min) + min);
        this.method_25355(class_2561.method_30163("Size: " + val));
        // This only updates the message and warnings while dragging. The size itself is applied in
        // method_25344.
        screen.bigStructureWarning = val > 250;
        screen.hugeStructureWarning = val > 850;
    }

    @Override
    @ClientOnly
    protected void method_25344() {
        screen.size = (int) Math.round(this.field_22753 * (max - min) + min);
    }
}
