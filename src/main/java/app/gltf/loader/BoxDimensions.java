/*
 * Math helpers for fitting a model into a grid of blocks and placing it there. maxScale bisects
 * over fits to find the smallest scale at which a box's extents fit in maxXZ by 256 by maxXZ
 * cells, using the local floor and ceil rather than Math's. The float[] vector helpers support
 * barycentric, which weights a point against a triangle.
 */
package app.gltf.loader;

import net.minecraft.class_2338;
import net.minecraft.class_3341;

/**
 * A class with various math utility methods.
 */
public class BoxDimensions {

    //return the minimum scale factor needed to fit a box of dimensions (dx, dy, dz)
    // into a (maxXZ x 256 x maxXZ) grid.

    public static double maxScale(double dx, double dy, double dz, int maxXZ) {
        // we'll iterate to find minimal s that fits.
        // the upper bound: if s = max(dx,dy,dz) +10 it must fit
        double lo = 1e-9;
        // hi starts on a fitting scale and lo below one, and because ceil(d/s) only shrinks as s
        // grows, fits is monotonic. Example: dx=dy=dz=100 with maxXZ=10 needs ceil(100/s) <= 10,
        // so hi converges on 10 from above.
        double hi = Math.max(Math.max(dx,dy),dz)+10.0;
        // 60 bisection iterations for double precision
        for (int i=0; i<60; i++){
            double mid = 0.5*(lo+hi);
            if (fits(mid,dx,dy,dz,maxXZ)) {
                hi = mid;
            } else {
                lo= mid;
            }
        }
        return hi;
    }

    //  check if the given scale fits the box

    public static boolean fits(double s, double dx, double dy, double dz, int maxXZ){
        // block count along each axis
        int Nx = (int) ceil(dx/s);
        int Ny = (int) ceil(dy/s);
        int Nz = (int) ceil(dz/s);
        // The vertical limit is fixed at 256 cells, whatever maxXZ is.
        int maxY = 256;
        return (Nx <= maxXZ && Ny <= maxY && Nz <= maxXZ);

    }

    public static double floor(double x) {
        // The int cast truncates toward zero, so negatives need one subtracted: floor(-2.5) casts
        // to -2, above -2.5, giving -3.
        int floored = (int) x;
        return (floored > x ? floored - 1 : floored);
    }

    public static double ceil(double x) {
        // ceil(2.1) casts to 2, below 2.1, giving 3, while ceil(-2.5) stays -2.
        int ceiled = (int) x;
        return (ceiled < x? ceiled + 1 : ceiled);
    }

    public static int sizeX(class_3341 box) {
        // The +1 counts both end coordinates, so a span from 3 to 7 gives 5 cells.
        return box.method_35418() - box.method_35415() + 1;
    }

    public static int sizeY(class_3341 box) {
        return box.method_35419() - box.method_35416() + 1;
    }

    public static int sizeZ(class_3341 box) {
        return box.method_35420() - box.method_35417() + 1;
    }

    public static class_2338 center(class_3341 box) {
        int midX = (box.method_35415() + box.method_35418()) / 2;
        int midY = (box.method_35416() + box.method_35419()) / 2;
        int midZ = (box.method_35417() + box.method_35420()) / 2;
        return new class_2338(midX, midY, midZ);
    }

    public static class_2338 originBottomCenter(class_3341 box) {
        // lengths of the box
        int xLength = BoxDimensions.sizeX(box);
        int yLength = BoxDimensions.sizeY(box);
        int zLength = BoxDimensions.sizeZ(box);
        // Rebuilding the box at the origin makes the result an offset that depends only on the
        // three sizes, not on where the box sits.
        class_3341 originTempBox = new class_3341(0, 0, 0, xLength-1, yLength-1, zLength-1);
        int xCenter = (originTempBox.method_35415() + originTempBox.method_35418()) / 2;
        int zCenter = (originTempBox.method_35417() + originTempBox.method_35420()) / 2;
        int yMin = originTempBox.method_35416();
        return new class_2338(xCenter,yMin,zCenter);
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
        return (float)Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
    }

    public static float[] subtract(float[] a, float[] b) {
        return new float[] {
                a[0] - b[0], a[1] - b[1], a[2] - b[2]
        };
    }

    public static int clamp255(int val) {
        if (val < 0) val = 0;
        if (val > 255) val = 255;
        return val;
    }

    public static float clamp255(float val) {
        if (val < 0f) val = 0f;
        if (val > 255f) val = 255f;
        return val;
    }

    public static int clampTo65535(long val) {
        if (val < 0) val = 0;
        if (val > 65535) val = 65535;
        return (int) val;
    }

    public static boolean isNonZero(float[] arr) {
        if (arr == null) return false;
        // Only the first three entries are checked, and null or shorter arrays count as zero.
        if (arr.length < 3) return false;
        return !(arr[0] == 0f && arr[1] == 0f && arr[2] == 0f);
    }

    public static float[] barycentric(float px, float py, float pz,
                                      float[] v0, float[] v1, float[] v2) {
            float[] N = cross(
                new float[]{ v1[0]-v0[0], v1[1]-v0[1], v1[2]-v0[2] },
                new float[]{ v2[0]-v0[0], v2[1]-v0[1], v2[2]-v0[2] }
            );
            float nLen = length(N);
            // N's length is twice the triangle's area, so a near-zero value marks a degenerate
            // triangle.
            if (nLen < 1e-12) {
                return null;
            }
            float planeD = dot(N, v0);
            float distToPlane = (dot(N, new float[]{px,py,pz}) - planeD) / nLen;
            // A point more than half a unit from the triangle's plane gets null.
            if (Math.abs(distToPlane) > 0.5) {
                return null;
            }
            float denomLen = nLen;
            if (denomLen < 1e-12) {
                return null;
            }
            float[] P = {px,py,pz};
            float[] Cx = cross(subtract(v1, P), subtract(v2, P));
            // Each weight is the area of the sub-triangle opposite one vertex over the full area.
            // With v0=(0,0,0), v1=(1,0,0), v2=(0,1,0) and P at v0, alpha is 1 and beta and gamma
            // are 0.
            float ALen = length(Cx);
            Cx = cross(subtract(v2, P), subtract(v0, P));
            float BLen = length(Cx);

            float alpha = ALen / denomLen;
            float beta  = BLen / denomLen;
            // Lengths are unsigned, so alpha and beta are never negative, and only gamma can drop
            // below zero for points outside the triangle.
            float gamma = 1f - alpha - beta;
            return new float[]{alpha, beta, gamma};
    }
}
