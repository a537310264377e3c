// Stand-in for the game's draw context (not the real game): draws nothing, records each text drawn with its screen position.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

public class class_332 {
	/** A text drawn this frame; kind is "text" or "tooltip". */
	public record DrawnText(String kind, String text, int x, int y) {}

	private final class_4587 matrices = new class_4587();
	private final List<DrawnText> drawn = new ArrayList<>();
	private final Deque<int[]> scissors = new ArrayDeque<>();

	public class_4587 method_51448() {
		return matrices;
	}

	public List<DrawnText> getDrawnTexts() {
		return drawn;
	}

	private void record(String kind, String text, int x, int y) {
		if (text.isEmpty()) return;
		int sx = matrices.toScreenX(x), sy = matrices.toScreenY(y);
		int ex = matrices.toScreenX(x + 6 * text.length()), ey = matrices.toScreenY(y + 9);
		int[] s = scissors.peek();
		// Text whose box (6 per character, 9 high) lies wholly outside the scissor area is not visible; a text partly inside is cut.
		if (s != null && (ex <= s[0] || sx >= s[2] || ey <= s[1] || sy >= s[3])) return;
		drawn.add(new DrawnText(kind, text, sx, sy));
	}

	public int method_25303(class_327 renderer, String text, int x, int y, int color) {
		record("text", text, x, y);
		return x + renderer.method_1727(text);
	}

	public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
		return method_25303(renderer, text.getString(), x, y, color);
	}

	public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
		String s = text.getString();
		method_25303(renderer, s, centerX - renderer.method_1727(s) / 2, y, color);
	}

	public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
		method_51434(renderer, List.of(text), x, y);
	}

	public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
		for (int i = 0; i < lines.size(); i++)
			record("tooltip", lines.get(i).getString(), x + 12, y - 12 + i * (renderer.field_2000 + 1));
	}

	public void method_25294(int x1, int y1, int x2, int y2, int color) {
	}

	public void method_44379(int x1, int y1, int x2, int y2) {
		// Pushed as given; the game intersects it with the scissor area already in force.
		scissors.push(new int[]{matrices.toScreenX(x1), matrices.toScreenY(y1), matrices.toScreenX(x2), matrices.toScreenY(y2)});
	}

	public void method_44380() {
		// An extra pop does nothing here, while the game throws on an empty scissor stack.
		scissors.poll();
	}

	public void method_25290(Function<class_2960, class_1921> layer, class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
	}
}
