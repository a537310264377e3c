package app.gltf.loader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Each grid cell holds a SampleCluster. Per-cell estimates are computed lazily and cached until
 * the next sample is added.
 */
public class SampleGrid {

    private static final double spatialBandwidth = 0.1;   // σ for colors
    private static final double normalBandwidth = 0.1;    // σ for normals
    private static final double convergenceThreshold = 0.01;
    private static final int maxIterations = 50;

    // spatial key → cluster
    private final Map<Long, SampleCluster> cells = new HashMap<>();

    private Map<Long, SurfaceEstimate> cache = null; // cached results
    private double[] cacheParams = null; // parameters the cache was built with

    /**
     * Encode 3D int coordinates into a 64-bit key.
     */
    public static long encode(int x, int y, int z) {
        // Each axis keeps its low 21 bits. Negative or large coordinates therefore alias, for
        // example -1 encodes as 0x1FFFFF.
        return ((long) (x & 0x1FFFFF) << 42)
                | ((long) (y & 0x1FFFFF) << 21)
                | ((long) (z & 0x1FFFFF));
    }

    /**
     * Decode 64-bit key into int coordinates [x,y,z].
     */
    public static int[] decode(long key) {
        // Decoding does not sign-extend, so encode(-1,0,0) decodes to x = 2097151. Round trips
        // hold only for 0..2097151.
        int x = (int) ((key >> 42) & 0x1FFFFF);
        int y = (int) ((key >> 21) & 0x1FFFFF);
        int z = (int) (key & 0x1FFFFF);
        return new int[]{x, y, z};
    }

    /**
     * Add a surface sample at integer grid position with color + normal.
     */
    public void addSample(int x, int y, int z, float c0, float c1, float c2, float n0, float n1, float n2) {

        long key = encode(x, y, z);
        SampleCluster cluster = cells.get(key);
        if (cluster == null) {
            cells.put(key, new SampleCluster(c0, c1, c2, n0, n1, n2));
        } else {
            cluster.addSample(c0, c1, c2, n0, n1, n2);
        }

        // Any new sample invalidates all cached estimates, because the cluster it changed may now
        // estimate differently.
        cache = null;
    }

    public void addSample(int[] pos, float[] col, float[] normal) {
        addSample(pos[0], pos[1], pos[2],
                col[0], col[1], col[2],
                normal[0], normal[1], normal[2]);
    }

    /**
     * Add color and normal using float[] arrays. pos: x, y, z (int coordinates) col: R, G, B
     * normal: X, Y, Z (normal to use)
     */
    public void addSample(int x, int y, int z, float[] col, float[] normal) {
        addSample(x, y, z,
                col[0], col[1], col[2],
                normal[0], normal[1], normal[2]);
    }

    /**
     * This returns the live map, not a copy. Mutating it bypasses cache invalidation.
     */
    public Map<Long, SampleCluster> getClusters() {
        return this.cells;
    }

    /**
     * Run estimation for all cells. This returns one estimate per cell.
     */
    public Map<Long, SurfaceEstimate> estimateAll(double bandwidthSpatial, double bandwidthNormal, double convergence, int maxIterations) {
        Map<Long, SurfaceEstimate> results = new HashMap<>();
        for (Map.Entry<Long, SampleCluster> entry : cells.entrySet()) {
            // SampleCluster.estimate replaces both bandwidth arguments with its own spread
            // estimates for clusters with two or more samples.
            SurfaceEstimate est = entry.getValue().estimate(bandwidthSpatial, bandwidthNormal, convergence, maxIterations);
            if (est != null) {
                results.put(entry.getKey(), est);
            }
        }
        return results;
    }

    public Map<Long, SurfaceEstimate> estimateAll() {
        return estimateAll(spatialBandwidth, normalBandwidth, convergenceThreshold, maxIterations);
    }

    /**
     * Get cached estimate for one spatial key.
     */
    public SurfaceEstimate estimateCached(long key, double bandwidthSpatial, double bandwidthNormal, double convergence, int maxIterations) {
        // The cache is built with the last call's parameters; a call with different parameters
        // builds it again, as does a call after a sample is added.
        double[] params = {bandwidthSpatial, bandwidthNormal, convergence, maxIterations};
        if (!Arrays.equals(params, cacheParams)) { cache = null; cacheParams = params; }
        if (cache == null) {
            cache = estimateAll(bandwidthSpatial, bandwidthNormal, convergence, maxIterations);
        }
        return cache.get(key);
    }

    public SurfaceEstimate estimate(long key) {
        return estimateCached(key, spatialBandwidth, normalBandwidth, convergenceThreshold, maxIterations);
    }

    public float[] getColorWith(long key, double bandwidthSpatial, double bandwidthNormal, double convergence, int maxIterations) {
        SurfaceEstimate est = estimateCached(key, bandwidthSpatial, bandwidthNormal, convergence, maxIterations);
        return (est != null) ? new float[]{est.red, est.green, est.blue} : null;
    }

    public float[] getColor(long key) {
        return getColorWith(key, spatialBandwidth, normalBandwidth, convergenceThreshold, maxIterations);
    }

    public float[] getNormal(long key, double bandwidthSpatial, double bandwidthNormal, double convergence, int maxIterations) {
        SurfaceEstimate est = estimateCached(key, bandwidthSpatial, bandwidthNormal, convergence, maxIterations);
        return (est != null) ? new float[]{est.normalX, est.normalY, est.normalZ} : null;
    }

    public float[] getNormal(long key) {
        return getNormal(key, spatialBandwidth, normalBandwidth, convergenceThreshold, maxIterations);
    }

}
