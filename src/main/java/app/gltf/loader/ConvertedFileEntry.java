package app.gltf.loader;

import shop.dream.blockprintr.convert.ConvertedPrint;

/**
 * One row of the HUD's converted-files column: the {@code .printr} file name, the print the
 * convert handler recorded for it and a reader of the file's header.
 */
@ClientOnly
public class ConvertedFileEntry {
    public final String filename;
    public final ConvertedPrint print;
    public final PcdReader reader;

    /**
     * The three values are stored as given; nothing is checked or derived.
     */
    public ConvertedFileEntry(String filename, ConvertedPrint print, PcdReader reader) {
        this.filename = filename;
        this.print = print;
        this.reader = reader;
    }

    public ConvertedPrint getPrint() {
        return print;
    }
}
