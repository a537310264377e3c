/*
 * Sets up the mod's shared static state on initialization: it creates the block and palette lists,
 * fetches the print and options handlers from PrintrMod, then registers a world-render hook and
 * client commands. On each call, the render hook reads the active print job from the print session
 * and draws that job's bounds relative to the camera. Static getters and helpers give other
 * classes the handlers, the update checker, messages and the world name.
 */
package app.gltf.loader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3341;
import net.minecraft.class_370;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5218;
import net.minecraft.class_9974;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shop.dream.blockprintr.PrintrMod;

public class ModContext implements ModInitializer {
    public static final int MAX_SIZE = 512;
    /**
     * Set once when the class loads; getWorldName and the display step of sendChatMessage read
     * this reference.
     */
    public static net.minecraft.class_310 client = class_310.method_1551();

    public static final String MOD_ID = "printr";
    public static final String MOD_NAME = "Block Printr";
    public static final Logger LOGGER = LoggerFactory.getLogger(getModId());

    public static ArrayList<ArtFlag> printedBlocks;
    public static ArrayList<ArtFlag> selectedBlocks;
    public static ArrayList<ArtFlag> recentBlocks;
    public static List<ArtFlagSetting> palettes;
    private static UpdateChecker updateChecker;
    private static PrintHandler printStore;
    private static PrintHandler printSession;
    private static ModOptions optionsStore;

    public static String getModId() {
        return MOD_ID;
    }

    public static String getModName() {
        // Strips spaces, so "Block Printr" becomes "BlockPrintr", which sendChatMessage uses as
        // the title.
        return MOD_NAME.replace(" ", "");
    }

    public static String getDisplayName() {
        return MOD_NAME;
    }

    public void onInitialize() {
        updateChecker = new UpdateChecker();
        printedBlocks = new ArrayList<>();
        selectedBlocks = new ArrayList<>();
        palettes = new ArrayList<>();
        // Both fields come from PrintrMod.getPrintHandler(); the render hook reads only
        // printSession.
        printStore = PrintrMod.getPrintHandler();
        printSession = PrintrMod.getPrintHandler();
        optionsStore = PrintrMod.getOptionsHandler();
        // registerEvents reads printedBlocks and appends to palettes, so both must be created
        // above first, or its loop throws a NullPointerException.
        registerEvents();
        setupExtras();
    }

    private void setupExtras() {
    }

    private void registerEvents() {

        // Draws the outline of the current selection box after entities are rendered
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            // Nothing is drawn unless a print job is active and has bounds.
            PrintJob token = getPrintSession().activePrint;
            if (token == null)
                return;

            class_3341 box = token.bounds;
            if (box == null)
                return;

            class_4587 matrices = context.matrixStack();
            class_4588 buffer = context.consumers().getBuffer(class_1921.method_23594());

            // Each corner is shifted by the camera vector, e.g. a min X of 100 with the camera at
            // 98.5 is drawn at 1.5; the last four arguments are 0.5, 87/255 ≈ 0.341, 51/255 = 0.2
            // and 1.0.
            class_243 camera = context.camera().method_19326();
            class_9974.method_62292(matrices, buffer,
                    box.method_35415() - camera.field_1352, box.method_35416() - camera.field_1351, box.method_35417() - camera.field_1350,
                    box.method_35418() - camera.field_1352, box.method_35419() - camera.field_1351, box.method_35420() - camera.field_1350,
                    0.5f, 87f / 255f, 51f / 255f, 1.0f
            );
        });

        // Converts each block's first three RGB values to Lab, using printedBlocks as it stands
        // when registerEvents runs, not later additions.
        for (ArtFlag block : printedBlocks) {
            float[] defaultCol = ColorMath.rgbToLab(block.getRgb()[0], block.getRgb()[1], block.getRgb()[2]);
            palettes.add(new ArtFlagSetting(block.getName(), defaultCol));
        }

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            StopPrintCommand.register(dispatcher);
            UndoPrintCommand.register(dispatcher);
        });
    }

    public static PrintHandler getPrintStore() {
        return printStore;
    }

    public static PrintHandler getPrintSession() {
        return printSession;
    }

    public static ModOptions getOptionsStore() {
        return optionsStore;
    }

    public static void sendChatMessage(String message) {
        // Returns silently when field_1724 is null; otherwise the message goes into a class_370
        // titled with getModName().
        if (class_310.method_1551().field_1724 == null)
            return;

        client.method_1566()
                .method_1999(new class_370(class_370.class_9037.field_47588,
                        class_2561.method_30163(getModName()),
                        class_2561.method_30163(message)));
    }

    public static String getWorldName() {
        // Returns null when method_1542() is false or there is no server, so callers must handle
        // null.
        if (!client.method_1542())
            return null;

        var server = client.method_1576();
        if (server == null)
            return null;

        // Normalizing drops a trailing "." segment, so saves/MyWorld/. yields "MyWorld"; a root
        // path has no file name and returns null.
        Path normalizedPath = server.method_27050(class_5218.field_24188).normalize().toAbsolutePath();
        return normalizedPath.getFileName() != null
                ? normalizedPath.getFileName().toString()
                : null;
    }

    public static UpdateChecker getUpdateChecker() {
        return updateChecker;
    }
}
