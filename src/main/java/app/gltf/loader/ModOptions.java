/*
 * Registers a key binding and, at the end of each client tick with no screen open, opens a welcome
 * screen on the first press and a HUD screen with the options array on later presses. Two parallel
 * sets of boolean options exist: the first is loaded into savedOptions by loadOptions, handed to
 * the screen and written by saveOptions, while the second pairs with config through loadConfig,
 * applyConfig and saveConfig. Both save paths serialize a SavedOptions with Gson to the file from
 * PathResolver.getConfigFile on a background task. On joining, a two-line chat greeting is shown
 * once, guarded by the saved isFirstJoin flag.
 */
package app.gltf.loader;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_5250;
import net.minecraft.class_7172;

import org.lwjgl.glfw.GLFW;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.options.SavedOptions;
import shop.dream.blockprintr.screen.HudScreen;
import shop.dream.blockprintr.screen.WelcomeScreen;

/**
 * Registers the options key, owns the six boolean settings, and saves them to the config file
 * whenever one changes.
 */
public class ModOptions {

    /**
     * Kept so the tick handler can poll it and the join greeting can print the name of its bound
     * key.
     */
    private final class_304 openKey;

    /**
     * Filled in the constructor after the field initializers have run, so every entry refers to an
     * already built option of the first set.
     */
    private final class_7172<?>[] options;

    // Tooltip texts shown for the toggles
    private static final String CHECK_UPDATES_NAME = "Check Modrinth for Mod Updates";

    /**
     * Like the other name constants here, this text is used only by the second option set, while
     * the first set repeats the same text inline.
     */
    private static final String USE_RESOURCE_PACK_NAME = "Use blocks from a resource pack instead of the vanilla block palette.";

    private static final String SHOW_FILLED_IN_NAME = "For Testing:  Place redstone blocks where our \"Fill Holes\" process places blocks.";

    private static final String AGGRESSIVELY_FILL_IN_NAME = "Makes the filling of holes more aggressive (takes longer)";

    private static final String ALLOW_UNSAFE_SIZE_LIMITS_NAME = "Allow size limits above the recommended safe limits. (You might crash)";

    /**
     * First option set: each call gets a key, a tooltip text, a default value and a lambda taking
     * the value, and every lambda in this set ends by calling saveOptions.
     */
    private final class_7172<Boolean> checkForUpdatesOption =
            class_7172.method_41750(
                    "shop.dream.blockprintr.checkupdates",
                    class_7172.method_42717(class_2561.method_43470("Check Modrinth for Mod Updates")),
                    true,
                    value -> {
                        // The update handler is told before the save is queued, so it follows the
                        // toggle even if the file write later fails.
                        PrintrMod.getUpdateHandler().setEnabled(value);
                        saveOptions();
                    });

    private final class_7172<Boolean> useResourcePackOption =
            class_7172.method_41750(
                    "shop.dream.blockprintr.useresourcepack",
                    class_7172.method_42717(class_2561.method_43470("Use blocks from a resource pack instead of the vanilla block palette.")),
                    false,
                    value -> {
                        saveOptions();
                    });
    private final class_7172<Boolean> showFilledInBlocksOption =
            class_7172.method_41750(
                    "shop.dream.blockprintr.showfilledinblocks",
                    class_7172.method_42717(class_2561.method_43470("For Testing:  Place redstone blocks where our \"Fill Holes\" process places blocks.")),
                    false,
                    value -> {
                        saveOptions();
                    });
    private final class_7172<Boolean> aggressivelyFillOption =
            class_7172.method_41750(
                    "shop.dream.blockprintr.aggressivelyfillin",
                    class_7172.method_42717(class_2561.method_43470("Makes the filling of holes more aggressive (takes longer)")),
                    false,
                    value -> {
                        saveOptions();
                    });
    private final class_7172<Boolean> allowUnsafeSizeLimitsOption =
            class_7172.method_41750(
                    "shop.dream.blockprintr.allowunsafesizelimits",
                    class_7172.method_42717(class_2561.method_43470("Allow size limits above the recommended safe limits. (You might crash)")),
                    false,
                    value -> {
                        saveOptions();
                    });
    /**
     * The only option with no counterpart in the second set, so saveOptions writes it but
     * saveConfig does not.
     */
    private final class_7172<Boolean> showAdvancedDetailsOption =
            class_7172.method_41750(
                    "shop.dream.blockprintr.showadvanceddetails",
                    class_7172.method_42717(class_2561.method_43470("For advanced users, show more file info and details in text displays.")),
                    false,
                    value -> {
                        saveOptions();
                    });

    /**
     * Second option set, under a different key prefix with the same defaults; each lambda calls
     * saveConfig, which copies only these values plus config.isFirstJoin.
     */
    private final class_7172<Boolean> checkUpdates = class_7172.method_41750(
            "is.dreams.printr.checkupdates",
            class_7172.method_42717(class_2561.method_43470(CHECK_UPDATES_NAME)),
            true,
            value -> {
                PrintrMod.getUpdateHandler().setEnabled(value);
                saveConfig();
            }
    );

    private final class_7172<Boolean> useResourcePack = class_7172.method_41750(
            "is.dreams.printr.useresourcepack",
            class_7172.method_42717(class_2561.method_43470(USE_RESOURCE_PACK_NAME)),
            false,
            value -> saveConfig()
    );

    private final class_7172<Boolean> showFilledIn = class_7172.method_41750(
            "is.dreams.printr.showfilledinblocks",
            class_7172.method_42717(class_2561.method_43470(SHOW_FILLED_IN_NAME)),
            false,
            value -> saveConfig()
    );

    private final class_7172<Boolean> aggressivelyFillIn = class_7172.method_41750(
            "is.dreams.printr.aggressivelyfillin",
            class_7172.method_42717(class_2561.method_43470(AGGRESSIVELY_FILL_IN_NAME)),
            false,
            value -> saveConfig()
    );

    private final class_7172<Boolean> allowUnsafeSizeLimits = class_7172.method_41750(
            "is.dreams.printr.allowunsafesizelimits",
            class_7172.method_42717(class_2561.method_43470(ALLOW_UNSAFE_SIZE_LIMITS_NAME)),
            false,
            value -> saveConfig()
    );

    /**
     * Holds the persisted flags isFirstJoin and isFirstOpen alongside the last loaded settings;
     * saveOptions copies those two flags from here, so they must be changed on this object before
     * a save is queued.
     */
    public SavedOptions savedOptions;

    /**
     * Paired with the second option set; saveConfig reads isFirstJoin from it.
     */
    public SavedOptions config;


    /**
     * The tick and join handlers are registered before loadOptions runs, but they only fire later,
     * by which time savedOptions has been assigned.
     */
    public ModOptions() {
        // Registered once per instance; the category string groups it in the controls menu.
        // Key binding that opens the settings screen.
        openKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "shop.dream.blockprintr.options",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_ENTER,
                "shop.dream.blockprintr"
        ));
        //all configurable options, handed to the HUD screen:
        // The order here is the order in which the settings are handed to the screen.
        options = new class_7172[]{
                checkForUpdatesOption,
                useResourcePackOption,
                showFilledInBlocksOption,
                aggressivelyFillOption,
                allowUnsafeSizeLimitsOption,
                showAdvancedDetailsOption
        };


        // Runs at the end of every client tick, so the key is checked on each tick rather than
        // reported through a separate callback.
        ClientTickEvents.END_CLIENT_TICK.register((client -> {
            // Skips key handling while any screen is open, so the key does nothing inside menus.
            // Does nothing while any screen is open, so the key cannot stack a second settings
            // screen on top.
            if(client.field_1755 != null) {
                //don't do anything if we have some other menu open
                return;
            }
            if (openKey.method_1436()){
                // While isFirstOpen is true, a press shows the welcome screen instead of the
                // settings, then clears the flag and saves so that later presses reach the HUD
                // screen.
                if(savedOptions.isFirstOpen){
                    client.method_1507(new WelcomeScreen());
                    savedOptions.isFirstOpen = false;
                    saveOptions();
                }else{
                    // The screen gets the same array this class reads its settings from, not a
                    // copy.
                    client.method_1507(new HudScreen(options));
                }
            }
        }));

        //show the welcome message
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The greeting goes out as two separate chat lines, each starting with the mod name
            // and an arrow in their own formatting.
            if(getSavedOptions().isFirstJoin){
                class_5250 text = class_2561.method_43470("").method_10852(class_2561.method_43470(PrintrMod.getModName() + " ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1060}));
                text.method_10852(class_2561.method_43470("➜ ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1065}));
                text.method_10852(class_2561.method_43470("Thanks for installing! ").method_27692(class_124.field_1060));
                client.field_1724.method_7353(text, false);

                text = class_2561.method_43470("").method_10852(class_2561.method_43470(PrintrMod.getModName() + " ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1060}));
                text.method_10852(class_2561.method_43470("➜ ").method_27695(new class_124[]{class_124.field_1067, class_124.field_1065}));

                text.method_10852(class_2561.method_43470("Press ").method_27692(class_124.field_1060));
                // Prints the key's current binding name, so a rebound key is shown under its new
                // name.
                text.method_10852(class_2561.method_43470(openKey.method_16007().getString()).method_27692(class_124.field_1054));
                text.method_10852(class_2561.method_43470(" to view HUD").method_27692(class_124.field_1060));
                client.field_1724.method_7353(text, false);

                // Cleared before saveOptions is queued, because the save task copies this flag
                // from savedOptions; with the order swapped the file could keep true and the
                // greeting would repeat on the next join.
                getSavedOptions().isFirstJoin = false;
                saveOptions();
            }
        });

        loadOptions();
    }


    private void loadOptions(){
        Path path =  PathResolver.getConfigFile();
        // Three outcomes: a parsed file is applied, a missing file gets defaults written at once,
        // and an unreadable or empty file, for which Gson returns null, falls back to defaults in
        // memory.
        if(Files.exists(path)) {
            try {
                String json = Files.readString(path);
                // The local name shadows the field, so this.savedOptions is set only inside
                // applyOptions.
                SavedOptions savedOptions = new Gson().fromJson(json, SavedOptions.class);
                if (savedOptions != null) {
                    applyOptions(savedOptions);
                }
            } catch (Exception ex) {
                // Any read or parse error is printed and swallowed, and the options keep their
                // built-in defaults.
                ex.printStackTrace();
            }
            //empty or unreadable options file, fall back to defaults
            if (this.savedOptions == null) {
                // These defaults are kept in memory only; the file stays as it was until the next
                // save.
                this.savedOptions = new SavedOptions();
            }
        }else{
            //no options file, this is the first time
            // When the file is missing, the defaults are written out at once.
            savedOptions = new SavedOptions();
            // Saving here creates the file, so the next launch takes the parsed-file branch.
            saveOptions();
        }
    }

    //loads our settings back into our configurable options
    private void applyOptions(SavedOptions savedOptions){
        // Stored first so that the flags on the loaded object become the ones saveOptions copies.
        this.savedOptions = savedOptions;
        checkForUpdatesOption.method_41748(savedOptions.checkForUpdates);
        useResourcePackOption.method_41748(savedOptions.useResourcePack);
        showFilledInBlocksOption.method_41748(savedOptions.showFilledInBlocks);
        aggressivelyFillOption.method_41748(savedOptions.aggressivelyFill);
        allowUnsafeSizeLimitsOption.method_41748(savedOptions.allowUnsafeSizeLimits);
        showAdvancedDetailsOption.method_41748(savedOptions.showAdvancedDetails);
        //keep the update handler in sync with the loaded setting
        PrintrMod.getUpdateHandler().enabled =  savedOptions.checkForUpdates;

    }
    /**
     * Follows the same steps as loadOptions for the second option set and config; a missing file
     * gets defaults written through saveConfig.
     */
    private void loadConfig() {
        Path configPath = PathResolver.getConfigFile();
        if (Files.exists(configPath)) {
            try {
                String json = Files.readString(configPath);
                Gson gson = new Gson();
                SavedOptions loadedConfig = gson.fromJson(json, SavedOptions.class);
                if (loadedConfig != null) {
                    applyConfig(loadedConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.config = new SavedOptions();
            saveConfig();
        }
    }

    /**
     * Leaves savedOptions untouched and sets nothing for showAdvancedDetails, which the second set
     * lacks.
     */
    private void applyConfig(SavedOptions config) {
        this.config = config;
        checkUpdates.method_41748(config.checkForUpdates);
        useResourcePack.method_41748(config.useResourcePack);
        showFilledIn.method_41748(config.showFilledInBlocks);
        aggressivelyFillIn.method_41748(config.aggressivelyFill);
        allowUnsafeSizeLimits.method_41748(config.allowUnsafeSizeLimits);

        // Mirrors the loaded value into the update handler's enabled field, as applyOptions does
        // for the first set.
        PrintrMod.getUpdateHandler().enabled = config.checkForUpdates;
    }

    private void saveConfig() {
        // Runs as a background task so callers return at once; the option values are read when the
        // task runs, not when saveConfig is called.
        CompletableFuture.runAsync(() -> {
            // One write at a time, so quick changes cannot interleave or land out of order.
            synchronized (ModOptions.this) {
                try {
                    // Built fresh each time, so fields not set here, showAdvancedDetails and
                    // isFirstOpen among them, keep whatever new SavedOptions() gives them.
                    SavedOptions newConfig = new SavedOptions();
                    newConfig.checkForUpdates = checkUpdates.method_41753();
                    newConfig.useResourcePack = useResourcePack.method_41753();
                    newConfig.showFilledInBlocks = showFilledIn.method_41753();
                    newConfig.aggressivelyFill = aggressivelyFillIn.method_41753();
                    newConfig.allowUnsafeSizeLimits = allowUnsafeSizeLimits.method_41753();
                    // isFirstJoin is not a setting, so it is carried over from the current config.
                    newConfig.isFirstJoin = this.config.isFirstJoin;

                    Gson gson = new Gson();
                    String json = gson.toJson(newConfig);
                    // Writes to the same file as saveOptions, and both take the same lock, so
                    // whichever save finishes last decides the file's contents.
                    Files.writeString(PathResolver.getConfigFile(), json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //saves our configurable options to disk
    private void saveOptions(){
        // The snapshot is taken inside the task, so several quick toggles queue several writes
        // that each carry the values current when they run.
        CompletableFuture.runAsync(() -> {
            // One write at a time, so quick changes cannot interleave or land out of order.
            synchronized (ModOptions.this) {
                try {
                    // A fresh object is serialized rather than this.savedOptions, so the six
                    // settings always come from the live options and only the two flags come from
                    // the stored object.
                    SavedOptions savedOptions = new SavedOptions();
                    savedOptions.checkForUpdates = checkForUpdatesOption.method_41753();
                    savedOptions.useResourcePack = useResourcePackOption.method_41753();
                    savedOptions.showFilledInBlocks = showFilledInBlocksOption.method_41753();
                    savedOptions.aggressivelyFill = aggressivelyFillOption.method_41753();
                    savedOptions.allowUnsafeSizeLimits = allowUnsafeSizeLimitsOption.method_41753();
                    savedOptions.showAdvancedDetails = showAdvancedDetailsOption.method_41753();
                    //this comes from what the file already set:
                    savedOptions.isFirstJoin = this.savedOptions.isFirstJoin;
                    savedOptions.isFirstOpen = this.savedOptions.isFirstOpen;
                    // Files.writeString creates the file if absent and otherwise replaces its
                    // whole contents; a missing parent directory makes it throw, which the catch
                    // below prints.
                    Files.writeString(
                            PathResolver.getConfigFile(),
                            new Gson().toJson(savedOptions)
                    );
                } catch (Exception ex) {
                    // A failed write only prints; the in-memory option values stay as they were
                    // set.
                    ex.printStackTrace();
                }
            }
        });
    }

    //for the hud screen so we can create the cycling/toggle buttons:
    public class_7172<?>[] getOptions(){
        // Returns the array itself, so a caller that stores into it changes what the HUD screen is
        // handed.
        return options;
    }

    /**
     * Never null once the constructor has returned, since both branches of loadOptions assign it.
     */
    public SavedOptions getSavedOptions(){
        return savedOptions;
    }

    /**
     * Same array as getOptions.
     */
    public class_7172<?>[] getSettings() {
        return options;
    }

    /**
     * Null until loadConfig or applyConfig has set it.
     */
    public SavedOptions getConfig() {
        return config;
    }

    /**
     * This getter and the three after it read the first option set, the one handed to the HUD
     * screen.
     */
    public boolean isUseResourcePack() {
        return useResourcePackOption.method_41753();
    }

    public boolean isShowFilledInBlocks() {
        return showFilledInBlocksOption.method_41753();
    }

    public boolean isAggressivelyFill() {
        return aggressivelyFillOption.method_41753();
    }

    public boolean isAllowUnsafeSizeLimits() {
        return allowUnsafeSizeLimitsOption.method_41753();
    }

    /**
     * Reads the second set's option, which can differ from isShowFilledInBlocks because the two
     * sets are stored and changed separately.
     */
    public boolean isShowFilledIn() {
        return showFilledIn.method_41753();
    }

    /**
     * Likewise reads the second set, not aggressivelyFillOption.
     */
    public boolean isAggressivelyFillIn() {
        return aggressivelyFillIn.method_41753();
    }

    /**
     * Read from the first set, since the second set has no such option.
     */
    public boolean isShowAdvancedDetails() {
        return showAdvancedDetailsOption.method_41753();
    }
}
