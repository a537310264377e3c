/*
 * Keeps saved places grouped by server name, loads them from the places file at construction and
 * writes them back as JSON after each change. It also tracks the running print job, whose progress
 * is drawn by a HUD callback registered in the constructor. removePlace and addPlace change the
 * map and then call save, which writes on a background task.
 */
package app.gltf.loader;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_408;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.saves.SavedPlace;
import shop.dream.blockprintr.saves.SavedPlacesFile;

public class PrintHandler {

    public PrintJob activePrint;
    public PrintJob hudPrint;
    public final HashMap<String, ArrayList<SavedPlace>> savedPlaces = new HashMap<>();

    public PrintHandler() {
        // The callback is registered once per instance, so building a second PrintHandler adds a
        // second HUD callback.
        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
            // skip rendering while any other screen than class_408 is open
            if (PrintrMod.MC.field_1755 != null && (!(PrintrMod.MC.field_1755 instanceof class_408))) return;
            if (hudPrint != null) {
                hudPrint.renderProgress(drawContext);
            }
        });
        load();
    }

    public void removePlace(SavedPlace savedPlace) {
        // if place active, deactivate
        if (activePrint != null && activePrint.getName().equals(savedPlace.getName())) {
            setActivePrint(null);
        }
        // The labeled break stops at the first id match across all servers, so only one entry is
        // removed even if the id repeats.
        outer:
        for (var values : savedPlaces.values()) {
            var iterator = values.iterator();
            while (iterator.hasNext()) {
                if ((iterator.next().getId().equals(savedPlace.getId()))) {
                    iterator.remove();
                    break outer;
                }
            }
        }
        PrintrMod.getPrintHandler().save();
        savedPlace.erase();
    }

    public void setActivePrint(PrintJob activePrint) {
        this.activePrint = activePrint;
        // The running job is the one the outline, the progress bar and /stopprint see.
        this.hudPrint = activePrint;
    }

    public ArrayList<SavedPlace> getPlacesFor(String server) {
        // A missing server gets a fresh list that isn't stored in the map, so adding to it changes
        // nothing that is saved.
        return savedPlaces.getOrDefault(server, new ArrayList<>());
    }

    public SavedPlace findPlace(UUID id) {
        for (var place : getPlacesForCurrentServer()) {
            if (place.getId().toString().equals(id.toString())) return place;
        }
        return null;
    }

    public ArrayList<SavedPlace> getPlacesForCurrentServer() {
        var serverName = PrintrMod.getServerName();
        if (serverName == null) {
            return new ArrayList<>();
        }
        return getPlacesFor(serverName);
    }

    public void resetData() {
        var path = PathResolver.getPlacesFile();
        if (!Files.exists(path)) {
        }
    }

    public void load() {
        var path = PathResolver.getPlacesFile();
        if (Files.exists(path)) {
            try {
                String data = Files.readString(path);
                var gson = new Gson();
                SavedPlacesFile savedPlacesFile = gson.fromJson(data, SavedPlacesFile.class);
                if (savedPlacesFile != null && savedPlacesFile.getPlaces() != null) {
                    // putAll merges into whatever the map already holds, and a key from the file
                    // replaces the existing list for that server.
                    savedPlaces.putAll(savedPlacesFile.getPlaces());
                } else {
                    resetData();
                    System.err.println("Warning: SavedPlacesFile is null or invalid. Resetting data.");
                }
            } catch (Exception e) {
                // Any read or parse failure is only printed, and the map keeps what it held
                // before.
                e.printStackTrace();
                resetData();
            }
        } else {
            resetData();
        }
    }

    public void save() {
        var savedPlacesFile = new SavedPlacesFile(savedPlaces);
        // The write runs on the common ForkJoinPool, and an IOException there is printed but never
        // reaches the caller.
        CompletableFuture.runAsync(() -> {
            var path = PathResolver.getPlacesFile();
            try {
                Files.writeString(path, new Gson().toJson(savedPlacesFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public void addPlace(PrintJob activePrint, SavedPlace savedPlace) {
        // The HUD job is always cleared, but activePrint only when it is the very same job object
        // passed in.
        if (hudPrint != null) hudPrint = null;
        if (this.activePrint == activePrint) this.activePrint = null;
        // When method_1542 returns false the place is neither recorded nor saved, though the job
        // clearing above has already happened.
        if (!PrintrMod.MC.method_1542()) {
            return;
        }
        String serverName = PrintrMod.getServerName();
        savedPlaces.computeIfAbsent(serverName, server -> new ArrayList<>()).add(savedPlace);
        save();
    }

}
