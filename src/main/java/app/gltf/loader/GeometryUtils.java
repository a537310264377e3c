/*
 * Static helpers for fitting a model into a block grid and for vector math on three-element float
 * arrays. findMaxScale bisects over a block size and uses fits as its test, which rounds model
 * extents up to block counts with the local ceil. The box helpers treat bounds as inclusive, so
 * bounds 0 to 4 are 5 wide. barycentric builds on cross, dot, length and subtract to test a point
 * against a triangle.
 */
package app.gltf.loader;

import net.minecraft.class_2338;
import net.minecraft.class_3341;

public class GeometryUtils {

    /**
     * Each of the 60 rounds halves the gap. A mid that fits moves hi down, because a larger block
     * size needs fewer blocks. The result is therefore close to the smallest block size that still
     * fits. The start hi of largest extent plus 10 fits whenever maxHorizontal is at least 1,
     * since every extent then rounds up to one block.
     */
    public static double findMaxScale(double minX, double minY, double minZ, int maxHorizontal) {
        double lo = 1e-9, hi = Math.max(Math.max(minX, minY), minZ) + 10;

        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            if (fits(mid, minX, minY, minZ, maxHorizontal)) hi = mid;
            else lo = mid;
        }
        return hi;
    }

    public static int width(class_3341 box) {
        return box.method_35418() - box.method_35415() + 1;
    }

    public static int height(class_3341 box) {
        return box.method_35419() - box.method_35416() + 1;
    }

    public static int depth(class_3341 box) {
        return box.method_35420() - box.method_35417() + 1;
    }

    public static class_2338 center(class_3341 box) {
        int x = (box.method_35415() + box.method_35418()) / 2;
        int y = (box.method_35416() + box.method_35419()) / 2;
        int z = (box.method_35417() + box.method_35420()) / 2;
        return new class_2338(x, y, z);
    }

    /**
     * The result is in the box's own frame with its minimum corner at zero, whatever the world
     * position: a box 5 wide and 4 deep gives (2, 0, 1).
     */
    public static class_2338 bottomCenter(class_3341 box) {
        int width = GeometryUtils.width(box);
        int height = GeometryUtils.height(box);
        int depth = GeometryUtils.depth(box);

        class_3341 normalized = new class_3341(0, 0, 0, width - 1, height - 1, depth - 1);

        int centerX = (normalized.method_35415() + normalized.method_35418()) / 2;
        int centerZ = (normalized.method_35417() + normalized.method_35420()) / 2;
        return new class_2338(centerX, normalized.method_35416(), centerZ);
    }

    /**
     * a is the model length of one block, so an extent of 10 at a = 3 needs ceil(3.33) = 4 blocks.
     * Height is always capped at 256 blocks.
     */
    public static boolean fits(double a, double blX, double blY, double blZ, int maxHorizontal) {
        int sx = (int) ceil(blX / a);
        int sy = (int) ceil(blY / a);
        int sz = (int) ceil(blZ / a);
        return sx <= maxHorizontal && sy <= 256 && sz <= maxHorizontal;
    }

   /**
    * The cast truncates toward zero, so -2.5 becomes -2 and is stepped down to -3.
    */
   public static double floor(double a) {
        int newai = (int) a;
        if (newai > a)
            newai -= 1;
        return newai;
    }

    /**
     * 2.1 casts to 2 and is stepped up to 3, while -2.5 casts to -2 and stays there.
     */
    public static double ceil(double a) {
        int newai = (int) a;
        if (newai < a)
            newai += 1;
        return newai;
    }

    public static float[] cross(float[] a, float[] b) {
        return new float[] {
            a[1]*b[2] - a[2]*b[1],
            a[2]*b[0] - a[0]*b[2],
            a[0]*b[1] - a[1]*b[0]
        };
    }

    public static float dot(float[] a, float[] b) {
        return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
    }

    public static float length(float[] v) {
        return (float) Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
    }

    public static float[] subtract(float[] a, float[] b) {
        return new float[] { a[0]-b[0], a[1]-b[1], a[2]-b[2] };
    }

    public static int clamp(int v) {
        if (v < 0) v = 0;
        if (v > 255) v = 255;
        return v;
    }

    public static float clamp(float v) {
        if (v < 0) v = 0;
        if (v > 255) v = 255;
        return v;
    }

    /**
     * This overload caps at 0xFFFF (65535) instead of 255.
     */
    public static int clamp(long v) {
        if (v < 0) v = 0;
        if (v > 0xFFFF) v = 0xFFFF;
        return (int)v;
    }

    public static boolean isValid(float[] curve) {
        if (curve == null) return false;
        if (curve.length < 3) return false;
        if (curve[0] == 0 && curve[1] == 0 && curve[2] == 0) return false;
        return true;
    }

    /**
     * Returns null for a triangle whose normal is shorter than 1e-12 or a point more than 0.5 from
     * its plane. u and v come from unsigned areas, so only w can go negative.
     */
    public static float[] barycentric(float px, float py, float pz, float[] a, float[] b, float[] c) {
        // Compute normal of triangle
        float[] v0v1 = new float[] { b[0]-a[0], b[1]-a[1], b[2]-a[2] };
        float[] v0v2 = new float[] { c[0]-a[0], c[1]-a[1], c[2]-a[2] };
        float[] normal = cross(v0v1, v0v2);
        float normalLen = length(normal);
        if (normalLen < 1e-12) return null; // degenerate triangle

        // Distance plane - point test
        float d = dot(normal, a);
        // Dividing by the normal's length gives a true distance: a normal (0,0,2), a at z=0 and a
        // point at z=0.6 give 1.2/2 = 0.6, which is rejected.
        float dist = (dot(normal, new float[]{px, py, pz}) - d) / normalLen;
        if (Math.abs(dist) > 0.5f) return null; // too far from plane

        // Compute barycentric coordinates
        float denom = normalLen;
        if (denom < 1e-12) return null;

        float[] pa = subtract(a, new float[]{px, py, pz});
        float[] pb = subtract(b, new float[]{px, py, pz});
        float[] pc = subtract(c, new float[]{px, py, pz});

        // cross(pb, pc) spans the sub-triangle opposite a, and cross(pc, pa) spans the one
        // opposite b. Both are twice an area, like denom, so the factors of two cancel.
        float area1 = length(cross(pb, pc));
        float area2 = length(cross(pc, pa));

        float u = area1 / denom;
        float v = area2 / denom;
        float w = 1.0f - u - v;

        return new float[] { u, v, w };
    }
}
