/*
 * Slider bound to a PlacementOptionsScreen that doubles its inherited field_22753 value. The label
 * rounds it to a percentage, so 0.5 reads "Brightness: 100%", and screen.brightness receives the
 * float 1.0.
 */
package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_357;

import shop.dream.blockprintr.screen.PlacementOptionsScreen;

public class BrightnessSlider2 extends class_357 {
    final PlacementOptionsScreen screen;

    public BrightnessSlider2(PlacementOptionsScreen screen, int x, int y, int width, int height, class_2561 text, double value) {
        super(x,y,width,height,text,value);
        this.screen = screen;
    }

    @ClientOnly
    @Override
    protected void method_25346() {
        method_25355(class_2561.method_30163("Brightness: " + (int) Math.round(this.field_22753 * 200) + "%"));
    }

    @ClientOnly
    @Override
    protected void method_25344() {
        screen.brightness = (float)(this.field_22753 * 2);
    }
}
