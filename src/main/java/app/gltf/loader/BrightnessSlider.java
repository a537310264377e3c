package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * Brightness slider (0-200%)
 * <p>
 * Maps its 0..1 position onto 0..200%, so brightness ranges from 0.0 to 2.0.
 */
class BrightnessSlider extends class_357 {
    final PlacementSettingsScreen screen;

    BrightnessSlider(PlacementSettingsScreen screen, int x, int y, int width, int height,
                       class_2561 message, double value) {
        super(x, y, width, height, message, value);
        this.screen = screen;
    }

    @Override
    @ClientOnly
    protected void method_25346() {
        // The fraction covers 0-200%: 0.5 gives 100.
        var percent = (int) Math.round(this.field_22753 * 200);
        this.method_25355(class_2561.method_30163("Brightness: " + percent + "%"));
    }

    @Override
    @ClientOnly
    protected void method_25344() {
        // Brightness is a multiplier from 0 to 2; the slider middle (0.5) is 1.0.
        // Position 0.5 gives 1.0, which leaves the colors unchanged, and position 1.0 doubles
        // them.
        screen.brightness = (float) (this.field_22753 * 2.0);
    }
}
