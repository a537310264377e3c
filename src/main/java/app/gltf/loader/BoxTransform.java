/*
 * Maps integer block boxes and positions through a print's placement settings: an optional Y/Z
 * swap, a rotation about the vertical axis through the box center, X and Z mirroring and a
 * vertical flip. transformBox sends all eight corners through transformPos against the untouched
 * box and returns their min/max bounds, so a rotated box still encloses every moved corner. When
 * the two settings' scales differ, apply first rescales the box by their ratio, then transforms
 * the scaled box with the from settings.
 */
package app.gltf.loader;

import net.minecraft.class_2338;
import net.minecraft.class_3341;

public class BoxTransform {
    private PrintSettings from;
    private PrintSettings to;

    public BoxTransform(PrintSettings from, PrintSettings to) {
        this.from = from;
        this.to = to;
    }

    public PrintSettings getFrom() {
        return from;
    }
    public PrintSettings getTo() {
        return to;
    }

    /**
     * This is an exact float comparison, so any difference at all counts as a resize.
     */
    public boolean isResized() {
        return from.getScale() != to.getScale();
    }

    /**
     * Ratio of target to source scale: from 2 and to 4 gives 2.0. A zero source scale gives
     * Infinity or NaN, not an exception.
     */
    public float getScale() {
        return to.getScale() / from.getScale();
    }

    public static class_3341 transformBox(class_3341 original, PrintSettings settings) {
        int minX = original.method_35415();
        int minY = original.method_35416();
        int minZ = original.method_35417();
        int maxX = original.method_35418();
        int maxY = original.method_35419();
        int maxZ = original.method_35420();
        class_2338[] corners = {
                new class_2338(minX, minY, minZ),
                new class_2338(minX, minY, maxZ),
                new class_2338(minX, maxY, minZ),
                new class_2338(minX, maxY, maxZ),
                new class_2338(maxX, minY, minZ),
                new class_2338(maxX, minY, maxZ),
                new class_2338(maxX, maxY, minZ),
                new class_2338(maxX, maxY, maxZ)
        };
        class_2338[] newCorners = new class_2338[corners.length];
        for (int i = 0; i < corners.length; i++) {
            // Every corner is moved against original, not a partly moved box, so all eight share
            // one center.
            newCorners[i] = transformPos(corners[i], settings, original);
        }

        int finalMinX = Integer.MAX_VALUE, finalMinY = Integer.MAX_VALUE, finalMinZ = Integer.MAX_VALUE;
        int finalMaxX = Integer.MIN_VALUE, finalMaxY = Integer.MIN_VALUE, finalMaxZ = Integer.MIN_VALUE;

        for (class_2338 p : newCorners) {
            finalMinX = Math.min(finalMinX, p.method_10263());
            finalMinY = Math.min(finalMinY, p.method_10264());
            finalMinZ = Math.min(finalMinZ, p.method_10260());
            finalMaxX = Math.max(finalMaxX, p.method_10263());
            finalMaxY = Math.max(finalMaxY, p.method_10264());
            finalMaxZ = Math.max(finalMaxZ, p.method_10260());
        }

        return new class_3341(finalMinX, finalMinY, finalMinZ, finalMaxX, finalMaxY, finalMaxZ);
    }

    public static class_2338 transformPos(class_2338 pos, PrintSettings settings, class_3341 originalBox) {
        // Work on block centers: a block at x 0 becomes 0.5, and the final floor of x minus 0.5
        // turns it back into 0.
        double x = pos.method_10263() + 0.5;
        double y = pos.method_10264() + 0.5;
        double z = pos.method_10260() + 0.5;

        if (settings.isSwapYandZ()) {
            double temp = y;
            y = z;
            z = temp;
        }

        double centerX, centerY, centerZ;
        // After the swap, y holds the old z value, so the center's y and z come from the box's z
        // and y ranges to keep each axis with its own extent.
        if (settings.isSwapYandZ()) {
            centerX = (originalBox.method_35415() + originalBox.method_35418() + 1) / 2.0;
            centerY = (originalBox.method_35417() + originalBox.method_35420() + 1) / 2.0;
            centerZ = (originalBox.method_35416() + originalBox.method_35419() + 1) / 2.0;
        } else {
            // The center of a span from min to max counts both ends: x from 0 to 3 gives (0+3+1)/2
            // = 2.0, the middle of four blocks.
            centerX = (originalBox.method_35415() + originalBox.method_35418() + 1) / 2.0;
            centerY = (originalBox.method_35416() + originalBox.method_35419() + 1) / 2.0;
            centerZ = (originalBox.method_35417() + originalBox.method_35420() + 1) / 2.0;
        }

        double dx = x - centerX;
        double dz = z - centerZ;
        // The rotation turns dx and dz about the center in the x-z plane and leaves y alone.
        double rad = Math.toRadians(settings.getRotation());
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double rotX = dx * cos - dz * sin;
        double rotZ = dx * sin + dz * cos;
        x = centerX + rotX;
        z = centerZ + rotZ;

        // Mirroring reflects through the center: with centerX 2.0, x 0.5 becomes 3.5, so block 0
        // lands on block 3.
        if (settings.isFlipX()) {
            x = 2 * centerX - x;
        }
        if (settings.isFlipZ()) {
            z = 2 * centerZ - z;
        }

        if (settings.isNegateY()) {
            // Y is mirrored within the box's vertical span, so with minimum 0 and height 4, y of
            // 0.5 becomes 3.5; with minimum 64 it stays in 64..67, as 64.5 becomes 67.5.
            double yDim = settings.isSwapYandZ() ? (originalBox.method_35420() - originalBox.method_35417() + 1)
                    : (originalBox.method_35419() - originalBox.method_35416() + 1);
            double yMin = settings.isSwapYandZ() ? originalBox.method_35417() : originalBox.method_35416();
            y = -y + yDim + 2 * yMin;
        }

        // Math.floor keeps negative results right: a shifted value of -0.7 floors to -1, where an
        // int cast would truncate it to 0.
        int newX = (int) Math.floor(x - 0.5);
        int newY = (int) Math.floor(y - 0.5);
        int newZ = (int) Math.floor(z - 0.5);
        return new class_2338(newX, newY, newZ);
    }

    /**
     * Multiplies each bound by scale and rounds, so with scale 0.5 a bound of 3 becomes round(1.5)
     * = 2 and a bound of 7 becomes round(3.5) = 4.
     */
    public static class_3341 scaleBox(class_3341 original, float scale) {
        return new class_3341(
                (int) Math.round(original.method_35415() * scale),
                (int) Math.round(original.method_35416() * scale),
                (int) Math.round(original.method_35417() * scale),
                (int) Math.round(original.method_35418() * scale),
                (int) Math.round(original.method_35419() * scale),
                (int) Math.round(original.method_35420() * scale)
        );
    }

    public class_3341 apply(class_3341 original) {
        class_3341 box = original;
        if (isResized()) {
            float scale = getScale();
            box = scaleBox(original, scale);
        }
        return transformBox(box, from);
    }
}
