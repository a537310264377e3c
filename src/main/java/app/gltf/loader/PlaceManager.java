/*
 * Keeps the client's saved placements in a map keyed by PrintrMod.getServerName() and stores them
 * as Gson JSON at PathResolver.getPlacesFile(). The constructor registers a key binding, a tick
 * listener that finalises the pending CancelToken when that key fires, and a HUD callback that
 * draws hudToken, then loads the file. setPending previews a token and tells the player which key
 * places it. addPlace records and saves a place, and removePlace drops it from the map and calls
 * its remove(). The callbacks and public methods share savedPlaces and the two token fields.
 */
package app.gltf.loader;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_746;
import shop.dream.blockprintr.PrintrMod;

public class PlaceManager {

    private final class_304 placeKey;
    public CancelToken pending;
    public CancelToken hudToken;
    public final HashMap<String,ArrayList<SavedPlace>> savedPlaces = new HashMap<>();

    public PlaceManager() {
        placeKey = KeyBindingHelper.registerKeyBinding(new class_304("is.dreams.printr.place", class_3675.class_307.field_1668, 257, "is.dreams.printr"));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // If a screen is open, do nothing
            if (client.field_1755 != null) return;
            // Otherwise, check if the key is currently pressed
            if (placeKey.method_1436() &&  pending != null) {
                // pending is cleared right after place(true), so each token is finalised at most
                // once.
                pending.place(true);
                pending = null;
            }
        });

        HudRenderCallback.EVENT.register((guiGraphics, deltaTracker) -> {

            // Skip if any screen is open except allow chat screen (class_408)
            class_437 screen = ModContext.client.field_1755;
            // The chat screen (class_408) is let through, so the overlay stays visible while
            // typing.
            if (screen != null && !(screen instanceof class_408)) return;

            // Now draw the overlay as you normally would
            if(hudToken !=null) hudToken.render(guiGraphics);
        });

        load();
    }

    public void removePlace(SavedPlace place) {
        // The pending token is matched by name, not id, so any pending token with the same name is
        // dropped.
        if (pending != null && pending.name().equals(place.name())) {
            pending = null;
        }
        // The labelled break leaves both loops right after the first removal, which prevents the
        // for-each from iterating over a list it just changed, and stops at the first id match
        // across all world keys.
        outer:
        for (var list : savedPlaces.values()) {
            for (var p : list) {
                if (p.id().equals(place.id())) {
                    list.remove(p);
                    break outer;
                }
            }
        }
        PrintrMod.getPrintHandler().save();
        place.remove();
    }

    public void setPending(CancelToken event) {
        pending = event;
        // The token gets place(false) at once, and the tick listener later calls place(true) when
        // the key fires.
        event.place(false);
        class_746 player = ModContext.client.field_1724;
        // With no player, pending is still set but no chat message is sent.
        if (player != null) {
            String keyName = placeKey.method_16007().getString();

            var msg = class_2561.method_43470("").method_10852(class_2561.method_43470(ModContext.getModName() + " ").method_27695(class_124.field_1067, class_124.field_1060)).method_10852(class_2561.method_43470("➜ ").method_27695(class_124.field_1067, class_124.field_1065)).method_10852(class_2561.method_43470("Click ").method_27692(class_124.field_1060)).method_10852(class_2561.method_43470(keyName).method_27692(class_124.field_1054)).method_10852(class_2561.method_43470(" to place ").method_27692(class_124.field_1060)).method_10852(class_2561.method_43470(event.name()).method_27692(class_124.field_1054));
            player.method_7353(msg, false);
        }

    }

    public ArrayList<SavedPlace> placesFor(String worldKey) {
        // For an unknown key this returns a new list that is not stored in the map, so adding to
        // it persists nothing.
        return savedPlaces.getOrDefault(worldKey, new ArrayList<>());
    }
    public SavedPlace placeById(UUID id) {
        for (SavedPlace place : currentPlaces()) {
            // Ids are compared through their string forms.
            if (place.id().toString().equals(id.toString())) {
                return place;
            }
        }
        return null;
    }


    public ArrayList<SavedPlace> currentPlaces() {
        String worldKey = PrintrMod.getServerName();
        // A null server name yields an empty list, not a lookup.
        if (worldKey == null) return new ArrayList<>();
        return placesFor(worldKey);
    }
    public void ensureFile() {
        if (!Files.exists(PathResolver.getPlacesFile())) {
        }
    }
    public void load() {
        Path saveFile = PathResolver.getPlacesFile();
        if (Files.exists(saveFile)) {
            try {
                String json = Files.readString(saveFile);
                Gson gson = new Gson();
                PlacesFile loadedData = gson.fromJson(json, PlacesFile.class);
                // putAll merges into whatever the map already holds, and keys from the file
                // replace equal keys.
                if (loadedData != null && loadedData.getPlaces() != null) {
                    savedPlaces.putAll(loadedData.getPlaces());
                } else {
                    ensureFile();
                    System.err.println("Warning: SavedPlacesFile is null or invalid. Resetting data.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ensureFile();
            }
        } else {
            ensureFile();
        }
    }

    public void save() {
        // PlacesFile copies only the outer map here, so the inner lists are still shared and are
        // written as they stand when the background task serialises them.
        PlacesFile placesFile = new PlacesFile(savedPlaces);
        // The write runs on the common pool; overlapping saves have no set order, and IO errors
        // are only printed.
        CompletableFuture.runAsync(() -> {
            Path saveFile = PathResolver.getPlacesFile();
            try {
                String json = new Gson().toJson(placesFile);
                Files.writeString(saveFile, json);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public void addPlace(CancelToken event, SavedPlace place) {

        // hudToken is cleared even when the method returns on the next check without recording
        // anything.
        if (hudToken != null) {
            hudToken = null;
        }
        if (!ModContext.client.method_1542()) return;

        String key = PrintrMod.getServerName();
        // computeIfAbsent creates the list the first time a world key is saved to.
        savedPlaces.computeIfAbsent(key, k -> new ArrayList<>()).add(place);
        save();

    }


}
