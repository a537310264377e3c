/*
 * Shows the mod's options as a list widget with one footer button. The option array is read once
 * from the options handler at construction. The list and button are rebuilt in method_25426
 * against the current screen size and scaled by GuiScale. Rendering draws the base screen, then
 * the list, then the centered title, so the title is painted last.
 */
package shop.dream.blockprintr.options;

import app.gltf.loader.BaseScreen;
import app.gltf.loader.ClientOnly;
import app.gltf.loader.FileListWidget;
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
    protected FileListWidget buttonList;
    protected final class_7172<?>[] options;
    public final class_8132 layout = new class_8132(this);

    public OptionsScreen() {
        super((class_2561.method_43470(PrintrMod.getModName())).method_27693(" Options"));
        this.options = PrintrMod.getOptionsHandler().getOptions();
    }

    @Override
    @ClientOnly
    protected void method_25426() {
        double guiScale = GuiScale.scale(this.field_22789, this.field_22790);
        // The list ends 64 scaled units above the bottom edge to leave room for the footer, for
        // example height 240 at scale 1.0 gives 176.
        int buttonListY = this.field_22790 - (int)(64.0 * guiScale);
        this.buttonList = new FileListWidget(this.field_22787, this.field_22789, buttonListY, this);
        this.buttonList.addOptions(this.options);
        this.initFooter(guiScale);
        this.method_25429(this.buttonList);
    }

    protected void initFooter(double guiScale) {
        // The button is centered, 200 by 20 scaled units, and sits 27 units above the bottom. At
        // width 320, height 240 and scale 1.0 it lands at x=60, y=213.
        this.method_37063(class_4185.method_46430(class_5244.field_24334, (button) -> {
            // Pressing it calls method_1507 with null instead of opening another screen.
            this.field_22787.method_1507(null);
        }).method_46434(this.field_22789 / 2 - (int)(100.0 * guiScale), this.field_22790 - (int)(27.0 * guiScale), (int)(200.0 * guiScale), (int)(20.0 * guiScale)).method_46431());
    }

    @Override
    @ClientOnly
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        this.buttonList.method_25394(context, mouseX, mouseY, delta);
        // The title is centered horizontally at a fixed y of 20, which does not scale.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 16777215);
    }
}
