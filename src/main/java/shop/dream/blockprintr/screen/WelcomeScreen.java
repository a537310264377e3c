/*
 * Draws a title, a styled subtitle line and a thank-you line, with sizes and gaps scaled by the
 * factor GuiScale gives for the current screen size. It offers one Continue button, which opens a
 * HudScreen with the handler's options. Every render recomputes the positions and stores the
 * subtitle bounds in fields, so a resize needs no extra step.
 */
package shop.dream.blockprintr.screen;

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
     * These base spacings are in unscaled units; render multiplies each one by the scale factor
     * and truncates the result to int.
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
    private final String subtitleText = "Created by Sam Builder // channel.example/@sambuilder";
    private final String subtitleUrl = "https://channel.example/@sambuilder";

    public WelcomeScreen() {
        super(class_2561.method_43470("Welcome to BlockPrintr!"));
    }

    @Override
    @ClientOnly
    protected void method_25426() {
        super.method_25426();
        // The Continue button is 100 wide at width/2 - 50, so it is centred, and it sits 20 below
        // the middle, under the thank-you line drawn at height/2 - 10.
        this.method_37063(class_4185.method_46430(class_2561.method_30163("Continue"),
                button -> {
            this.field_22787.method_1507(new HudScreen(PrintrMod.getOptionsHandler().getOptions()));
                })
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 / 2 + 20, 100, 20)
                .method_46431());
    }

    @Override
    @ClientOnly
    public void method_25394(class_332 drawContext, int mouseX, int mouseY, float delta) {
        super.method_25394(drawContext, mouseX, mouseY, delta);

        double scale = GuiScale.scale(this.field_22789, this.field_22790);

        // At a scale of 2 these give 10, 40 and 4, which puts the subtitle at y 54; at a scale of
        // 1 it sits at y 27.
        int topMargin = (int) (BASE_TOP_MARGIN * scale);
        int titleHeight = (int) (BASE_TITLE_HEIGHT * scale);
        int spaceBetweenTitleSubtitle = (int) (BASE_SPACE_BETWEEN_TITLE_SUBTITLE * scale);

        // The title is drawn at 1.5 times the scale, centred horizontally at height topMargin.
        drawScaledCenteredText(drawContext, this.titleText, this.field_22789 / 2.0F, topMargin, 16766720, 1.5f * (float) scale);

        subtitleY = topMargin + titleHeight + spaceBetweenTitleSubtitle;
        subtitleWidth = this.field_22793.method_1727(subtitleText);
        // Centres the subtitle horizontally: on a screen 400 wide with text 200 wide, x is 100.
        subtitleX = (this.field_22789 - subtitleWidth) / 2;
        subtitleHeight = (int) (BASE_SUBTITLE_HEIGHT * scale);

        drawContext.method_27535(
                this.field_22793,
                class_2561.method_43470(subtitleText)
                        .method_27694(
                                style -> style.method_10977(class_124.field_1080).method_10978(true)
                        ),
                subtitleX,
                subtitleY,
                0xAAAAAA
        );

        drawScaledCenteredText(drawContext, "Thank you for downloading my mod!", this.field_22789 / 2, this.field_22790 / 2 - 10, 0x00FF00, (float) (1.5*scale));
    }
}
