/*
 * Reads a converted-section file once, in the constructor, through ConvertedSectionReader and
 * keeps its header values in final fields. The other methods compare those values with a requested
 * scale or with color settings. If the file is missing or the read throws IOException, the fields
 * keep their defaults: zero, null, false, and a scale of 1. removeConvertedSection and
 * checkAgainstSettings reopen the file and truncate it on disk. The stored fields are never
 * refreshed, so a state object still describes the file as it was when the object was built.
 */
package app.gltf.loader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.class_2561;
import net.minecraft.class_3341;
import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.files.utils.ScanType;

public class ConvertedSectionState {
    private final Path path;
    /**
     * Checked only once, at construction, so a file created or deleted later is not reflected
     * here.
     */
    private final boolean exists;
    /**
     * True only when the reader opened and every read below finished without an IOException.
     */
    private final boolean loaded;
    private final int dataVersion;
    private final ScanType primitiveType;
    private final boolean hasConvertedSection;
    private final int sectionLevel;
    private final ConvertedSettings colorSettings;

    private final float boxMinX, boxMinY, boxMinZ;
    private final float boxMaxX, boxMaxY, boxMaxZ;
    private final int sectionMinX, sectionMinY, sectionMinZ;
    private final int sectionMaxX, sectionMaxY, sectionMaxZ;

    private final float scale;
    private final ConversionMetadata metadata;

    public ConvertedSectionState(Path path) {
        this.path = path;
        this.exists = Files.exists(path);

        // Defaults
        int dataVersion = 0;
        ScanType primitiveType = null;
        boolean hasConverted = false;
        int sectionLevel = 0;
        ConvertedSettings colorSettings = null;
        boolean loaded = false;

        float boxMinX = 0F, boxMinY = 0F, boxMinZ = 0F;
        float boxMaxX = 0F, boxMaxY = 0F, boxMaxZ = 0F;

        int sectionMinX = 0, sectionMinY = 0, sectionMinZ = 0;
        int sectionMaxX = 0, sectionMaxY = 0, sectionMaxZ = 0;

        // Defaults to 1 rather than 0, so a file without a converted section still reports a
        // usable scale.
        float scale = 1F;
        ConversionMetadata metadata = null;

        if (this.exists) {
            try (ConvertedSectionReader reader = new ConvertedSectionReader(path, true)) {
                loaded = true;
                dataVersion = reader.getTotalCount();
                primitiveType = reader.getPrimitiveType();

                boxMinX = reader.getBoxMinX();
                boxMinY = reader.getBoxMinY();
                boxMinZ = reader.getBoxMinZ();
                boxMaxX = reader.getBoxMaxX();
                boxMaxY = reader.getBoxMaxY();
                boxMaxZ = reader.getBoxMaxZ();

                hasConverted = reader.hasConvertedSection();

                // The section-only values are read only when a converted section is present;
                // otherwise they keep the defaults of zeros, null settings and scale 1.
                if (hasConverted) {
                    sectionLevel = reader.getConvertedTotal();
                    colorSettings = reader.getColorSettings();
                    sectionMinX = reader.getBoxMinX();
                    sectionMinY = reader.getBoxMinY();
                    sectionMinZ = reader.getBoxMinZ();
                    sectionMaxX = reader.getBoxMaxX();
                    sectionMaxY = reader.getBoxMaxY();
                    sectionMaxZ = reader.getBoxMaxZ();
                    scale = reader.getConvertedScale();
                }

                metadata = reader.getMetadata();
            } catch (IOException e) {
                // Values read before the failure stay in the locals and are still stored below, so
                // only isLoaded tells a complete read from a partial one.
                loaded = false;
            }
        }

        this.loaded = loaded;
        this.dataVersion = dataVersion;
        this.primitiveType = primitiveType;
        this.hasConvertedSection = hasConverted;
        this.sectionLevel = sectionLevel;
        this.colorSettings = colorSettings;

        this.boxMinX = boxMinX;
        this.boxMinY = boxMinY;
        this.boxMinZ = boxMinZ;
        this.boxMaxX = boxMaxX;
        this.boxMaxY = boxMaxY;
        this.boxMaxZ = boxMaxZ;

        this.sectionMinX = sectionMinX;
        this.sectionMinY = sectionMinY;
        this.sectionMinZ = sectionMinZ;
        this.sectionMaxX = sectionMaxX;
        this.sectionMaxY = sectionMaxY;
        this.sectionMaxZ = sectionMaxZ;

        this.scale = scale;
        this.metadata = metadata;
    }


    /**
     * With no converted section any scale is accepted. Otherwise the stored float must exactly
     * equal the requested int: a stored 4.0 matches a request of 4, and 4.5 does not.
     */
    public boolean matchesScale(int requestedScale) {
        if (!this.hasConvertedSection())
            return true;

        float existingScale = getScale();
        return existingScale == (requestedScale + 0f);
    }

    /**
     * If a converted section exists and its scale differs from the settings, the file is truncated
     * on disk. This object keeps reporting the old section afterwards.
     */
    public void checkAgainstSettings(PrintSettings settings) {
        if (!exists()) {
            ModContext.LOGGER.info("File does not exist...");
            return;
        }

        ModContext.LOGGER.info("Reading from old file!");

        if (hasConvertedSection()) {
            float existingScale = getScale();
            float newScale = settings.getScale() + 0f;
            if (existingScale != newScale) {
                ModContext.LOGGER.info("Scale does NOT match.");
                removeConvertedSection();
            } else {
                ModContext.LOGGER.info("Scale matches! Using old file!");
            }
        } else
            ModContext.LOGGER.info("Old file does not have a converted section!");

    }


    public Path getPath() {
        return path;
    }

    public boolean exists() {
        return exists;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public ScanType getPrimitiveType() {
        return primitiveType;
    }

    public boolean hasConvertedSection() {
        return hasConvertedSection;
    }

    // 0 = no converted section, 1 = section without level, 2 = section with level
    public int getSectionVersion() {
        if (!hasConvertedSection) return 0;
        // sectionLevel holds the reader's converted total, so any positive total gives 2. For
        // example, 3 gives 2 and 0 gives 1.
        return sectionLevel > 0 ? 2 : 1;
    }

    /**
     * Fields are checked in a fixed order, and only the first mismatch is reported through
     * ModContext.client.field_1724.method_7353 before returning false. Floats are compared with
     * !=, so even tiny differences fail.
     */
    public boolean matchesColorSettings(ConvertedSettings other) {
        if (!this.hasConvertedSection() || this.colorSettings == null) {
            ModContext.client.field_1724.method_7353(class_2561.method_30163("File has no converted section or ColorSettings."), false);
            return false;
        }

        if (colorSettings.isBlackAndWhite() != other.isBlackAndWhite()) {
            ModContext.client.field_1724.method_7353(class_2561.method_30163("Grayscale not the same."), false);
            return false;
        }

        if (colorSettings.isCustomColor() != other.isCustomColor()) {
            ModContext.client.field_1724.method_7353(class_2561.method_30163("Use custom colors not the same."), false);
            return false;
        }

        if (colorSettings.isAdvancedShading() != other.isAdvancedShading()) {
            ModContext.client.field_1724.method_7353(class_2561.method_30163("Use shading not the same."), false);
            return false;
        }

        if (colorSettings.getBrightness() != other.getBrightness()) {
            ModContext.client.field_1724.method_7353(class_2561.method_30163("Brightness not the same: " + colorSettings.getBrightness() + " != " + other.getBrightness()), false);
            return false;
        }

        if (colorSettings.getAmbient() != other.getAmbient()) {
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Shading ratio not the same: " + colorSettings.getAmbient() + " != " + other.getAmbient()), false);
            return false;
        }

        // Array comparisons
        float[] dir1 = colorSettings.getLightDirection();
        float[] dir2 = other.getLightDirection();
        // Only the first three components are compared, so both arrays must have at least three
        // elements.
        for (int i = 0; i < 3; i++) {
            if (dir1[i] != dir2[i]) {
                ModContext.client.field_1724.method_7353(class_2561.method_30163("Normalized light direction not the same: " + Arrays.toString(dir1) + " != " + Arrays.toString(dir2)), false);
                return false;
            }
        }

        float[] color1 = colorSettings.getCustomColor();
        float[] color2 = other.getCustomColor();
        for (int i = 0; i < 3; i++) {
            if (color1[i] != color2[i]) {
                ModContext.client.field_1724.method_7353(class_2561.method_30163("Custom color not the same: " + Arrays.toString(color1) + " != " + Arrays.toString(color2)), false);
                return false;
            }
        }

        return true;
    }

    public void removeConvertedSection() {
        try {
            // A missing file goes through the same message path as an I/O error, so no exception
            // leaves this method.
            if (!exists()) throw new IOException("File does not exist: " + path);
            // The reader is opened with an extra third flag, and try-with-resources closes it
            // after the truncation.
            try (ConvertedSectionReader reader = new ConvertedSectionReader(path, true, true)) {
                reader.truncateToRaw();
            }
        } catch (IOException e) {
            ModContext.client.field_1724.method_7353(class_2561.method_30163("Error removing converted section: " + e.getMessage()), false);
        }
    }

    public class_3341 getBoundingBox() {
        // The int casts truncate toward zero: 3.9 becomes 3 and -0.7 becomes 0.
        return new class_3341((int) boxMinX, (int) boxMinY, (int) boxMinZ, (int) boxMaxX, (int) boxMaxY, (int) boxMaxZ);
    }

    public class_3341 getSectionBox() {
        // Returns null rather than an empty box when there is no converted section.
        if (!hasConvertedSection) return null;
        return new class_3341(sectionMinX, sectionMinY, sectionMinZ, sectionMaxX, sectionMaxY, sectionMaxZ);
    }

    public float getScale() {
        return scale;
    }

    public ConvertedSettings getColorSettings() {
        return colorSettings;
    }

    public ConversionMetadata getMetadata() {
        return metadata;
    }

}
