/*
 * Takes a one-time snapshot of a scan file's metadata. The constructor opens a BoxReader in
 * converted mode, copies the header, converted header and info block into final fields, and closes
 * it. Later queries answer from those fields, not from the file, so they keep describing the file
 * as it was when the object was built. A missing file, or one whose parsing throws IOException,
 * leaves the defaults with readable false. The scale and color checks decide whether the converted
 * section can be reused, and removeConvertedSection truncates it in place through a writable
 * BoxReader.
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

public class PcdReader {

    private final Path path;
    /**
     * Checked once at construction; later calls do not see the file appearing or disappearing.
     */
    private final boolean fileExists;
    /**
     * True only when BoxReader opened and parsed the file in converted mode.
     */
    private final boolean readable;

    // BoxReader fields
    private final int totalCount;
    private final ScanType scanType;
    private final boolean hasConvertedSection;
    private final int convertedPointTotal;
    private final ConvertedSettings convertedSettings;

    private final float minX, minY, minZ;
    private final float maxX, maxY, maxZ;
    private final int convMinX, convMinY, convMinZ;
    private final int convMaxX, convMaxY, convMaxZ;
    private final float convertedScale;
    private final ConvertSettings scanFileInfo;

    public PcdReader(Path path) {
        this.path = path;
        this.fileExists = Files.exists(path);

        int totalCount = 0;
        ScanType scanType = null;
        boolean hasConvertedSection = false;
        int convertedPointTotal = 0;
        ConvertedSettings convertedSettings = null;
        boolean readable = false;

        float minX=0, minY=0, minZ=0, maxX=0, maxY=0, maxZ=0;
        int convMinX=0, convMinY=0, convMinZ=0, convMaxX=0, convMaxY=0, convMaxZ=0;
        // Stays 1 when there is no converted section; matchesScale then does not look at it.
        float convertedScale = 1f;
        ConvertSettings scanFileInfo = null;

        if (fileExists) {
            try (BoxReader reader = new BoxReader(path, true)) {
                // Set before the copies; any IOException inside the block sets it back to false.
                readable = true;
                totalCount = reader.getTotalCount();
                scanType = reader.getScanType();
                minX = reader.getMinX(); minY = reader.getMinY(); minZ = reader.getMinZ();
                maxX = reader.getMaxX(); maxY = reader.getMaxY(); maxZ = reader.getMaxZ();
                hasConvertedSection = reader.hasConvertedSection();
                // Converted fields are copied only when the header exists; otherwise they keep
                // their zero defaults and a scale of 1.
                if (hasConvertedSection) {
                    convertedPointTotal = reader.getConvertedPointTotal();
                    convertedSettings = reader.getConvertedColorSettings();
                    convMinX = reader.getConvMinX(); convMinY=reader.getConvMinY(); convMinZ=reader.getConvMinZ();
                    convMaxX = reader.getConvMaxX(); convMaxY=reader.getConvMaxY(); convMaxZ=reader.getConvMaxZ();
                    convertedScale = reader.getConvertedScale();
                }
                // Null when the file has no info block, even if it is readable.
                scanFileInfo = reader.getScanFileInfo();
            } catch (IOException e) {
                readable = false;
            }
        } 
        
        this.readable = readable;
        this.totalCount = totalCount;
        this.scanType = scanType;
        this.hasConvertedSection = hasConvertedSection;
        this.convertedPointTotal = convertedPointTotal;
        this.convertedSettings = convertedSettings;

        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;

        this.convMinX = convMinX; this.convMinY = convMinY; this.convMinZ = convMinZ;
        this.convMaxX = convMaxX; this.convMaxY = convMaxY; this.convMaxZ = convMaxZ;

        this.convertedScale = convertedScale;
        this.scanFileInfo = scanFileInfo;
    }

    /**
     * Compares the float scale with an int exactly: 2.0 matches 2, while 2.5 matches no int. A
     * file without converted data matches any scale.
     */
    public boolean matchesScale(int scale) {
        if(!hasConvertedSection()) {
            return true;
        }

        return getConvertedScale() == scale;
    }

    /**
     * Discards the converted section on disk when its scale differs from the print settings. This
     * object's fields are not refreshed and still report the old section.
     */
    public void checkScale(PrintSettings printSettings) {
        if(!this.fileExists()) {
            PrintrMod.LOGGER.info("File does not exist...");
            return;
        }

        PrintrMod.LOGGER.info("Reading from old file!");

        if(this.hasConvertedSection()) {
            if(this.getConvertedScale() != printSettings.getScale()) {
                PrintrMod.LOGGER.info("Scale does NOT match.");
                this.removeConvertedSection();
            } else {
                PrintrMod.LOGGER.info("Scale matches! Using old file!");
            }
        } else {
            PrintrMod.LOGGER.info("Old file does not have a converted section!");
        }
    }

    public Path getPath() {
        return this.path;
    }

    public boolean fileExists() {
        return this.fileExists;
    }

    public boolean isReadable() {
        return this.readable;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public ScanType getScanType() {
        return this.scanType;
    }

    public boolean hasConvertedSection() {
        return this.hasConvertedSection;
    }

    /**
     * 0 => no converted section, 
     * 1 => converted section with 0 points, 
     * 2 => has points
     */
    public int getConvertedPointKind() {
        // No header gives 0, a header with a point total of 0 gives 1, and a total of 500 gives 2.
        if (!this.hasConvertedSection) {
            return 0;
        }
        return (this.convertedPointTotal > 0) ? 2 : 1;
    }

    /**
     * Checks the fields one at a time and stops at the first difference, reporting it through the
     * same message call and returning false. Floats use exact equality, so 0.5 and 0.50001 differ.
     * Both light direction and custom color arrays must have at least three entries.
     */
    public boolean checkConvertedSettings(ConvertedSettings settings) {
        if (!this.hasConvertedSection() || convertedSettings == null) {
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("File has no converted section or ColorSettings."), false);
            return false;
        }

        if (this.convertedSettings.isBlackAndWhite() != settings.isBlackAndWhite()) {
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Grayscale not the same."), false);
            return false;
        }

        if (this.convertedSettings.isCustomColor() != settings.isCustomColor()) {
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Use custom colors not the same."), false);
            return false;
        }

        if (this.convertedSettings.isAdvancedShading() != settings.isAdvancedShading()) {
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Use shading not the same."), false);
            return false;
        }

        if (this.convertedSettings.getBrightness() != settings.getBrightness()) {
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Brightness not the same: " + this.convertedSettings.getBrightness() + " != " + settings.getBrightness()), false);
            return false;
        }

        if (this.convertedSettings.getAmbient() != settings.getAmbient()) {
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Shading ratio not the same: " + this.convertedSettings.getAmbient() + " != " + settings.getAmbient()), false);
            return false;
        }

        float[] lightDir1 = this.convertedSettings.getLightDirection();
        float[] lightDir2 = settings.getLightDirection();
        // Only the first three components are compared.
        for (int i = 0; i < 3; i++) {
            if (lightDir1[i] != lightDir2[i]) {
                PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Normalized light direction not the same: " + Arrays.toString(lightDir1) + " != " + Arrays.toString(lightDir2)), false);
                return false;
            }
        }

        // Compare custom color.
        float[] customColor1 = this.convertedSettings.getCustomColor();
        float[] customColor2 = settings.getCustomColor();
        for (int i = 0; i < 3; i++) {
            if (customColor1[i] != customColor2[i]) {
                PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Custom color not the same: " + Arrays.toString(customColor1) + " != " + Arrays.toString(customColor2)), false);
                return false;
            }
        }

        return true;
    }

    /**
     * Any failure, including a missing file, is shown as a message instead of thrown, so callers
     * cannot tell whether truncation happened.
     */
    public void removeConvertedSection() {
        try {
            if (!this.fileExists()) {
                throw new IOException("File does not exist: " + path);
            }
            
            // Opened writable in converted mode, which already records where the converted section
            // starts.
            try (BoxReader editor = new BoxReader(path, true, true)) {
                editor.truncateConvertedSection();
            }
        } catch (IOException e) {
            PrintrMod.MC.field_1724.method_7353(class_2561.method_30163("Error removing converted section: " + e.getMessage()), false);
        }
    }

    public class_3341 getBounds(){
        // Casts truncate toward zero, so -2.7 becomes -2 and 3.9 becomes 3.
        return new class_3341((int)minX,(int)minY,(int)minZ,(int)maxX,(int)maxY,(int)maxZ);
    }

    public class_3341 getConvertedBounds() {
        // Null when the file had no converted header.
        if (!this.hasConvertedSection) return null;
        return new class_3341(convMinX, convMinY, convMinZ, convMaxX, convMaxY, convMaxZ);
    }

    public float getConvertedScale() {
        return convertedScale;
    }

    public ConvertedSettings getConvertedSettings() {
        return convertedSettings;
    }

    public ConvertSettings getScanFileInfo() {
        return scanFileInfo;
    }
}
