/*
 * Stores one placement in final fields: its id, file name, the world's identifier string, anchor
 * position, box and settings, with sizes computed once in the constructor. getWorld maps the
 * stored identifier back to a class_3218 of the server from ModContext.client.method_1576().
 * runOnServer is the shared route for world work: on the server thread it pauses ticks, calls
 * PrintHelper.restore for the box from this place's save folder, then deletes that folder.
 * remove() and placeWith both go through it. placeWith builds a CancelToken, takes state from the
 * print handler's matching record, builds a Lab palette and starts placement.
 */
package app.gltf.loader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_746;
import shop.dream.blockprintr.PrintrMod;

@ClientOnly
public class SavedPlace {

    private final UUID id;
    private final String name;
    private final String prettyName;
    private final String worldName;
    private final class_2338 pos;
    private final class_3341 box;
    private final long placedTime;
    private final PrintSettings printSettings;
    private final int boxHeight;
    private final int sizeX;
    private final int sizeZ;

    public SavedPlace(String name, class_3218 world, class_2338 pos, class_3341 box, UUID id, PrintSettings printSettings) {
        this.id = id;
        this.name = name;
        this.prettyName = PathResolver.removePrintrExtension(this.name);
        this.worldName = world.method_27983().method_29177().toString();
        this.pos = pos;
        this.box = box;
        // placedTime records construction time only.
        this.placedTime = System.currentTimeMillis();
        this.printSettings = printSettings;

        // Each size is the difference between two box getters; for example, 10 and 4 give 6.
        int sizeX = box.method_35418() - box.method_35415();
        int boxHeight = box.method_35420() - box.method_35417();
        int sizeZ = box.method_35419() - box.method_35416();
        this.boxHeight = boxHeight;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;

        PrintrMod.LOGGER.info("SavedPlace: " + this);
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String prettyName() {
        return prettyName;
    }

    public long placedTime() {
        return placedTime;
    }

    public PrintSettings printSettings() {
        return printSettings;
    }


    /**
     * Returns null when there is no server, no player, or no world whose identifier string equals
     * worldName.
     */
    public class_3218 getWorld() {
        class_1132 server = ModContext.client.method_1576();
        if (server == null) {
            PrintrMod.LOGGER.info("No server found");
            return null;
        }
        class_746 player = ModContext.client.field_1724;
        if (player == null) {

            PrintrMod.LOGGER.info("No player found");
            return null;
        }

        for (class_3218 world : server.method_3738()) {
            if (world.method_27983().method_29177().toString().equals(this.worldName)) {
                return world;
            }
        }

        return null;
    }

    public class_2338 pos() {
        return pos;
    }

    public String posString() {
        return pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    public class_3341 box() {
        return box;
    }

    public String sizeString() {
        // The order is X, Z, then height; for example, sizes 6, 8 and 3 give "6x8x3".
        return sizeX + "x" + sizeZ + "x" + boxHeight;
    }

    public void remove() {
        runOnServer(() -> {

            // The message is passed as the restore callback, so it only runs if runOnServer finds
            // both the world and the server.
            PrintrMod.notify("Removed " + name + "!");
        });

    }

    public void runOnServer(Runnable r) {
        class_3218 world = getWorld();

        // When either lookup fails the call is logged and returns, and the callback never runs.
        if (world == null) {
            PrintrMod.LOGGER.info("No world found: " + this.worldName);
            return;
        }
        class_1132 server = ModContext.client.method_1576();
        if (server == null) {


            PrintrMod.LOGGER.info("No server found");
            return;
        }

        Path dir = PathResolver.saveFolder(this.prettyName(), id, false);


        server.execute(() -> {

            // Ticks are paused before the restore so the mixins cancel scheduled block and fluid
            // ticks; they resume about 1560 ms later unless stopped again.
            Preloader.pauseTicks();
            PrintHelper.restore(server, world, dir, box, r);
            // The folder is deleted as soon as restore returns, on the same server task.
            PathResolver.deleteRecursively(dir);
        });
    }

    @Override
    public String toString() {
        return "SavedPlace{" + "id=" + id + ", name='" + name + '\'' + ", prettyName='" + prettyName + '\'' + ", worldName='" + worldName + '\'' + ", pos=" + pos + ", box=" + box + ", placedTime=" + placedTime + ", printSettings=" + printSettings +
                '}';
    }

    public void placeWith(String artName, PrintSettings settings) {

        // The token gets its own class_2338 built from this place's coordinates.
        class_2338 startPos = new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260());
        CancelToken token = new CancelToken(artName, startPos, settings, id());

        int rotation =  token.settings().getRotation();
        PrintrMod.LOGGER.info("Rotation: " + rotation);

        shop.dream.blockprintr.saves.SavedPlace place = PrintrMod.getPrintHandler().findPlace(id());
        // When the print handler has a record with this id, its position, box and settings replace
        // the token's.
        if (place != null) {
            token.lastPosition = place.getPos();
            token.fullBox = place.getBox();
            token.printSettings = place.getPrintSettings();
        }

        ArrayList<ArtFlagSetting> palettes = new ArrayList<>();
        // Each flag's RGB is converted to Lab and paired with its name for matching.
        for (var entry : ArtFlagList.getArtFlags(settings.getFlags())) {
            float[] lab = ColorMath.rgbToLab(entry.getRgb());
            palettes.add(new ArtFlagSetting(entry.getName(), lab));
        }

        // This checks the file against this place's stored printSettings, not the settings
        // argument.
        Path printrFile = PathResolver.printrFile(artName);
        PcdReader reader = new PcdReader(printrFile);
        reader.checkScale(printSettings);

        // startPlacement runs as the restore callback, so placement only happens when the world
        // and server are found.
        runOnServer(() -> {
            token.startPlacement(palettes);
        });

        // This runs right after scheduling, without waiting for the server task.
        ModContext.client.method_1507(null);
    }
}
