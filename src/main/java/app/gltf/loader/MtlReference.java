/*
 * Plain holder for one referenced external file: its name, its type and whether it was found,
 * readable through the public fields or through the matching getters and setters.
 */
package app.gltf.loader;

public class MtlReference {
    public String fileName = "UNKNOWN";
    public String fileType = "UNKNOWN";
    public boolean isPresent = false;

    public MtlReference(String fileName, String fileType, boolean isPresent) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.isPresent = isPresent;
    }

    @Override
    public String toString() {
        // The label is ExternalFileReference rather than the class name, and describe gives the
        // same three values without braces.
        return "ExternalFileReference{" +
                " File Name = '" + fileName + '\'' +
                ", File Type = '" + fileType + '\'' +
                ", isPresent = " + isPresent +
                " }";
    }

    public String describe() {
        return "File Name: " + fileName + ", File Type: " + fileType + ", Present: " + isPresent;
    }

    /**
     * Leaves every field at its declared default: both strings "UNKNOWN" and isPresent false.
     */
    public MtlReference() {

    }


    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public boolean isPresent() {
        return isPresent;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setPresent(boolean isPresent) {
        this.isPresent = isPresent;
    }
}
