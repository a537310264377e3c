package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_357;

import shop.dream.blockprintr.screen.PlacementOptionsScreen;

/**
 * Slider whose value runs from min up to max and which writes the chosen size to the
 * screen.
 */
public class SizeSlider2 extends class_357 {
    final int min;
    final int max;
    final PlacementOptionsScreen screen;

    public SizeSlider2(PlacementOptionsScreen screen, int x, int y, int width, int height, class_2561 text, double value, int max, int min) {
        super(x,y,width,height,text,value);
        this.min = min;
        this.max = max;
        this.screen = screen;
    }

    @ClientOnly
    @Override
    protected void method_25346() {
        // Slider position 0 maps to min, position 1 maps to max
        int size = (int) Math.round(this.field_22753 *(max - min) + min);

        method_25355(class_2561.method_30163("Size: " + size));

        // Warn about sizes over 250
        screen.showWarning = size > 250;

        // Warn about saving at sizes over 850
        screen.showSaveWarning = size > 850;

    }

    @ClientOnly
    @Override
    protected void method_25344() {
        // Uses the same mapping as the label so the stored size always matches the displayed size.
        screen.size = (int) Math.round(this.field_22753 *(max - min) + min);
    }
}
