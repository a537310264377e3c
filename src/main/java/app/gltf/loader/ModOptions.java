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

/**
 * Registers the options key, owns the five boolean settings, and saves them to the config file
 * whenever one changes.
 */
public class ModOptions {
    private final class_304 optionsKey;
    private final class_7172<?>[] settings;

    // Tooltip texts shown for the toggles
    private static final String CHECK_UPDATES_NAME = "Check Modrinth for Mod Updates";

    private static final String USE_RESOURCE_PACK_NAME = "Use blocks from a resource pack instead of the vanilla block palette.";

    private static final String SHOW_FILLED_IN_NAME = "For Testing:  Place redstone blocks where our \"Fill Holes\" process places blocks.";

    private static final String AGGRESSIVELY_FILL_IN_NAME = "Makes the filling of holes more aggressive (takes longer)";

    private static final String ALLOW_UNSAFE_SIZE_LIMITS_NAME = "Allow size limits above the recommended safe limits. (You might crash)";

    /**
     * Unlike the other settings, this one also pushes its value into the shared state before
     * saving.
     */
    private final class_7172<Boolean> checkUpdates = class_7172.method_41750(
            "is.dreams.printr.checkupdates",
            class_7172.method_42717(class_2561.method_43470(CHECK_UPDATES_NAME)),
            true,
            value -> {
                ModContext.getState().setCheckUpdates(value);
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

    public ModConfig config;

    public ModOptions() {
        // Key binding that opens the settings screen.
        this.optionsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "is.dreams.printr.options",
                class_3675.class_307.field_1668,
                46,
                "is.dreams.printr"
        ));

        // The order here is the order in which the settings are handed to the screen.
        this.settings = new class_7172[]{
                checkUpdates,
                useResourcePack,
                showFilledIn,
                aggressivelyFillIn,
                allowUnsafeSizeLimits
        };

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Does nothing while any screen is open, so the key cannot stack a second settings
            // screen on top.
            if (client.field_1755 != null) return;

            // Checked at the end of every client tick, and one reported press opens one screen.
            if (optionsKey.method_1436()) {
                client.method_1507(new ModOptionsScreen(settings));
            }
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The welcome lines are shown only while showWelcome is true. The flag is then cleared
            // and saved so later joins stay quiet.
            if (getConfig().showWelcome) {
                class_5250 welcomeMessage = class_2561.method_43470("")
                        .method_10852(
                                class_2561.method_43470(ModContext.getModName() + " ")
                                        .method_27695(class_124.field_1067, class_124.field_1060)
                        )
                        .method_10852(
                                class_2561.method_43470("➜ ")
                                        .method_27695(class_124.field_1067, class_124.field_1065)
                        )
                        .method_10852(
                                class_2561.method_43470("Thanks for installing! ")
                                        .method_27692(class_124.field_1060)
                        );

                client.field_1724.method_7353(welcomeMessage, false);

                // Uses the key's current display name, so a rebound key is shown correctly.
                String keyName = optionsKey.method_16007().getString();
                class_5250 instructions = class_2561.method_43470("")
                        .method_10852(
                                class_2561.method_43470(ModContext.getModName() + " ")
                                        .method_27695(class_124.field_1067, class_124.field_1060)
                        )
                        .method_10852(
                                class_2561.method_43470("➜ ")
                                        .method_27695(class_124.field_1067, class_124.field_1065)
                        )
                        .method_10852(
                                class_2561.method_43470("Press ")
                                        .method_27692(class_124.field_1060)
                        )
                        .method_10852(
                                class_2561.method_43470(keyName)
                                        .method_27692(class_124.field_1054)
                        )
                        .method_10852(
                                class_2561.method_43470(" to view HUD")
                                        .method_27692(class_124.field_1060)
                        );

                client.field_1724.method_7353(instructions, false);

                // Clearing the flag before saving is required, because saveConfig copies
                // showWelcome from the current config.
                getConfig().showWelcome = false;
                saveConfig();
            }
        });

        loadConfig();
    }

    private void loadConfig() {
        // If the file exists but fails to parse or yields null, config keeps its previous value
        // and the settings keep their defaults.
        Path configPath = PathResolver.getConfigPath();
        if (Files.exists(configPath)) {
            try {
                String json = Files.readString(configPath);
                Gson gson = new Gson();
                ModConfig loadedConfig = gson.fromJson(json, ModConfig.class);
                if (loadedConfig != null) {
                    applyConfig(loadedConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When the file is missing, the defaults are written out at once.
            this.config = new ModConfig();
            saveConfig();
        }
    }

    /**
     * Copies each saved flag into its setting, then mirrors checkUpdates into the shared state.
     */
    private void applyConfig(ModConfig config) {
        this.config = config;
        checkUpdates.method_41748(config.checkUpdates);
        useResourcePack.method_41748(config.useResourcePack);
        showFilledIn.method_41748(config.showFilledIn);
        aggressivelyFillIn.method_41748(config.aggressivelyFillIn);
        allowUnsafeSizeLimits.method_41748(config.allowUnsafeSizeLimits);

        ModContext.getState().checkUpdates = config.checkUpdates;
    }

    private void saveConfig() {
        // Runs off the calling thread, and each call builds a fresh snapshot from the current
        // setting values. Failures are only printed.
        CompletableFuture.runAsync(() -> {
            try {
                ModConfig newConfig = new ModConfig();
                newConfig.checkUpdates = checkUpdates.method_41753();
                newConfig.useResourcePack = useResourcePack.method_41753();
                newConfig.showFilledIn = showFilledIn.method_41753();
                newConfig.aggressivelyFillIn = aggressivelyFillIn.method_41753();
                newConfig.allowUnsafeSizeLimits = allowUnsafeSizeLimits.method_41753();
                // showWelcome is not a setting, so it is carried over from the current config.
                newConfig.showWelcome = this.config.showWelcome;

                Gson gson = new Gson();
                String json = gson.toJson(newConfig);
                Files.writeString(PathResolver.getConfigPath(), json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public class_7172<?>[] getSettings() {
        return settings;
    }

    public ModConfig getConfig() {
        return config;
    }

    /**
     * These getters read the live setting values rather than the loaded config.
     */
    public boolean isUseResourcePack() {
        return useResourcePack.method_41753();
    }

    public boolean isShowFilledIn() {
        return showFilledIn.method_41753();
    }

    public boolean isAggressivelyFillIn() {
        return aggressivelyFillIn.method_41753();
    }

    public boolean isAllowUnsafeSizeLimits() {
        return allowUnsafeSizeLimits.method_41753();
    }
}
