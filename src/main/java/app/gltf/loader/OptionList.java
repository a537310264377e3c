/*
 * Scrolling list of WidgetEntry rows for a BaseScreen, each row holding one or two widgets. Option
 * and widget lists are consumed two at a time, and an odd last item gets a row whose second slot
 * is null.
 */
package app.gltf.loader;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_7172;

import org.jetbrains.annotations.Nullable;

public class OptionList extends class_4265<WidgetEntry> {
	private final BaseScreen screen;

	public OptionList(class_310 client, int width, int height, BaseScreen screen) {
		// Row height is 25 scaled by the smaller of width/854 and height/480, then truncated: a
		// 1708×960 screen gives 50, and a 427×240 one gives 12.
		super(
				client,
				width,
				screen.layout.method_57727(),
				screen.layout.method_48998(),
				(int) (25 * Math.min((double) (screen.field_22789) / 854, (double) (screen.field_22790) / 480))
		);
		this.field_22744 = false;
		this.screen = screen;
	}

	public void addOption(class_7172<?> option) {
		this.method_25321(OptionPair.create(this.field_22740.field_1690, option, screen));
	}

	public void addOptions(class_7172<?>... options) {
		for(int i = 0; i < options.length; i += 2) {
			class_7172<?> second = i < options.length - 1 ? options[i + 1] : null;
			this.method_25321(OptionPair.create(this.field_22740.field_1690, options[i], second, screen));
		}

	}

	public void addWidgetList(List<class_339> list) {
		for(int i = 0; i < list.size(); i += 2) {
			class_339 second = i < list.size() - 1 ? list.get(i + 1) : null;
			this.addWidgetPair(list.get(i), second);
		}
	}

	public void addWidgetPair(class_339 widget, @Nullable class_339 widget2) {
		this.method_25321(WidgetEntry.of(widget, widget2, screen));
	}

	@ClientOnly
	public int method_25322() {
		// Rows are 80% of the screen width, truncated; a 1000-pixel screen gives 800.
		return (int) (screen.field_22789 * 0.8);
	}

	@Nullable
	public class_364 getFocused() {
		return super.method_25336();
	}
}
