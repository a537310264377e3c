/*
 * Reduces every color-and-normal sample collected for one cell to a single representative by
 * mean-shift iteration with Gaussian weights. The constructor and addSample only append to the
 * list, and estimate reads all of it. Estimate derives both bandwidths from the spread of the
 * samples and starts at the plain average. It then moves repeatedly to the weighted average until
 * a step is shorter than the threshold or the iterations run out, and returns the normal rescaled
 * to unit length.
 */
package app.gltf.loader;

import java.util.ArrayList;
import java.util.List;

public final class SampleCluster {

    /**
     * The constructor always adds one sample, so from construction onward the list holds at least
     * one entry.
     */
    private final List<SurfaceEstimate> samples = new ArrayList<>();

    public SampleCluster(float c0, float c1, float c2, float n0, float n1, float n2) {
        this.samples.add(new SurfaceEstimate(c0, c1, c2, n0, n1, n2));
    }

    public void addSample(float c0, float c1, float c2, float n0, float n1, float n2) {
        samples.add(new SurfaceEstimate(c0, c1, c2, n0, n1, n2));
    }

    // Estimate color spread automatically (mean distance to the centroid)
    private double positionSpread() {
        // This gives the mean Euclidean distance from each color to the color centroid; for two
        // samples differing only in red, 0 and 1, the centroid is 0.5 and the result is 0.5.
        int n = samples.size();
        if (n == 0) {
            return 0.1;
        }

        double cx = 0, cy = 0, cz = 0;
        for (SurfaceEstimate s : samples) {
            cx += s.red;
            cy += s.green;
            cz += s.blue;
        }
        cx /= n;
        cy /= n;
        cz /= n;

        double d2 = 0;
        for (SurfaceEstimate s : samples) {
            double dx = s.red - cx;
            double dy = s.green - cy;
            double dz = s.blue - cz;
            // The distance is added unsquared, so the value returned is a mean distance, not a
            // variance.
            d2 += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        // Identical colors give 0, and the 0.05 floor keeps the bandwidth in estimate from
        // dividing by zero.
        return Math.max(d2 / n, 0.05);
    }

    // Estimate normal spread automatically
    private double normalSpread() {
        // This is the same mean-distance measure applied to the normal components, with the same
        // 0.05 floor.
        int n = samples.size();
        if (n == 0) {
            return 0.1;
        }

        double cx = 0, cy = 0, cz = 0;
        for (SurfaceEstimate s : samples) {
            cx += s.normalX;
            cy += s.normalY;
            cz += s.normalZ;
        }
        cx /= n;
        cy /= n;
        cz /= n;

        double d2 = 0;
        for (SurfaceEstimate s : samples) {
            double dx = s.normalX - cx;
            double dy = s.normalY - cy;
            double dz = s.normalZ - cz;
            d2 += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return Math.max(d2 / n, 0.05);
    }

    /**
     * The two bandwidth arguments are replaced by the derived spreads before use, so only the
     * convergence threshold and the iteration cap take effect; if maxIterations is 0 or less, the
     * normalized plain average is returned.
     */
    public SurfaceEstimate estimate(double bandwidthSpatial, double bandwidthNormal, double convergenceThreshold, int maxIterations) {
        if (samples.isEmpty()) {
            return null;
        }
        if (samples.size() == 1) {
            // A single sample is copied as is, so its normal is not rescaled to unit length as it
            // is on the multi-sample path.
            SurfaceEstimate s = samples.get(0);
            return new SurfaceEstimate(s.red, s.green, s.blue, s.normalX, s.normalY, s.normalZ);
        }

        // Auto-adjust bandwidths (the passed values are replaced)
        double spatialBW = positionSpread();
        double normalBW = normalSpread();
        bandwidthSpatial = spatialBW;
        bandwidthNormal = normalBW;

        double cr = 0, cg = 0, cb = 0, nxs = 0, nys = 0, nzs = 0;
        int n = samples.size();
        for (SurfaceEstimate s : samples) {
            cr += s.red;
            cg += s.green;
            cb += s.blue;
            nxs += s.normalX;
            nys += s.normalY;
            nzs += s.normalZ;
        }
        // The iteration starts from the unweighted average of all six components.
        double[] mean = new double[]{cr / n, cg / n, cb / n, nxs / n, nys / n, nzs / n};

        for (int iter = 0; iter < maxIterations; iter++) {
            double wSum = 0;
            double[] next = new double[6];
            for (SurfaceEstimate s : samples) {
                double dr = s.red - mean[0];
                double dg = s.green - mean[1];
                double db = s.blue - mean[2];
                double dnx = s.normalX - mean[3];
                double dny = s.normalY - mean[4];
                double dnz = s.normalZ - mean[5];

                double spatialDist = Math.sqrt(dr * dr + dg * dg + db * db);
                double normalDist = Math.sqrt(dnx * dnx + dny * dny + dnz * dnz);

                // This Gaussian weight uses both distances: a sample at the mean gets 1, and one
                // that is a full color bandwidth away with a matching normal gets exp(-0.5), about
                // 0.61.
                double exp = spatialDist * spatialDist / (2 * bandwidthSpatial * bandwidthSpatial)
                        + normalDist * normalDist / (2 * bandwidthNormal * bandwidthNormal);
                double w = Math.exp(-exp);

                wSum += w;
                next[0] += s.red * w;
                next[1] += s.green * w;
                next[2] += s.blue * w;
                next[3] += s.normalX * w;
                next[4] += s.normalY * w;
                next[5] += s.normalZ * w;
            }

            for (int i = 0; i < 6; i++) {
                // Dividing by the weight total turns the sums into a weighted average.
                next[i] /= wSum;
            }

            double shift = 0;
            for (int i = 0; i < 6; i++) {
                double d = next[i] - mean[i];
                shift += d * d;
            }
            // The step length is the Euclidean length of the change across all six components.
            shift = Math.sqrt(shift);

            // The mean is updated before the check, so the last computed step is kept even when it
            // ends the loop.
            mean = next;
            if (shift < convergenceThreshold) {
                break;
            }
        }

        double nLen = Math.sqrt(mean[3] * mean[3] + mean[4] * mean[4] + mean[5] * mean[5]);
        // A zero-length averaged normal is left unchanged, so there is no division by zero.
        if (nLen > 0) {
            mean[3] /= nLen;
            mean[4] /= nLen;
            mean[5] /= nLen;
        }

        return new SurfaceEstimate((float) mean[0], (float) mean[1], (float) mean[2], (float) mean[3], (float) mean[4], (float) mean[5]);
    }
}
