/*
 * Maps integer boxes through a scale change and then through the rotation, flips, Y/Z swap and Y
 * negation read from one PrintSettings. transform scales the box coordinates when the two
 * settings' scales differ. It then passes the result to transformBounds, which sends all eight
 * corners through transformPoint and takes the per-axis minimum and maximum of the results.
 * transformPoint works on block centres (coordinate + 0.5) and turns and mirrors about the centre
 * of the box it is given. Instances hold only the two settings, and the static methods keep no
 * state.
 */
package app.gltf.loader;

import net.minecraft.class_2338;
import net.minecraft.class_3341;

/**
 * Maps block boxes between two PrintSettings; the source settings drive rotation, mirroring and
 * flips, and the scale ratio comes from both.
 */
public class BlockTransformer {
    /**
     * Supplies rotation, flips, swap and Y negation for transform, and is the denominator of
     * getScale.
     */
    private PrintSettings source;
    /**
     * Only its scale is read; none of its geometric settings are applied.
     */
    private PrintSettings target;

    public BlockTransformer(PrintSettings source, PrintSettings target) {
        this.source = source;
        this.target = target;
    }

    public PrintSettings getSource() {
        return source;
    }

    public PrintSettings getTarget() {
        return target;
    }

    /**
     * Exact float comparison, so 1.0 against 1.0000001 already counts as a size change.
     */
    public boolean hasSizeChange() {
        return source.getScale() != target.getScale();
    }

    /**
     * Target over source, e.g. 2 / 4 = 0.5 halves coordinates; a source scale of 0 gives Infinity,
     * or NaN when both are 0, rather than an exception.
     */
    public float getScale() {
        return target.getScale() / source.getScale();
    }

    public static class_3341 transformBounds(class_3341 b, PrintSettings s) {
        int minX = b.method_35415();
        int minY = b.method_35416();
        int minZ = b.method_35417();
        int maxX = b.method_35418();
        int maxY = b.method_35419();
        int maxZ = b.method_35420();

        // For a rotation, the axis-aligned bounds of the turned box are reached at its corners, so
        // eight points are enough.
        class_2338[] corners = new class_2338[]{
                new class_2338(minX, minY, minZ),
                new class_2338(minX, minY, maxZ),
                new class_2338(minX, maxY, minZ),
                new class_2338(minX, maxY, maxZ),
                new class_2338(maxX, minY, minZ),
                new class_2338(maxX, minY, maxZ),
                new class_2338(maxX, maxY, minZ),
                new class_2338(maxX, maxY, maxZ)
        };

        class_2338[] transformed = new class_2338[corners.length];
        for (int i = 0; i < corners.length; i++) {
            // Each corner is pivoted on b itself, so the result is b turned in place about its own
            // centre.
            transformed[i] = transformPoint(corners[i], s, b);
        }

        // Sentinels start inverted so the first corner sets both bounds; with eight corners they
        // are always replaced.
        int newMinX = Integer.MAX_VALUE;
        int newMinY = Integer.MAX_VALUE;
        int newMinZ = Integer.MAX_VALUE;
        int newMaxX = Integer.MIN_VALUE;
        int newMaxY = Integer.MIN_VALUE;
        int newMaxZ = Integer.MIN_VALUE;

        for (class_2338 p : transformed) {
            newMinX = Math.min(newMinX, p.method_10263());
            newMinY = Math.min(newMinY, p.method_10264());
            newMinZ = Math.min(newMinZ, p.method_10260());
            newMaxX = Math.max(newMaxX, p.method_10263());
            newMaxY = Math.max(newMaxY, p.method_10264());
            newMaxZ = Math.max(newMaxZ, p.method_10260());
        }

        return new class_3341(newMinX, newMinY, newMinZ, newMaxX, newMaxY, newMaxZ);
    }

    public static class_2338 transformPoint(class_2338 p, PrintSettings s, class_3341 box) {
        // Works on block centres so a rotation about a centre that falls between blocks still
        // lands on whole blocks; the 0.5 is taken off again before flooring.
        double px = p.method_10263() + 0.5d;
        double py = p.method_10264() + 0.5d;
        double pz = p.method_10260() + 0.5d;

        // After the swap, py holds the point's third coordinate and pz its second, and the
        // rotation below acts in the px/pz plane.
        if (s.isSwapYandZ()) {
            double tmp = py;
            py = pz;
            pz = tmp;
        }

        double cx;
        double cy;
        // cy comes from the same box pair as the coordinate now held in pz:
        // method_35416/method_35419 when swapped, method_35417/method_35420 otherwise. E.g. a pair
        // of 0 and 3 gives (0 + 3 + 1) / 2 = 2.0, the centre of blocks 0..3.
        if (s.isSwapYandZ()) {
            cx = (box.method_35415() + box.method_35418() + 1) / 2.0d;
            double verticalCenter = (box.method_35417() + box.method_35420() + 1) / 2.0d;
            cy = (box.method_35416() + box.method_35419() + 1) / 2.0d;
        } else {
            cx = (box.method_35415() + box.method_35418() + 1) / 2.0d;
            double verticalCenter = (box.method_35416() + box.method_35419() + 1) / 2.0d;
            cy = (box.method_35417() + box.method_35420() + 1) / 2.0d;
        }

        // Rotation about (cx, cy): with cx = 2, cy = 1 and 90 degrees, the point (0, _, 0) has dx
        // = -1.5, dy = -0.5, so rx = 0.5, ry = -1.5, px = 2.5, pz = -0.5, and the block lands at x
        // = 2, z = -1.
        double dx = px - cx;
        double dy = pz - cy;
        double ang = (double) Math.toRadians(s.getRotation());
        double cos = Math.cos(ang);
        double sin = Math.sin(ang);
        double rx = dx * cos - dy * sin;
        double ry = dx * sin + dy * cos;
        px = cx + rx;
        pz = cy + ry;

        // Flips run after rotation and mirror about the same pivot, so the result depends on this
        // order when both are set.
        if (s.isFlipX()) {
            px = 2.0d * cx - px;
        }
        if (s.isFlipZ()) {
            pz = 2.0d * cy - pz;
        }

        // Mirrors py within the box extent on the axis it came from; e.g. a range 0..3 has width
        // 4, so py = 0.5 becomes -0.5 + 4 + 0 = 3.5 and ends at block 3.
        if (s.isNegateY()) {
            if (s.isSwapYandZ()) {
                int widthZ = box.method_35420() - box.method_35417() + 1;
                py = -py + widthZ + 2 * box.method_35417();
            } else {
                int widthY = box.method_35419() - box.method_35416() + 1;
                py = -py + widthY + 2 * box.method_35416();
            }
        }

        // Removing the centre offset and flooring turns 2.5 into 2 and -0.5 into -1; floor, unlike
        // a cast, keeps negative values correct.
        int finalX = (int) Math.floor(px - 0.5d);
        int finalY = (int) Math.floor(py - 0.5d);
        int finalZ = (int) Math.floor(pz - 0.5d);

        return new class_2338(finalX, finalY, finalZ);
    }

    /**
     * Scales about the origin, not the box centre, and Math.round rounds halves up: bounds 3 and 5
     * at scale 0.5 become 2 and 3.
     */
    public static class_3341 scaleBox(class_3341 bb, float scale) {
        return new class_3341(
                (int) Math.round(bb.method_35415() * scale),
                (int) Math.round(bb.method_35416() * scale),
                (int) Math.round(bb.method_35417() * scale),
                (int) Math.round(bb.method_35418() * scale),
                (int) Math.round(bb.method_35419() * scale),
                (int) Math.round(bb.method_35420() * scale)
        );
    }

    /**
     * Scaling runs before the geometric transform, so the rotation pivots on the scaled box.
     */
    public class_3341 transform(class_3341 id) {
        class_3341 tmp = id;
        if (hasSizeChange()) {
            tmp = scaleBox(tmp, getScale());
        }
        return transformBounds(tmp, this.source);
    }
}
