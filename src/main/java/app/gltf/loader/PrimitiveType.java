/*
 * Three primitive kinds; fromName throws IllegalArgumentException unless given an exact constant
 * name.
 */
package app.gltf.loader;

@ClientOnly
public enum PrimitiveType {
    POINTS, TRIANGLES, UNKNOWN;
    public static PrimitiveType[] all() {
        return PrimitiveType.values().clone();
    }
    public static PrimitiveType fromName(String s) {
        return PrimitiveType.valueOf(PrimitiveType.class,s);
    }
}
