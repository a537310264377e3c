/*
 * Mutable record of a file name, type and presence flag, with toString for debugging and describe
 * for plain display text.
 */
package app.gltf.loader;

public class ExternalFileReference {
    /**
     * These defaults hold only after the no-argument constructor; the full constructor overwrites
     * all three, null included.
     */
    public String fileName = "UNKNOWN";
    public String fileType = "UNKNOWN";
    public boolean present = false;
    public ExternalFileReference(String fileName, String fileType, boolean present) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.present = present;
    }
    @Override
    public String toString() {
        return "ExternalFileReference{ " +
                 "File Name = '" + fileName + '\'' +
                ", File Type = '" + fileType + '\'' +
                ", isPresent = " + present +
                " }";

    }
    /**
     * Gives the same three values as toString, but as "Label: value" pairs without quotes or
     * braces.
     */
    public String describe() {
        return "File Name: " + fileName +
                ", File Type: " + fileType +
                ", Present: " + present;
    }
    public ExternalFileReference() {
    }
    public String getFileName() {
        return fileName;
    }
    public String getFileType() {
        return fileType;
    }
    public boolean isPresent() {
        return present;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    public void setPresent(boolean present) {
        this.present = present;
    }
}
