/*
 * Slider bound to a PlacementOptionsScreen. Its label shows the inherited field_22753 value to two
 * decimals, so 0.5 reads "Ambient: 0.50". The other override copies that value as a float into
 * screen.ambient.
 */
package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_357;

import shop.dream.blockprintr.screen.PlacementOptionsScreen;

public class AmbientSlider2 extends class_357 {
    final PlacementOptionsScreen screen;

    public AmbientSlider2(PlacementOptionsScreen screen, int x, int y, int width, int height, class_2561 text, double value) {
        super(x,y,width,height,text,value);
        this.screen = screen;
    }

    @ClientOnly
    @Override
    protected void method_25346() {
        float ambientValue = (float) this.field_22753;

        method_25355(class_2561.method_30163("Ambient: " + String.format("%.2f", ambientValue)));
    }

    @ClientOnly
    @Override
    protected void method_25344() {
        screen.ambient = (float) this.field_22753;
    }
}
