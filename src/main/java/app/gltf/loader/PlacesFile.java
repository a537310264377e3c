package app.gltf.loader;

import java.util.ArrayList;
import java.util.HashMap;

@ClientOnly
public class PlacesFile {
    /**
     * Written into the JSON alongside the places map.
     */
    public int version = 1; // ← Version of the file format
    private final HashMap<String, ArrayList<SavedPlace>> places;

    public PlacesFile(HashMap<String,ArrayList<SavedPlace>> places) {
        // Only the outer map is copied; the lists stay shared with the caller.
        this.places = new HashMap<>(places); // Copy so the caller's map is not shared
    }

    public HashMap<String,ArrayList<SavedPlace>> getPlaces() {
        return places;
    }
}
