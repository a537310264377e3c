/*
 * Builds a row from one or two class_7172 values, each paired with the class_339 it creates from a
 * class_315, and keeps that pairing as a map. The private constructor hands the map's values, in
 * insertion order, to WidgetRowEntry, which lays them out and draws them.
 */
package app.gltf.loader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minecraft.class_315;
import net.minecraft.class_339;
import net.minecraft.class_7172;

import org.jetbrains.annotations.Nullable;

/**
 * A row for an {@link class_7172 option} to be put in the {@link PlainEntryListWidget option list widget}.
 */

public class OptionRowEntry extends WidgetRowEntry {
	final Map< class_7172< ? >, class_339 > widgets;

	private OptionRowEntry( final Map< class_7172< ? >, class_339 > widgets, final AbstractEntryScreen screen ) {
		super( ImmutableList.copyOf( widgets.values() ), screen );

		this.widgets = widgets;
	}

	/**
	 * Here the widget is made by method_18520 at 0,0 with width 310; WidgetRowEntry moves it when
	 * drawing.
	 */
	public static OptionRowEntry of( final class_315 options, final class_7172< ? > option, final AbstractEntryScreen screen ) {
		return new OptionRowEntry( ImmutableMap.of( option, option.method_18520( options, 0, 0, 310 ) ), screen );
	}

	public static OptionRowEntry of( final class_315 options, final class_7172< ? > first, final @Nullable class_7172< ? > second, final AbstractEntryScreen screen ) {
		final class_339 firstWidget = first.method_57701( options );

		if ( second == null ) {
			return new OptionRowEntry( ImmutableMap.of( first, firstWidget ), screen );
		}

		// ImmutableMap.of rejects equal keys, so passing the same option as both first and second
		// throws.
		return new OptionRowEntry( ImmutableMap.of( first, firstWidget, second, second.method_57701( options ) ), screen );
	}
}
