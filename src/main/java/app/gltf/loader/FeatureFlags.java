/*
 * A single global switch, off by default, readable and settable anywhere.
 */
package app.gltf.loader;

public class FeatureFlags {
    public static boolean enabled = false;
}
