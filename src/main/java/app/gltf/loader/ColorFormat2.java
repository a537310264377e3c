package app.gltf.loader;

@Keep
public enum ColorFormat2 {
    UNKNOWN,
    RGB,
    RGBA,
    GRAYSCALE
}
