/*
 * Enum of on/off settings, each with a display name, description and default, whose current values
 * live in one static HashMap shared by every constant. resetToDefaults fills that map, set
 * overwrites one entry and get reads it.
 */
package app.gltf.loader;

import java.util.HashMap;

public enum ToggleOption {
    USE_RESOURCE_PACK("Use Resource Pack For Custom Colors", "Use blocks from a resource pack instead of the vanilla block palette.", false),
    SHOW_FILLED_IN_BLOCKS("Show Filled In Holes", "For Testing:  Place redstone blocks where our \"Fill Holes\" process places blocks.", false),
    AGRESSIVELY_FILL("Aggressively Fill Holes", "Makes the filling of holes more aggressive (takes longer)", false),
    ALLOW_UNSAFE_SIZE_LIMITS("Allow Unsafe Size Limits", "Allow size limits above the recommended safe limits. (You might crash)", false);

    public static ToggleOption[] copyValues() {
        return values().clone();
    }

    public static ToggleOption fromName(String name) {
        // Matches the constant name, such as AGRESSIVELY_FILL, not the display name; any other
        // string throws IllegalArgumentException.
        return Enum.valueOf(ToggleOption.class, name);
    }


    public static HashMap<ToggleOption, Boolean> states = new HashMap<>();

    ToggleOption(String displayName, String description, boolean defaultState) {
        this.displayName = displayName;
        this.description = description;
        this.defaultValue = defaultState;
    }

    String displayName;
    String description;
    boolean defaultValue;

    public static void resetToDefaults() {
        for (ToggleOption option : copyValues()) {
            states.put(option, option.defaultValue);
        }
    }

    public static void set(ToggleOption option, boolean toggle) {
        states.put(option, toggle);
    }

    public static boolean get(ToggleOption option) {
        // Unboxes the stored Boolean, so an option neither set nor reset yet throws
        // NullPointerException; call resetToDefaults first.
        return states.get(option);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        return this.description;
    }
}
