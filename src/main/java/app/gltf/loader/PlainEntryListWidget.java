/*
 * List widget that groups class_7172 options or class_339 widgets two per row and hands each row
 * to method_25321. Option rows build their widgets from the client's field_1690 through
 * OptionRowEntry; widget rows go through WidgetRowEntry.of. Its bounds come from the screen's
 * layout, and the given height is passed unchanged as the last superclass argument.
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
 * A list widget that lays out options and widgets in rows of two.
 */

public class PlainEntryListWidget extends class_4265< WidgetRowEntry > {
	private final AbstractEntryScreen screen;

	public PlainEntryListWidget( final class_310 client, final int width, final int height, final AbstractEntryScreen screen ) {
		super( client, width, screen.layout.method_57727(), screen.layout.method_48998(), height );

		this.field_22744 = false;

		this.screen = screen;
	}

	public void addOption( final class_7172< ? > option ) {
		this.method_25321( OptionRowEntry.of( this.field_22740.field_1690, option, this.screen ) );
	}

	public void addOptions( final class_7172< ? >... options ) {
		// Steps by two; with an odd count the last row gets a null partner, e.g. five options give
		// rows (0,1), (2,3), (4).
		for ( int i = 0; i < options.length; i += 2 ) {
			final class_7172< ? > second = i < options.length - 1 ? options[i + 1] : null;

			this.method_25321( OptionRowEntry.of( this.field_22740.field_1690, options[i], second, this.screen ) );
		}
	}

	public void addWidgets( final List< class_339 > widgets ) {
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
		// Result is 80% of the screen's field_22789, truncated, e.g. 1001 gives 800.
		return (int)( this.screen.field_22789 * 0.8 );
	}

	public @Nullable class_364 getFocused() {
		return super.method_25336();
	}
}
