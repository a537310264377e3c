/*
 * Shows a first-run page with a title, a gray underlined subtitle, a thank-you message and a
 * Continue button that opens HudScreen with the handler's current options. The button is added
 * once in method_25426. All text positions are recomputed on every render from the screen size and
 * GuiScale, so the layout follows resizes. Render also records the subtitle's bounds in fields.
 */
package shop.dream.blockprintr.options;

import app.gltf.loader.BaseScreen;
import app.gltf.loader.ClientOnly;
import app.gltf.loader.GuiScale;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

import shop.dream.blockprintr.PrintrMod;

@ClientOnly
public class WelcomeScreen extends BaseScreen {
    /**
     * These BASE_ values are unscaled layout units that are multiplied by GuiScale at render time.
     */
    private static final int BASE_TOP_MARGIN = 5;
    private static final int BASE_TITLE_HEIGHT = 20;
    private static final int BASE_SPACE_BETWEEN_TITLE_SUBTITLE = 2;
    private static final int BASE_SUBTITLE_HEIGHT = 15;
    private static final int BASE_SPACE_AFTER_SUBTITLE = 2;
    
    private int subtitleX;
    private int subtitleY;
    private int subtitleWidth;
    private int subtitleHeight;
    private final String titleText = "BlockPrintr";
    private final String subtitleText = "Created by Sample Creator // youtube.com/@SampleCreator";
    private final String subtitleUrl = "https://youtube.com/@SampleCreator";

    public WelcomeScreen() {
        super(class_2561.method_43470("Welcome to BlockPrintr!"));
    }

    @Override
    @ClientOnly
    protected void method_25426() {
        // The base init runs first, then the Continue button is added, centered 20 pixels below
        // the middle at a fixed, unscaled 100 by 20.
        super.method_25426();
        
        // Add continue button
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Continue"), 
                button -> this.field_22787.method_1507(new HudScreen(PrintrMod.getOptionsHandler().getOptions())))
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 / 2 + 20, 100, 20)
                .method_46431());
    }

    @Override
    @ClientOnly
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        
        double guiScale = GuiScale.scale(this.field_22789, this.field_22790);
        
        // For example, scale 2.0 puts the title at y=10.
        int titleY = (int)(BASE_TOP_MARGIN * guiScale);
        
        // Draw title
        this.drawScaledCenteredText(context, titleText, this.field_22789 / 2.0F, titleY, 0xFFD700, 1.5F * (float) guiScale);
        
        // Subtitle position - right under the title
        int subtitleY = titleY + (int)(BASE_TITLE_HEIGHT * guiScale) + (int)(BASE_SPACE_BETWEEN_TITLE_SUBTITLE * guiScale);
        // Each term is cast to int separately, so rounding happens per term. At scale 1.5 this
        // gives 7 + 30 + 3 = 40.
        this.subtitleY = subtitleY;
        
        // Get subtitle dimensions
        this.subtitleWidth = this.field_22793.method_1727(subtitleText);
        // Centering uses the unscaled font width because the subtitle is drawn at normal size. A
        // 200-pixel string on a 320-wide screen gives x=60, and a string wider than the screen
        // gives a negative x.
        this.subtitleX = (this.field_22789 - this.subtitleWidth) / 2;
        // Only the height scales with GuiScale, while the width stays the measured text width.
        this.subtitleHeight = (int)(BASE_SUBTITLE_HEIGHT * guiScale);
        
        // Draw subtitle, gray and underlined
        context.method_27535(this.field_22793, class_2561.method_43470(subtitleText)
            .method_27694(style -> style.method_10977(class_124.field_1080).method_10978(true)), 
            subtitleX, subtitleY, 0xAAAAAA);
        
        // Add a welcome message below the subtitle
        this.drawScaledCenteredText(context, "Thank you for downloading my mod!", 
            this.field_22789 / 2, this.field_22790 / 2 - 10, 0x00FF00, (float) (guiScale * 1.5));
    }
}
