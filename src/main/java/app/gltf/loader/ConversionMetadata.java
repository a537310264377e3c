/*
 * Collects what a file conversion found out: format, scan type, normal and UV flags, point count,
 * referenced material files, applied axis flips, notes and color settings. Loading code fills it
 * through the setters, enable and add methods or the public fields; the formatting methods read
 * that same state to build one multiline string in toString or labeled class_2561 lines in
 * buildSummaryText.
 */
package app.gltf.loader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;

import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.ScanType;

public class ConversionMetadata {
    /**
     * Format and scan type start as UNKNOWN and stay so until a setter runs; both outputs print
     * their enum names.
     */
    public FileFormat fileFormat = FileFormat.UNKNOWN;
    public ScanType primitiveType = ScanType.UNKNOWN;
    public boolean hasNormals = false;
    public long pointCount = 0;
    /**
     * Referenced files in insertion order; duplicates are kept and listed twice.
     */
    public List<MtlReference> externalFiles;
    public boolean compressed = false;
    public boolean hasUv = false;
    public List<AxisFlip> transforms;
    public List<String> notes;
    public ColorInformation colorSettings;

    /**
     * Creates every list and the color settings up front, so the formatting methods can iterate
     * and dereference without null checks as long as callers do not assign null to these public
     * fields.
     */
    public ConversionMetadata() {
        externalFiles = new ArrayList<>();
        transforms = new ArrayList<>();
        notes = new ArrayList<>();
        colorSettings = new ColorInformation();
    }

    public ColorInformation getColorInformation() {
        return this.colorSettings;
    }

    /**
     * Used by toString: one reference per line via its toString, so a non-empty result ends with a
     * newline and the next label starts on a fresh line.
     */
    public String formatExternalFiles() {
        if (externalFiles.isEmpty()) {
            return "None";
        } else {
            StringBuilder sb = new StringBuilder();
            for (MtlReference reference : externalFiles) {
                sb.append(reference.toString());
                sb.append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Joins names with ", " and then deletes the last two characters; for a.mtl and b.mtl the
     * builder holds "a.mtl, b.mtl, " and becomes "a.mtl, b.mtl". The empty check must come first,
     * since deleting from an empty builder would throw.
     */
    public String externalFileNames() {
        if (externalFiles.isEmpty()) {
            return "None";
        } else {
            StringBuilder sb = new StringBuilder();
            for (MtlReference reference : externalFiles) {
                sb.append(reference.getFileName());
                sb.append(", ");
            }
            sb.delete(sb.length() - 2, sb.length());
            return sb.toString();
        }
    }


    /**
     * Returns an empty string without notes, so toString's final placeholder adds nothing;
     * otherwise "Special Notes: " is followed by each note on its own line and one trailing space.
     */
    public String notesText() {
        if (!notes.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Special Notes: ");
            for (String note : notes) {
                sb.append(note);
                sb.append("\n");
            }
            sb.append(" ");
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Same join-and-trim scheme as externalFileNames, using each AxisFlip's enum name; feeds the
     * single-line summary entry.
     */
    public String transformNames() {
        if (transforms.isEmpty()) {
            return "None";
        } else {
            StringBuilder sb = new StringBuilder();
            for (AxisFlip axisTransform : transforms) {
                sb.append(axisTransform.name());
                sb.append(", ");
            }
            sb.delete(sb.length() - 2, sb.length());
            return sb.toString();
        }
    }

    /**
     * One enum name per line with a trailing newline, for the multiline toString layout.
     */
    public String transformLines() {
        if (transforms.isEmpty()) {
            return "None";
        } else {
            StringBuilder sb = new StringBuilder();
            for (AxisFlip axisTransform : transforms) {
                sb.append(axisTransform.name());
                sb.append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Stops at the first reference whose isPresent is false; an empty list yields false.
     */
    public boolean hasMissingFiles() {
        for (MtlReference reference : externalFiles) {
            if (!reference.isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Color counts as present whenever its format is anything but UNKNOWN, whatever else the color
     * settings hold.
     */
    public boolean hasColorData() {
        return colorSettings.colorFormat != ColorFormat.UNKNOWN;
    }

    @Override
    public String toString() {
        // The \s escape keeps the space after the header that a text block would otherwise strip;
        // the ten placeholders are filled in order, and the file and transform lists may span
        // several lines.
        return """
                ScanFileInfo:\s
                File Type: %s
                Scan Type: %s
                Color Information: %s
                Has Normals: %s
                Number of Points: %s
                External Files: %s
                Is Compressed: %s
                Has UV: %s
                Applied Transformations: %s
                %s""".formatted(
                fileFormat.name(),
                primitiveType.name(),
                colorSettings.toString(),
                hasNormals,
                pointCount,
                formatExternalFiles(),
                compressed,
                hasUv,
                transformLines(),
                notesText()
        );
    }

    /**
     * Builds nine lines in toString's order but without the notes; list fields use the
     * comma-joined forms so each stays on one line. Each line appends its label with mainColor,
     * then adds the value as a separate class_2561 formatted with valueColor through method_10852.
     */
    public List<class_2561> buildSummaryText() {
        List<class_2561> content = new ArrayList<>();
        class_124 mainColor = class_124.field_1080;
        class_124 valueColor = class_124.field_1075;

        // File Type: fileFormat.name()
        content.add(class_2561.method_43473()
                .method_27693("File Type: ")
                .method_27692(mainColor)
                .method_10852(class_2561.method_43470(fileFormat.name())
                        .method_27692(valueColor)));

        // Scan Type: primitiveType.name()
        content.add(class_2561.method_43473()
                .method_27693("Scan Type: ")
                .method_27692(mainColor)
                .method_10852(class_2561.method_43470(primitiveType.name())
                        .method_27692(valueColor)));

        // Color Information: colorSettings.describe()
        content.add(class_2561.method_43473()
                .method_27693("Color Information: ")
                .method_27692(mainColor)
                .method_10852(class_2561.method_43470(colorSettings.describe())
                        .method_27692(valueColor)));

        // Has Normals: hasNormals
        content.add(class_2561.method_43473()
                .method_27693("Has Normals: ")
                .method_27692(mainColor)
                .method_10852(class_2561.method_43470(String.valueOf(hasNormals))
                        .method_27692(valueColor)));

        // Number of Points: pointCount
        content.add(class_2561.method_43473()
                .method_27693("Number of Points: ")
                .method_27692(mainColor)
                .method_10852(class_2561.method_43470(String.valueOf(pointCount))
                        .method_27692(valueColor)));

        // External Files: (comma separated list on one line)
        content.add(class_2561.method_43473()
                .method_27693("External Files: ")
                .method_27692(mainColor)
                .method_10852(class_2561.method_43470(externalFileNames())
                        .method_27692(valueColor)));

        // Is Compressed: compressed
        content.add(class_2561.method_43473()
                .method_27693("Is Compressed: ")
                .method_27692(mainColor)
                .method_10852(class_2561.method_43470(String.valueOf(compressed))
                        .method_27692(valueColor)));

        // Has UV: hasUv
        content.add(class_2561.method_43473()
                .method_27693("Has UV: ")
                .method_27692(mainColor)
                .method_10852(class_2561.method_43470(String.valueOf(hasUv))
                        .method_27692(valueColor)));

        // Applied Transformations: (comma separated list on one line)
        content.add(class_2561.method_43473()
                .method_27693("Applied Transformations: ")
                .method_27692(mainColor)
                .method_10852(class_2561.method_43470(transformNames())
                        .method_27692(valueColor)));
        return content;
    }

    public void setPointCount(long pointCount) {
        this.pointCount = pointCount;
    }

    public void addExternalFile(MtlReference matLib) {
        externalFiles.add(matLib);
    }

    public void addTransform(AxisFlip transform) {
        transforms.add(transform);
    }

    public void addNote(String note) {
        notes.add(note);
    }

    public void setFileFormat(FileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }

    public void setPrimitiveType(ScanType primitiveType) {
        this.primitiveType = primitiveType;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setHasNormals(boolean hasNormals) {
        this.hasNormals = hasNormals;
    }

    /**
     * Sets hasUv; enableUv below is the one-way form that only sets it to true.
     */
    public void setHasTextureCoordinates(boolean hasUv) {
        this.hasUv = hasUv;
    }

    /**
     * Turns the flag on only; use setHasNormals to clear it.
     */
    public void enableNormals() {
        this.hasNormals = true;
    }

    public void enableUv() {
        this.hasUv = true;
    }
}
