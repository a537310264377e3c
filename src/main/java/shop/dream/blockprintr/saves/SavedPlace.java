/*
 * Records one placed print: its id, file name, the world it went into, its anchor position, its
 * box and its print settings, with sizes and placement time fixed at construction. getWorld finds
 * the live world again by comparing the stored world key string. erase uses that world to queue,
 * on the server thread, a restore of the area from a saved folder and then the deletion of that
 * folder. placeWithSettings re-places a print by building a PrintJob, filling anchor, bounds and
 * override settings from the handler's stored copy of this place, and running the placement as
 * erase's callback.
 */
package shop.dream.blockprintr.saves;

import app.gltf.loader.ArtFlag;
import app.gltf.loader.ArtFlagList;
import app.gltf.loader.ArtFlagSetting;
import app.gltf.loader.ClientOnly;
import app.gltf.loader.ColorMath;
import app.gltf.loader.PathResolver;
import app.gltf.loader.PcdReader;
import app.gltf.loader.PrintHelper;
import app.gltf.loader.PrintJob;
import app.gltf.loader.Preloader;
import app.gltf.loader.PrintSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3341;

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

    private final int length;
    private final int width;
    private final int height;

    public SavedPlace(String name, class_3218 world, class_2338 position, class_3341 box, UUID id, PrintSettings printSettings) {
        this.id = id;
        this.name = name;
        // erase combines this stripped name, not name, with the id to locate the saved folder.
        this.prettyName = PathResolver.removePrintrExtension(this.name);
        // Only the world's key string is kept, not the world itself, so getWorld has to look the
        // world up again by this string.
        this.worldName = world.method_27983().method_29177().toString();
        this.pos = position;
        this.box = box;
        // This is the time the object was built, in epoch milliseconds, not the time of any later
        // re-placement.
        this.placedTime = System.currentTimeMillis();
        this.printSettings = printSettings;

        // Sizes are taken once from the box, as block counts (its bounds are inclusive); they are never
        // recomputed if the box is shared and changed.
        this.length = box.method_35420() - box.method_35417() + 1;
        // For example, with method_35418 at 10 and method_35415 at 7, the width is 4.
        this.width = box.method_35418() - box.method_35415() + 1;
        this.height = box.method_35419() - box.method_35416() + 1;

        PrintrMod.LOGGER.info("SavedPlace: " + this);

    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrettyName() {
        return prettyName;
    }

    public long getPlacedTime() {
        return placedTime;
    }

    public PrintSettings getPrintSettings() {
        return printSettings;
    }

    /**
     * Returns null when method_1576 gives no server, when field_1724 is null, or when no world of
     * the server has a key string equal to worldName, so callers must handle all three cases.
     */
    public class_3218 getWorld() {
        class_1132 server = PrintrMod.MC.method_1576();
        if (server == null) {
            PrintrMod.LOGGER.info("No server found");
            return null;
        }
        if (PrintrMod.MC.field_1724 == null) {
            PrintrMod.LOGGER.info("No player found");
            return null;
        }
        for (class_3218 x : server.method_3738()) {
            if (x.method_27983().method_29177().toString().equals(this.worldName)) {
                return x;
            }
        }
        return null;
    }

    public class_2338 getPos() {
        return pos;
    }

    /**
     * Joins three values of pos with commas and no spaces, e.g. 10,64,-3.
     */
    public String getBlockPos() {
        return pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    public class_3341 getBox() {
        return box;
    }

    /**
     * The order is width, height, length, which differs from the order of the constructor's
     * calculations; a box 4 wide, 3 high and 5 long gives 4x3x5.
     */
    public String getDimensions() {
        return this.width + "x" + this.height + "x" + this.length;
    }

    public void erase() {
        erase(() -> {
            PrintrMod.notify("Removed " + name + "!");
        });
    }

    /**
     * If the world or the server is missing, this logs and returns without calling after, so a
     * follow-up such as placeWithSettings' re-placement never happens.
     */
    public void erase(Runnable after) {
        class_3218 world = this.getWorld();
        if (world == null) {
            PrintrMod.LOGGER.info("No world found: " +  this.worldName);
            return;
        }
        class_1132 server = PrintrMod.MC.method_1576();
        if (server == null) {
            PrintrMod.LOGGER.info("No server found");
            return;
        }
        // The folder path is resolved on the calling thread, before the task is queued.
        Path schematic = PathResolver.saveFolder(this.getPrettyName(), this.id, false);
        // The steps run in order on the server thread: ticks are paused, the area is restored from
        // the folder with after handed on, then the folder is deleted, so the folder still exists
        // when restore is called.
        server.execute(() -> {
            Preloader.pauseTicks();
            PrintHelper.restore(server, world, schematic, this.box, after);
            PathResolver.deleteRecursively(schematic);
        });
    }

    @Override
    public String toString() {
        return "SavedPlace{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", prettyName='" + prettyName + '\'' +
                ", worldName='" + worldName + '\'' +
                ", pos=" + pos +
                ", box=" + box +
                ", placedTime=" + placedTime +
                ", printSettings=" + printSettings +
                '}';
    }

    /**
     * The printSettings parameter, not this place's field, drives the job, the flag list and the
     * scale check; the field reaches the job only through overrideSettings, and only when the
     * stored place is found.
     */
    public void placeWithSettings(String fileName, PrintSettings printSettings) {
        // A new position object with the same three values, so the job does not share this place's
        // pos instance.
        class_2338 pos = new class_2338(this.pos.method_10263(), this.pos.method_10264(), this.pos.method_10260());
        PrintJob activePrint = new PrintJob(fileName, pos, printSettings, this.getId());
        // Rotation is read here only to be logged.
        int rotation = activePrint.getSettings().getRotation();

        PrintrMod.LOGGER.info("Rotation: " + rotation);

        // When the handler holds a place with the same id, that stored place supplies anchor,
        // bounds and override settings; otherwise the job keeps what its constructor set.
        SavedPlace thisPlace = PrintrMod.getPrintHandler().findPlace(this.getId());
        if (thisPlace != null) {
            activePrint.anchor = thisPlace.getPos();
            activePrint.bounds = thisPlace.getBox();
            activePrint.overrideSettings = thisPlace.getPrintSettings();
        }

        // Each flag named by the parameter's flags is converted from RGB to Lab once, before
        // erasing, and the callback captures the finished list.
        ArrayList<ArtFlagSetting> artFlagSettings = new ArrayList<>();
        for( ArtFlag artFlag : ArtFlagList.getArtFlags(printSettings.getFlags())) {
            float[] lab = ColorMath.rgbToLab(artFlag.getRgb());
            artFlagSettings.add(new ArtFlagSetting(artFlag.getName(), lab));
        }

        Path printrFile = PathResolver.printrFile(fileName);
        PcdReader pcdReader = new PcdReader(printrFile);
        // The file is checked against the settings the print is made with.
        pcdReader.checkScale(printSettings);
        // the old placement is removed first, then the print is applied again
        this.erase(() -> {
            // This runs only if erase queued its task and PrintHelper.restore calls the callback;
            // nothing here waits for it.
            activePrint.writeAndPlace(artFlagSettings);
        });
        // This runs as soon as erase returns, before the queued server work has run.
        PrintrMod.MC.method_1507(null);

    }
}
