/*
 * Holds saved places grouped by string key, tagged as version 1; the constructor copies the outer
 * map, so later key changes in the caller's map are not seen, but the lists inside stay shared.
 */
package shop.dream.blockprintr.saves;

import app.gltf.loader.ClientOnly;

import java.util.ArrayList;
import java.util.HashMap;

@ClientOnly
public class SavedPlacesFile {

    public int version;
    private final HashMap<String, ArrayList<SavedPlace>> places;

    public SavedPlacesFile(HashMap<String, ArrayList<SavedPlace>> places) {
        this.version = 1;
        this.places = new HashMap<>(places);
    }

    public HashMap<String, ArrayList<SavedPlace>> getPlaces() {
        return places;
    }

}
