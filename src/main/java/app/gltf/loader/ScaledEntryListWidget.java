/*
 * Pairing list like PlainEntryListWidget, adding rows of options or widgets two at a time via
 * OptionRowEntry and WidgetRowEntry. Its last superclass argument is 25 scaled by the screen's
 * size relative to 854×480, computed once from the screen's current field_22789 and field_22790,
 * so the screen's size must already be set when this is built.
 */
package app.gltf.loader;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_7172;

import org.jetbrains.annotations.Nullable;

/**
 * A list widget that lays out options and widgets in rows of two, with a row height scaled to the screen size.
 */

public class ScaledEntryListWidget extends class_4265<WidgetRowEntry> {
	private final AbstractEntryScreen screen;

	public ScaledEntryListWidget( final class_310 client, final int width, final int height, final AbstractEntryScreen screen ) {
		// E.g. 1708×960 gives min(2, 2) = 2 and so 50; 427×240 gives 0.5 and so 12.
		super( client, width, screen.layout.method_57727(), screen.layout.method_48998(), (int)( 25 * Math.min( screen.field_22789 / 854d, screen.field_22790 / 480d ) ) );
		this.field_22744 = false;

		this.screen = screen;
	}

	public void addOption( final class_7172< ? > option ) {
		this.method_25321( OptionRowEntry.of( this.field_22740.field_1690, option, this.screen ) );
	}

	public void addOptions( final class_7172< ? >... options ) {
		for ( int i = 0; i < options.length; i += 2 ) {
			final class_7172< ? > second = i < options.length - 1 ? options[i + 1] : null;

			this.method_25321( OptionRowEntry.of( this.field_22740.field_1690, options[i], second, this.screen ) );
		}
	}

	public void addWidgets( final List< class_339 > widgets ) {
		// A trailing odd widget becomes a row of its own with a null second slot.
		for ( int i = 0; i < widgets.size(); i += 2 ) {
			final class_339[] widget = new class_339[2];

			widget[0] = widgets.get( i );
			widget[1] = i < widgets.size() - 1 ? widgets.get( i + 1 ) : null;

			this.addWidgetPair( widget[0], widget[1] );
		}
	}

	public void addWidgetPair( final class_339 first, final @Nullable class_339 second ) {
		this.method_25321( WidgetRowEntry.of( first, second, this.screen ) );
	}

	@ClientOnly
	public int method_25322() {
		// Row width is 80% of the screen's field_22789, truncated.
		return (int)( this.screen.field_22789 * 0.8 );
	}

	public @Nullable class_364 getFocused() {
		return super.method_25336();
	}
}
