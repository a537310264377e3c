/*
 * Four colour format names, UNKNOWN first, annotated ClientOnly.
 */
package app.gltf.loader;

@ClientOnly
public enum ColorFormat2 {
    UNKNOWN,
    RGB,
    RGBA,
    GRAYSCALE
}
