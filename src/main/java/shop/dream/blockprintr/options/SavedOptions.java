/*
 * Plain holder for the mod's persisted boolean settings. The initializers are the defaults a fresh
 * instance starts with: the two first-run flags and update checks are on, and all others are off.
 */
package shop.dream.blockprintr.options;

import app.gltf.loader.ClientOnly;

@ClientOnly
public class SavedOptions {
    public boolean isFirstJoin = true;
    public boolean isFirstOpen = true;
    public boolean checkForUpdates = true;
    public boolean useResourcePack = false;
    public boolean showFilledInBlocks = false;
    public boolean aggressivelyFill = false;
    public boolean allowUnsafeSizeLimits = false;
    public boolean showAdvancedDetails = false;
}
