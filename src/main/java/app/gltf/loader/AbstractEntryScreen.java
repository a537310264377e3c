/*
 * Abstract class_437 subclass owning one class_8132 built from itself, whose values both list
 * widgets pass upward.
 */
package app.gltf.loader;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_8132;

public abstract class AbstractEntryScreen extends class_437 {
	public final class_8132 layout = new class_8132( this );

	protected AbstractEntryScreen( final class_2561 title ) {
		super( title );
	}
}
