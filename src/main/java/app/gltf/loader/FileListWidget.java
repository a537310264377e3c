package app.gltf.loader;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_7172;

import org.jetbrains.annotations.Nullable;

/**
 * {@code FileListWidget} is a specialized scrollable container widget that extends
 * {@link class_4265}. It allows multiple widget entries to be displayed in a vertical,
 * scrollable list.
 * <p>
 * This class adapts {@link class_7172} options and raw {@link class_339} widgets into
 * {@link WidgetEntry} instances and provides helper methods to add them in a structured
 * way. Its row width is a fixed fraction of the parent screen's width.
 */
public class FileListWidget extends class_4265<WidgetEntry> {

    private final BaseScreen screen;

    /**
     * Constructs a new {@code FileListWidget}.
     *
     * @param client The Minecraft client instance.
     * @param width The width of the widget in pixels.
     * @param height Unused; the height is taken from the screen's layout.
     * @param screen The parent screen.
     */
    public FileListWidget(class_310 client, int width, int height, BaseScreen screen) {
        // Item height scales against an 854x480 reference and uses the smaller ratio: at 1708x720
        // the scale is 1.5 and rows are 37 pixels. The height argument is ignored in favour of the
        // layout's header and content values.
        super(client, width, screen.layout.method_57727(), screen.layout.method_48998(),(int) (25 * Math.min((double) screen.field_22789 / 854, (double) screen.field_22790 / 480)));
        // Clearing this field changes how the base list behaves; keep it before any entries are
        // added.
        this.field_22744 = false;
        this.screen = screen;
    }

    /**
     * Adds a single option to the list, wrapped in a {@link WidgetEntry}.
     *
     * @param option The option to add.
     */
    public void addOption(class_7172<?> option) {
        // The single-option row uses a fixed 310-pixel widget width, unlike paired rows.
        this.method_25321(WidgetRow.create(this.field_22740.field_1690, option, this.screen));
    }

    /**
     * Adds multiple options to the list in pairs.
     * If an odd number of options is provided, the last one is added alone.
     *
     * @param options The options to add.
     */
    public void addOptions(class_7172<?> ... options) {
        for (int i = 0; i < options.length; i += 2) {
            // With an odd count the last option gets a null partner, giving a one-widget row; five
            // options make three rows.
            class_7172<?> option2 = i < options.length - 1 ? options[i + 1] : null;
            this.method_25321(WidgetRow.create(this.field_22740.field_1690, options[i], option2, this.screen));
        }
    }

    /**
     * Adds a list of widgets to the list, grouping them into entries of two per row.
     *
     * @param widgets The widgets to add.
     */
    public void addWidgets(List<class_339> widgets) {
        for (int i = 0; i < widgets.size(); i += 2) {
            // Same pairing as addOptions: an odd-sized list ends with a single-widget entry, and
            // an empty list adds nothing.
            this.addWidgetPair(widgets.get(i), i < widgets.size() - 1 ? widgets.get(i + 1) : null);
        }
    }

    /**
     * Adds a pair of widgets as a single entry.
     *
     * @param firstWidget  The first widget.
     * @param secondWidget The second widget (optional).
     */
    public void addWidgetPair(class_339 firstWidget, @Nullable class_339 secondWidget) {
        this.method_25321(WidgetEntry.of(firstWidget, secondWidget, this.screen));
    }

    /**
     * Overrides {@link class_4265#method_25322} to set the row width.
     *
     * @return 80% of the parent screen's width in pixels.
     */
    @ClientOnly
    @Override
    public int method_25322() {
        // Truncates toward zero, so a width of 855 gives 684.
        int max = (int) (screen.field_22789*0.8);
        return max;
    }

    /**
     * Returns the currently focused widget element, if any.
     *
     * @return The focused {@link class_364}, or {@code null} if none.
     */
    @Nullable
    public class_364 focusedElement() {
        // May be null when nothing in the list has focus.
        return super.method_25336();
    }
}
