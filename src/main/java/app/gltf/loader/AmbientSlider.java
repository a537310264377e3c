package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * Ambient factor slider (0.0-1.0)
 * <p>
 * Slider widget for adjusting the ambient light level of a {@link PlacementSettingsScreen}.
 */
class AmbientSlider extends class_357 {
    /**
     * Constructs a new ambient light slider.
     *
     * @param screen the screen whose ambient light value is updated
     * @param x the X position of the slider on the screen
     * @param y the Y position of the slider on the screen
     * @param width the width of the slider in pixels
     * @param height the height of the slider in pixels
     * @param message the slider label text to display
     * @param value the initial value of the slider (typically between 0 and 1)
     */
    AmbientSlider(PlacementSettingsScreen screen, int x, int y, int width, int height, class_2561 message, double value) {
        // The base class keeps the value in field_22753; the screen is assigned after super, so no
        // callback here may rely on it.
        super(x, y, width, height, message, value);
        this.screen = screen;
    }
    final PlacementSettingsScreen screen;
    @Override
    @ClientOnly
    protected void method_25346() {
        // Label formatting
        // Shows the raw fraction with two decimals, since ambient equals the slider value.
        float v = (float) this.field_22753;
        // Two decimals, so an initial value of 0.5 shows "Ambient: 0.50".
        this.method_25355(class_2561.method_30163("Ambient: " + String.format("%.2f", v)));
    }

    /**
     * Called when the value changes; writes the raw value without rescaling.
     */
    @Override
    @ClientOnly
    protected void method_25344() {
        // Store the slider value on the screen
        // Stored as is: ambient is the slider fraction in 0..1.
        this.screen.ambient = (float) this.field_22753;
    }
}
