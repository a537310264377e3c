/*
 * Holds converted prints keyed by string, tagged as version 1; the constructor copies the map, so
 * later changes to the caller's map are not seen, while the ConvertedPrint objects stay shared.
 */
package shop.dream.blockprintr.saves;

import app.gltf.loader.ClientOnly;

import java.util.HashMap;

import shop.dream.blockprintr.convert.ConvertedPrint;

@ClientOnly
public class SavedPrintsFile {

    public int version;
    private final HashMap<String, ConvertedPrint> prints;

    public SavedPrintsFile(HashMap<String, ConvertedPrint> prints) {
        this.version = 1;
        this.prints = new HashMap<>(prints);
    }

    public HashMap<String, ConvertedPrint> getPrints() {
        return prints;
    }

}
