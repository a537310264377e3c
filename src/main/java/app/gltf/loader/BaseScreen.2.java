package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8132;

public abstract class BaseScreen extends class_437 {
	public final class_8132 layout = new class_8132(this);
	protected static final float TITLE_SCALE_FACTOR = 1.5F;
	protected static final float FILENAME_SCALE_FACTOR = 1.5F;

	public BaseScreen(class_2561 title) {
		super(title);
	}

	/**
	 * Push and pop wrap the translate and scale so later drawing is unaffected.
	 */
	protected void drawScaledCenteredText(class_332 context, String text, float x, float y, int color, float scale) {
		context.method_51448().method_22903();
		context.method_51448().method_46416(x, y, 0);
		context.method_51448().method_22905(scale, scale, scale);
		int textWidth = field_22793.method_1727(text);
		// Offsetting by half the unscaled width centres the text on x once the scale is applied.
		context.method_25303(field_22793, text, -textWidth / 2, 0, color);
		context.method_51448().method_22909();
	}

	protected void drawScaledText(class_332 context, String text, float x, float y, int color, float scale) {
		drawScaledTextAndReturnSize(context, text, x, y, color, scale);
	}

	protected int[] drawScaledTextAndReturnSize(class_332 context, String text, float x, float y, int color, float scale) {
		context.method_51448().method_22903();
		context.method_51448().method_46416(x, y, 0);
		context.method_51448().method_22905(scale, scale, scale);
		context.method_25303(field_22793, text, 0, 0, color);
		int textWidth = field_22793.method_1727(text);
		int textHeight = field_22793.field_1788;
		// Width and height are converted to screen units and truncated toward zero.
		int scaledWidth = (int) (textWidth * scale);
		int scaledHeight = (int) (textHeight * scale);
		context.method_51448().method_22909();
		return new int[]{scaledWidth, scaledHeight};
	}
}
