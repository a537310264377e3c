/*
 * A row holding one or two class_339 widgets in an immutable list, which it returns as both of its
 * child lists. When drawn, it places each widget from the owning class_437's current size rather
 * than from the given x and entryWidth, then renders it.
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

/**
 * A row that can contain two options/widgets side by side.
 */

public class WidgetRowEntry extends class_4265.class_4266< WidgetRowEntry > {
	private final List< class_339 > widgets;
	private final class_437 screen;

	private static int getEntryWidth( final class_437 screen ) {
		// Column width is 160 scaled to 854×480, e.g. 1708×960 gives 320.
		return (int)( 160 * Math.min( screen.field_22789 / 854d, screen.field_22790 / 480d ) );
	}

	WidgetRowEntry( final List< class_339 > widgets, final class_437 screen ) {
		this.widgets = ImmutableList.copyOf( widgets );
		this.screen = screen;
	}

	public static WidgetRowEntry of( final List< class_339 > widgets, final class_437 screen ) {
		return new WidgetRowEntry( widgets, screen );
	}

	public static WidgetRowEntry of( final class_339 first, final @Nullable class_339 second, final class_437 screen ) {
		if ( second == null ) {
			return new WidgetRowEntry( ImmutableList.of( first ), screen );
		}

		return new WidgetRowEntry( ImmutableList.of( first, second ), screen );
	}

	@ClientOnly
	public void method_25343( final class_332 context, final int index, final int y, final int entryWidth, final int entryHeight, final int x, final int mouseX, final int mouseY, final boolean hovered, final float tickDelta ) {
		int offset = 0;
		final double scale = Math.min( this.screen.field_22789 / 854d, this.screen.field_22790 / 480d );
		final int entryWidth1 = getEntryWidth(this.screen );
		// Rows start 155 scaled units left of the screen centre; at 854×480 the first widget sits
		// at x 272 and the second at 432.
		final int x1 = this.screen.field_22789 / 2 - (int)( 155 * scale );

		// Each widget is moved to this row's y before drawing, since y comes from the caller on
		// every render.
		for ( final class_339 widget : this.widgets ) {
			widget.method_48229( x1 + offset, y );
			widget.method_25394( context, mouseX, mouseY, tickDelta );

			offset += entryWidth1;
		}
	}

	@ClientOnly
	public List< ? extends class_364 > method_25396() {
		return this.widgets;
	}

	@ClientOnly
	public List< ? extends class_6379 > method_37025() {
		return this.widgets;
	}
}
