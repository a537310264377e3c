package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * Ambient factor slider (0.0-1.0)
 */
class AmbientSlider extends class_357 {
    final PlacementSettingsScreen screen;

    AmbientSlider(PlacementSettingsScreen screen, int x, int y, int width, int height,
                    class_2561 message, double value) {
        super(x, y, width, height, message, value);
        this.screen = screen;
    }

    @Override
    protected void method_25346() {
        // Shows the raw fraction with two decimals, since ambient equals the slider value.
        var percent = (float) field_22753;
        this.method_25355(class_2561.method_30163("Ambient: " + String.format("%.2f", percent)));
    }

    @Override
    protected void method_25344() {
        // Stored as is: ambient is the slider fraction in 0..1.
        screen.ambient = (float) field_22753;
    }
}
