package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8132;

public abstract class BaseScreen extends class_437 {

    /**
     * The layout is created with the screen itself, and list widgets read their position and
     * height from it.
     */
    public final class_8132 layout = new class_8132(this);
    protected static final float TITLE_SCALE_FACTOR = 1.5F;
    protected static final float FILENAME_SCALE_FACTOR = 1.5F;

    public BaseScreen(class_2561 title) {
        super(title);
    }

    /**
     * Push and pop wrap the translate and scale so later drawing is unaffected.
     */
    protected void drawScaledCenteredText(class_332 graphics, String text, float x, float y, int color,
            float scaleFactor) {
        // Push and pop must stay paired; the translate and scale apply only between them.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(x, y, 0);
        // Scaling comes after the translation, so x and y stay in unscaled screen coordinates
        // while the text grows around that point.
        graphics.method_51448().method_22905(scaleFactor, scaleFactor, scaleFactor);
        int textWidth = this.field_22793.method_1727(text);
        // Centering uses the unscaled width because the matrix applies the scale; a 40-pixel
        // string starts at -20.
        // Offsetting by half the unscaled width centres the text on x once the scale is applied.
        graphics.method_25303(this.field_22793, text, -textWidth / 2, 0, color);
        graphics.method_51448().method_22909(); // pops back
    }

    protected void drawScaledText(class_332 graphics, String text, float x, float y, int color,
            float scaleFactor) {
        drawScaledTextAndReturnSize(graphics, text, x, y, color, scaleFactor);
    }

    protected int[] drawScaledTextAndReturnSize(class_332 graphics, String text, float x, float y, int color,
            float scaleFactor) {
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(x, y, 0);
        graphics.method_51448().method_22905(scaleFactor, scaleFactor, scaleFactor);
        graphics.method_25303(this.field_22793, text, 0, 0, color);
        int width = this.field_22793.method_1727(text);
        int height = this.field_22793.field_2000;

        // Return scaled size
        // Width and height are converted to screen units and truncated toward zero.
        int scaledWidth = (int) (width * scaleFactor);
        // Truncated to int; at a scale of 1.5 a 9-pixel font height becomes 13.
        int scaledHeight = (int) (height * scaleFactor);
        // Popped only after measuring so the matrix stack stays balanced for the caller.
        graphics.method_51448().method_22909();
        return new int[] { scaledWidth, scaledHeight };
    }

}
