/*
 * Holds one conversion error together with its start and end indices and the line and column where
 * it was found.
 */
package app.gltf.loader;

@ClientOnly
class ErrorRecord {
    final ConversionError error;
    final int startIndex;
    final int endIndex;
    final int line;
    final int column;

    public ErrorRecord(ConversionError error, int startIndex, int endIndex, int line, int column) {
        this.error = error;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.line = line;
        this.column = column;
    }
}
