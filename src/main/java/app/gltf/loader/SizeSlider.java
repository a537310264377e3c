package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * Slider that maps its value onto the structure size range.
 * <p>
 * Maps its 0..1 position linearly onto min..max and writes the result back into the screen's size.
 */
class SizeSlider extends class_357 {
    final int maxSize, minSize;
    final PlacementSettingsScreen screen;

    SizeSlider(PlacementSettingsScreen screen, int x, int y, int width, int height,
               class_2561 message, double value, int maxSize, int minSize) {
        super(x, y, width, height, message, value);
        this.screen = screen;
        this.maxSize = maxSize;
        this.minSize = minSize;
    }

    @Override
    @ClientOnly
    protected void method_25346() {
        // Maps the 0..1 fraction back to a size; 0.5 across 30..1030 gives 530.
        // For example, position 0.5 with min 30 and max 1000 gives round(485 + 30) = 515.
        var size = (int) Math.round(this.field_22753 * (maxSize - minSize) + minSize);
        this.method_25355(class_2561.method_30163("Size: " + size));

        // Updates the warning flags live while dragging; the size itself is written only on apply.
        // This only updates the message and warnings while dragging. The size itself is applied in
        // method_25344.
        screen.largeStructure = size > 250;
        screen.veryLarge = size > 750;
    }

    @Override
    @ClientOnly
    protected void method_25344() {
        screen.size = (int) Math.round(this.field_22753 * (maxSize - minSize) + minSize);
    }
}
