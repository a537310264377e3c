/*
 * Shows the options array from the options handler in an OptionList that fills the screen above a
 * footer, with one button at the bottom that passes null to method_1507. Each run of method_25426
 * builds the list anew. Rendering draws the base screen, then the list, then the title.
 */
package shop.dream.blockprintr.screen;

import app.gltf.loader.BaseScreen;
import app.gltf.loader.ClientOnly;
import app.gltf.loader.OptionList;
import app.gltf.loader.GuiScale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5244;
import net.minecraft.class_7172;
import net.minecraft.class_8132;

import shop.dream.blockprintr.PrintrMod;

@ClientOnly
public class OptionsScreen extends BaseScreen {

    protected OptionList buttonList;
    protected final class_7172<?>[] options;

    public final class_8132 layout = new class_8132(this);

    public OptionsScreen() {
        super(class_2561.method_43470(PrintrMod.getModName()).method_27693(" Options"));
        // Options are fetched once here, and every rebuild in method_25426 reuses this same array.
        this.options = PrintrMod.getOptionsHandler().getOptions();
    }

    @Override
    @ClientOnly
    protected void method_25426() {
        double buttonScale = GuiScale.scale(this.field_22789, this.field_22790);
        // The list is shortened by 64 times the GUI scale, e.g. 96 at a scale of 1.5, which leaves
        // room for the footer.
        int height = (int) (64.0 * buttonScale);

        this.buttonList = new OptionList(this.field_22787, this.field_22789, this.field_22790 - height, this);
        this.buttonList.addOptions(this.options);

        initFooter();

        this.method_25429(this.buttonList);
    }

    protected void initFooter() {
        // An x of width/2 - 100 with a width of 200 centres the button; a y of height - 27 with a
        // height of 20 leaves 7 below it.
        this.method_37063(class_4185.method_46430(class_5244.field_24334, (button) -> {
                    this.field_22787.method_1507(null);
                }).
                method_46434(this.field_22789 / 2 - 100, this.field_22790 - 27, 200, 20).
                method_46431());
    }

    @Override
    @ClientOnly
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        this.buttonList.method_25394(graphics, mouseX, mouseY, partialTick);
        // The title is drawn last, centred on width/2 at y 20, so it stays on top of the list.
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 16777215);
    }

}
