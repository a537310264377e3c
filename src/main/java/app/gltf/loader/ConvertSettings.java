/*
 * Holds the facts gathered about one loaded scan file and turns them into display text and a
 * recommended scale. A loader fills the public fields or calls the setters and add methods, and
 * setBounds supplies the bounding box. computeScale reads the bounds, pointCount and scanType, and
 * recommendedScale clamps its result. The summary methods join lists with ", " and drop the
 * trailing separator, while the details and list methods put one item per line. getDisplayLines
 * gathers the values into styled label/value lines, some of them only when an option is set or a
 * check finds a problem.
 */
package app.gltf.loader;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.SupportedFileType;

public class ConvertSettings {
    // File Information
    public SupportedFileType fileType = SupportedFileType.UNKNOWN;
    /**
     * Selects the branch in computeScale; UNKNOWN, or any type other than POINTS or TRIANGLES,
     * gives a scale of 100.
     */
    public ScanType scanType = ScanType.UNKNOWN;
    public boolean hasNormals = false;
    /**
     * Used as the divisor for the per-element volume in computeScale; zero or a negative count
     * makes it return 100.
     */
    public long pointCount = 0;
    public List<MtlReference> externalFiles;
    public boolean compressed = false;
    public boolean hasUv = false;
    public List<AxisFlip> transforms;
    public List<String> specialNotes;
    public ColorInformation colorInfo;

    //bounds (scan)
    public double minX, minY, minZ, maxX, maxY, maxZ;

    // Scale heuristics
    private double sampleSize = 0.025;
    private double maxPoints = 10000.0;
    /**
     * Multiplier applied only in the TRIANGLES branch of computeScale.
     */
    private double triangleScale = 3.0;
    /**
     * Numerator of the per-element factor k in both scale branches.
     */
    private double baseSize = 2.3;

    /**
     * The lists start empty, so the summary methods can call isEmpty on them without a null check.
     */
    public ConvertSettings(){
        this.externalFiles = new ArrayList<>();
        this.transforms = new ArrayList<>();
        this.specialNotes = new ArrayList<>();
        this.colorInfo = new ColorInformation();
    }

    /**
     * Values are widened from float to double, and min is not checked against max; a reversed axis
     * makes that size negative.
     */
    public void setBounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ){
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public ColorInformation getColorInfo() {
        return this.colorInfo;
    }

    /**
     * Each reference's toString goes on its own line, and a trailing newline is left in place.
     */
    public String externalFilesDetails() {
        if (this.externalFiles.isEmpty()) {
            return "None";
        }
        StringBuilder sb = new StringBuilder();
        for (MtlReference ef : externalFiles) {
            sb.append(ef.toString()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Names are joined with ", " and the last two characters are removed, so names a and b build
     * "a, b, " and return "a, b".
     */
    public String externalFilesSummary(){
        if (externalFiles.isEmpty()) return "None";
        StringBuilder sb = new StringBuilder();
        for (MtlReference ef : externalFiles){
            sb.append(ef.getFileName()).append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        return sb.toString();
    }

    /**
     * An empty note list returns "", so toString adds no notes line at all.
     */
    public String specialNotesText() {
        if (!this.specialNotes.isEmpty()) {
            StringBuilder specialNotesText = new StringBuilder();
            specialNotesText.append("Special Notes: ");
            for (String note : this.specialNotes) {
                specialNotesText.append(note).append("\n");
            }
            specialNotesText.append(" ");
            return specialNotesText.toString();
        }
        return "";
    }

    public String transformsSummary(){
        if (transforms.isEmpty()) return "None";
        StringBuilder sb = new StringBuilder();
        for (AxisFlip transform : transforms){
            sb.append(transform.name()).append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        return sb.toString();
    }

    /**
     * Newline form used by toString; getDisplayLines uses the comma form from transformsSummary.
     */
    public String transformsList(){
        if (transforms.isEmpty()) return "None";
        StringBuilder sb = new StringBuilder();
        for (AxisFlip transform : transforms){
            sb.append(transform.name()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Lists references for which isPresent() is false, the same test that hasMissingFiles uses, so
     * the two always agree. If every reference fails the test, nothing is appended and the
     * trailing delete gets a negative start; it is only called behind hasMissingFiles.
     */
    public String missingFilesSummary(){
        if (externalFiles.isEmpty())
            return "None";
        StringBuilder sb = new StringBuilder();
        for (MtlReference ef : externalFiles){
            if(!ef.isPresent())
                sb.append(ef.getFileName()).append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        return sb.toString();
    }

    /**
     * Stops at the first reference whose isPresent() is false.
     */
    public boolean hasMissingFiles(){
        for (MtlReference ef : externalFiles){
            if(!ef.isPresent())
                return true;
        }
        return false;
    }

    /**
     * True when either check on the color information holds; colorIssueText uses the same test.
     */
    public boolean hasColorIssue(){
        return colorInfo.isGrayscale() || colorInfo.isUniformColor();
    }

    public String colorIssueText(){
        // Black-and-white is checked first, so a file flagged both ways reports only
        // black-and-white. This reads the grayscale field, while hasColorIssue calls
        // isGrayscale().
        if (!hasColorIssue()) return "";
        if (colorInfo.grayscale) return "File appears to be Black & White.";
        return "File appears to be a single color.";
    }

    @Override
    public String toString() {
        // Uses the newline forms of the lists (externalFilesDetails, transformsList), so
        // multi-item entries span several lines.
        return "ScanFileInfo: \n" +
                "File Type: " + fileType.name() + "\n" +
                "Scan Type: " + scanType.name() + "\n" +
                "Color Information: " + this.colorInfo.toString() + "\n" +
                "Has Normals: " + hasNormals + "\n" +
                "Number of Points: " + pointCount + "\n" +
                "External Files: " + externalFilesDetails() + "\n" +
                "Is Compressed: " + compressed + "\n" +
                "Has UV: " + hasUv + "\n" +
                "Applied Transformations: " + transformsList() + "\n" +
                specialNotesText();
    }

    /**
     * Matches the enum constant's name without regard to case, so TRIANGLES gives "3D Model" and
     * POINTS gives "Point Cloud".
     */
    public String scanTypeName(){
        if (scanType.name().equalsIgnoreCase("triangles")){
            return "3D Model";
        } else if (scanType.name().equalsIgnoreCase("points")) {
            return "Point Cloud";
        }
        return "Unknown";
    }

    /**
     * Lines are added in a fixed order. Advanced details are checked separately at two points, so
     * those lines stay in their places. Missing files and color issue lines appear only when their
     * checks pass, and their values use a different style constant from the other values.
     */
    public List<class_2561> getDisplayLines() {
        List<class_2561> lines = new ArrayList<>();

        //Formatting
        class_124 colorLabel = class_124.field_1080;
        // This local shadows the colorInfo field, so the field must be reached as this.colorInfo
        // inside this method.
        class_124 colorInfo = class_124.field_1075;

        // File Type
        lines.add(class_2561.method_43473()
                .method_27693("File Type: ").method_27692(colorLabel)
                .method_10852(class_2561.method_43470(fileType.name()).method_27692(colorInfo))
        );

        // Scan Type
        lines.add(class_2561.method_43473()
                .method_27693("Scan Type: ").method_27692(colorLabel)
                .method_10852(class_2561.method_43470(this.scanTypeName()).method_27692(colorInfo))
        );

        //Rec Scale
        lines.add(class_2561.method_43473()
                .method_27693("Recommended Scale: ").method_27692(colorLabel)
                .method_10852(class_2561.method_43470(NumberFormat.getInstance().format(this.recommendedScale())).method_27692(colorInfo))
        );

        //Max Dim
        lines.add(class_2561.method_43473()
                .method_27693("Max Dim: ").method_27692(colorLabel)
                .method_10852(class_2561.method_43470(NumberFormat.getInstance().format(this.maxDimension())).method_27692(colorInfo))
        );

        // The option is read again on each call, so the lines follow the current setting whenever
        // they are rebuilt.
        if (PrintrMod.getOptionsHandler().isShowAdvancedDetails()) {
            // Color Information
            lines.add(class_2561.method_43473()
                    .method_27693("Color Information: ").method_27692(colorLabel)
                    .method_10852(class_2561.method_43470(this.colorInfo.describe()).method_27692(colorInfo))
            );

            // Has Normals
            lines.add(class_2561.method_43473()
                    .method_27693("Has Normals: ").method_27692(colorLabel)
                    .method_10852(class_2561.method_43470(String.valueOf(hasNormals)).method_27692(colorInfo))
            );
        }

        // Number of Points
        lines.add(class_2561.method_43473()
                .method_27693("Number of Points: ").method_27692(colorLabel)
                .method_10852(class_2561.method_43470(NumberFormat.getInstance().format(pointCount)).method_27692(colorInfo))
        );

        //Missing files
        if(hasMissingFiles())
            lines.add(class_2561.method_43473()
                    .method_27693("Missing Files: ").method_27692(colorLabel)
                    .method_10852(class_2561.method_43470(missingFilesSummary()).method_27692(class_124.field_1061))
            );

        //Color Issue
        if (hasColorIssue())
            lines.add(class_2561.method_43473()
                    .method_27693("Potential Color Issue: ").method_27692(colorLabel)
                    .method_10852(class_2561.method_43470(colorIssueText()).method_27692(class_124.field_1061))
            );

        // External Files
        lines.add(class_2561.method_43473()
                .method_27693("External Files: ").method_27692(colorLabel)
                .method_10852(class_2561.method_43470(externalFilesSummary()).method_27692(colorInfo))
        );

        // A second check of the same option places the compression, UV and transform lines after
        // External Files.
        if (PrintrMod.getOptionsHandler().isShowAdvancedDetails()) {
            // Is Compressed
            lines.add(class_2561.method_43473()
                    .method_27693("Is Compressed: ").method_27692(colorLabel)
                    .method_10852(class_2561.method_43470(String.valueOf(compressed)).method_27692(colorInfo))
            );

            // Has UV
            lines.add(class_2561.method_43473()
                    .method_27693("Has UV: ").method_27692(colorLabel)
                    .method_10852(class_2561.method_43470(String.valueOf(hasUv)).method_27692(colorInfo))
            );

            lines.add(class_2561.method_43473()
                    .method_27693("Applied Transformations: ").method_27692(colorLabel)
                    .method_10852(class_2561.method_43470(transformsSummary()).method_27692(colorInfo))
            );
        }

        return lines;
    }

    public void setPointCount(long i){
        this.pointCount = i;
    }

    public void addExternalFile(MtlReference mtlReference) {
        this.externalFiles.add(mtlReference);
    }

    public void addTransform(AxisFlip transform){
        this.transforms.add(transform);
    }

    public void addSpecialNote(String specialNote){
        this.specialNotes.add(specialNote);
    }

    public void setFileType(SupportedFileType type) {
        this.fileType = type;
    }

    public void setScanType(ScanType scanType){
        this.scanType = scanType;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setHasNormals(boolean hasNormals) {
        this.hasNormals = hasNormals;
    }

    public void setHasUv(boolean hasUv) {
        this.hasUv = hasUv;
    }

    public void markHasNormals() {
        this.hasNormals = true;
    }

    public void markHasUv() {
        this.hasUv = true;
    }
    /**
     * Sizes are max minus min per axis, so reversed bounds give negative sizes.
     */
    public double sizeX() { return maxX - minX; }
    public double sizeY() { return maxY - minY; }
    public double sizeZ() { return maxZ - minZ; }
    /**
     * The largest extent; it appears on the Max Dim line and multiplies k in both scale branches.
     */
    public double maxDimension() {
        return Math.max(sizeX(), Math.max(sizeY(), sizeZ()));
    }
    public double volume() { return sizeX() * sizeY() * sizeZ(); }
    /**
     * The cube root of volume per point acts as the spacing between elements. With bounds of
     * 10x10x10 (V=1000) and 1,000,000 POINTS, avgSpacing is 0.1. expectedPoints is
     * 1e6*0.025^3/1000 = 0.015625, whose cube root is 0.25. finalSpacing is then 0.4, k = 2.3/0.4
     * = 5.75, and the scale is 10*5.75 = 57.5, which rounds to 58.
     */
    private int computeScale() {
        double xSize = maxX - minX;
        double ySize = maxY - minY;
        double zSize = maxZ - minZ;
        double bbVolume = xSize * ySize * zSize;
        double maxDim   = Math.max(xSize, Math.max(ySize, zSize));
        // Checked before either branch because the later divisions and cube roots need a positive
        // volume and count. A flat box (one size zero), or one axis reversed, returns 100 here.
        if (bbVolume <= 0 || pointCount <= 0) {
            return 100;
        }
        if (scanType == ScanType.POINTS) {
            double avgSpacing = Math.cbrt(bbVolume / pointCount);
            double expectedPoints = pointCount * Math.pow(sampleSize, 3.0) / bbVolume;
            // Capping at 1 means dense clouds widen the spacing, while sparse clouds (expected of
            // 1 or more) keep avgSpacing unchanged.
            double downsampleFactor = Math.min(1.0, expectedPoints);
            double finalSpacing = avgSpacing / Math.cbrt(downsampleFactor);
            double k = baseSize / finalSpacing;
            double scale = maxDim * k;
            return (int) Math.round(scale < 1.0 ? 1.0 : scale);
        } else if (scanType == ScanType.TRIANGLES) {
            // Example: bounds of 200x100x50 (V=1,000,000) with 1000 points give an element size of
            // 10. Then k = 0.23, and the scale is 200*0.23*3 = 138.
            double avgElementSize = Math.cbrt(bbVolume / pointCount);
            double k = baseSize / avgElementSize;
            // Capping k at 1 keeps small, dense meshes at no more than maxDim*triangleScale.
            if (k > 1.0) {
                k = 1.0;
            }
            double scale = maxDim * k * triangleScale;
            return (int) Math.round(scale < 1.0 ? 1.0 : scale);
        } else {
            return 100;
        }
    }

    /**
     * Clamps to 100..850, so 58 becomes 100, 138 stays 138 and 2000 becomes 850.
     */
    public int recommendedScale() {
        int scale = computeScale();
        return Math.max(100, Math.min(850, scale));
    }

    public double getSampleSize() {
        return sampleSize;
    }

    /**
     * Not range-checked. A zero sample size makes the downsample factor 0 and k 0, so the scale
     * ends at 100.
     */
    public void setSampleSize(double sampleSize) {
        this.sampleSize = sampleSize;
    }

    public double getBaseSize() {
        return baseSize;
    }

    public void setBaseSize(double baseSize) {
        this.baseSize = baseSize;
    }

    public double getMaxPoints() {
        return maxPoints;
    }

    public void setMaxPoints(double maxPoints) {
        this.maxPoints = maxPoints;
    }

    public double getTriangleScale() {
        return triangleScale;
    }

    public void setTriangleScale(double triangleScale) {
        this.triangleScale = triangleScale;
    }
}
