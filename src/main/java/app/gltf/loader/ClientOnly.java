package app.gltf.loader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime-retained marker annotation placed on overridden widget methods.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ClientOnly {
}
