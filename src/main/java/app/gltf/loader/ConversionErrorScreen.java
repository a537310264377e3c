package app.gltf.loader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Shows one conversion error: its message, then its details wrapped to the screen width. Back
 * returns to the screen that opened it, the HUD.
 */
@ClientOnly
public class ConversionErrorScreen extends BaseScreen {
    private final class_437 parent;
    private final ConversionError error;

    public ConversionErrorScreen(class_437 parent, ConversionError error) {
        super(class_2561.method_30163("Conversion Error"));
        this.parent = parent;
        this.error = error;
    }

    @Override
    @ClientOnly
    protected void method_25426() {
        double scale = GuiScale.scale(field_22789, field_22790);
        method_37063(class_4185.method_46430(class_2561.method_30163("Back"), button -> field_22787.method_1507(parent))
                .method_46434((int) (10 * scale), (int) (10 * scale), (int) (50 * scale), (int) (20 * scale))
                .method_46431());
    }

    @Override
    @ClientOnly
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The title and error text are drawn after super, so they appear over whatever super
        // draws.
        super.method_25394(context, mouseX, mouseY, delta);
        double scale = GuiScale.scale(field_22789, field_22790);

        // The title's y follows the scale, for example 22 at scale 1.5.
        context.method_27534(field_22793, field_22785, field_22789 / 2, (int) (15 * scale), 16766720);

        int textX = (int) (20 * scale);
        int y = (int) (45 * scale);
        // Both sides keep the same margin: at width 400 and scale 1 a line may be up to 360 pixels
        // wide.
        int maxWidth = field_22789 - 2 * textX;
        // Two pixels of gap are added to the font height.
        int lineHeight = field_22793.field_2000 + 2;

        if (error.describe() != null) {
            for (String line : wrap(error.describe(), maxWidth)) {
                context.method_25303(field_22793, line, textX, y, 0xFF5555);
                y += lineHeight;
            }
        }
        // One blank line always separates message and details, even when the message is null.
        y += lineHeight;
        if (error.detail() != null) {
            // Details may hold their own line breaks; each piece is wrapped on its own.
            for (String part : error.detail().split("\n")) {
                for (String line : wrap(part, maxWidth)) {
                    context.method_25303(field_22793, line, textX, y, 0xFFFFFF);
                    y += lineHeight;
                }
            }
        }
    }

    /**
     * Greedy word wrap on the text renderer's widths; a word wider than the line gets a line of its
     * own.
     */
    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splitting on single spaces keeps empty words from repeated spaces, so runs of spaces
        // survive inside a line.
        for (String word : text.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            // Only a non-empty line is ever pushed, so an over-wide word starts a fresh line
            // instead of emitting an empty one.
            if (line.length() > 0 && field_22793.method_1727(test) > maxWidth) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        // The last line is always added, so empty text still gives one empty line.
        lines.add(line.toString());
        return lines;
    }
}
