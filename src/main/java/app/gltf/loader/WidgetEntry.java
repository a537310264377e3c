/*
 * Holds one row of a scrollable list: an immutable list of widgets plus the screen they are laid
 * out on. Each render places the widgets left to right, starting left of the screen's centre,
 * spaced by a column width that grows with the screen, and then draws them. The same list serves
 * as both the row's children and its narratable elements.
 */
package app.gltf.loader;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.jetbrains.annotations.Nullable;

public class WidgetEntry extends class_4265.class_4266<WidgetEntry> {
    private final List<class_339> widgets;
    private final class_437 parentScreen;

    /**
     * Scales a base of 160 pixels by the smaller of width/854 and height/480, so a 1708x960 screen
     * gives a scale of 2.0 and a width of 320.
     */
    private static int entryWidth(class_437 screen) {
        int baseWidth = 160;
        double scale = Math.min((double) screen.field_22789 / 854, (double) screen.field_22790 / 480);
        return (int) (baseWidth * scale);
    }

    WidgetEntry(List<class_339> widgets, class_437 parentScreen) {
        // Copying into an immutable list keeps later edits to the caller's list out of this row.
        this.widgets = ImmutableList.copyOf(widgets);
        this.parentScreen = parentScreen;
    }

    public static WidgetEntry of(List<class_339> widgets, class_437 parentScreen) {
        return new WidgetEntry(widgets, parentScreen);
    }

    public static WidgetEntry of(class_339 firstWidget, @Nullable class_339 secondWidget, class_437 parentScreen) {
        // A null second widget yields a one-widget row, so odd-sized groups need no placeholder.
        if (secondWidget == null) {
            return new WidgetEntry(ImmutableList.of(firstWidget), parentScreen);
        }
        return new WidgetEntry(ImmutableList.of(firstWidget, secondWidget), parentScreen);
    }

    @ClientOnly
    public void method_25343(class_332 drawContext, int index, int top, int width, int height, int entryWidth, int mouseX,
            int mouseY,
            boolean hovered, float tickDelta) {
        int xOffset = 0;

        double scaleFactor = Math.min((double) parentScreen.field_22789 / 854, (double) parentScreen.field_22790 / 480);
        // Rows start 155 scaled pixels left of centre; on an 854x480 screen that is 427 - 155 =
        // 272.
        int xOffsetBest = (parentScreen.field_22789 / 2) - (int) (155 * scaleFactor);
        int entryWidthBest = entryWidth(parentScreen);

        for (class_339 clickableWidget : this.widgets) {
            // Positions are reset on every render, so widgets follow scrolling and resizing; each
            // widget sits one scaled column to the right of the previous one.
            clickableWidget.method_48229(xOffsetBest + xOffset, top);
            clickableWidget.method_25394(drawContext, mouseX, mouseY, tickDelta);
            xOffset += entryWidthBest;
        }
    }

    /**
     * Returns the immutable widget list itself, so the children cannot be changed through it.
     */
    @ClientOnly
    public List<? extends class_364> method_25396() {
        return this.widgets;
    }

    @ClientOnly
    public List<? extends class_6379> method_37025() {
        return this.widgets;
    }
}
