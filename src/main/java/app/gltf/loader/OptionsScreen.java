/*
 * Shows the option handler's options in a scrolling list above a centered done button, with sizes
 * scaled by GuiScale and the title drawn on top.
 */
package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5244;
import net.minecraft.class_7172;
import net.minecraft.class_8132;
import shop.dream.blockprintr.PrintrMod;

@ClientOnly
public class OptionsScreen extends BaseScreen {
    protected OptionList list;

    protected final class_7172<?>[] options;

    public final class_8132 tooltips;


    public OptionsScreen() {
        super(class_2561.method_43470(PrintrMod.getModName()).method_27693(" Options"));
        tooltips = new class_8132(this);

        // Fetched once here; each method_25426 run rebuilds the list from this same array.
        options = PrintrMod.getOptionsHandler().getOptions();
    }

    @ClientOnly
    protected void method_25426() {
        double scale = GuiScale.scale(field_22789, field_22790);
        // Leaves room for the button, e.g. height 240 ends the list at 176, while the button
        // starts at 240 - 27 = 213 at scale 1.0.
        int bottomBarOffset = 64;

        int loaderBottom = field_22790 - bottomBarOffset;

        this.list = new OptionList(field_22787, field_22789, loaderBottom, this);
        this.list.addOptions(options);
        addDoneButton(scale);

        method_25429(list);
    }


    protected void addDoneButton(double scale) {
        // Centered by taking half the 200*scale width off the middle, so width 320 at scale 1.0
        // spans x 60 to 260.
        method_37063(class_4185.method_46430(class_5244.field_24334, (buttonWidget) -> {
            field_22787.method_1507(null);
        }).method_46434(field_22789 / 2 - (int) (100.0 * scale), field_22790 - (int) (27.0 * scale), (int) (200.0 * scale), (int) (20.0 * scale)).method_46431());
    }

    @ClientOnly
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Super draws first, so the list and the title are painted over it.
        super.method_25394(graphics, mouseX, mouseY, delta);
        list.method_25394(graphics, mouseX, mouseY, delta);

        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 20, 16777215);
    }
}
