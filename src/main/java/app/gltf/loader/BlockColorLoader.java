/*
 * Builds one ArtFlag of side, top and bottom color palettes for each class_2248 in
 * class_7923.field_41175 that passes the exclusion and category filters. Texture paths come from
 * the "<name>_<suffix>.png" convention or, when that file is missing, from the block's model JSON,
 * found directly or through its blockstate, with parent textures merged in. Each image becomes a
 * ColorPalette through 4-bit quantization, Gaussian mean-shift clustering and merging of nearby
 * modes. Resources come from the client resource manager when the resource-pack option is on, else
 * from the classpath. Static caches of palettes and face maps are flushed only when that option
 * changes between loadEntries calls.
 */
package app.gltf.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_7923;
import shop.dream.blockprintr.PrintrMod;

public class BlockColorLoader {
    /**
     * Palettes keyed by resource path, fallback ones included, so a missing or unreadable image is
     * not read again until a mode switch clears the cache.
     */
    private static final Map<String, ColorPalette> paletteCache = new HashMap<>();
    /**
     * The mode the caches were last filled under; loadEntries compares it with the current option
     * and clears both caches when they differ.
     */
    private static boolean resourcePackActive = false;

    /**
     * Face-slot maps keyed by block id string, holding texture names with any "minecraft:block/"
     * or "block/" prefix already removed; empty maps are cached too.
     */
    private static final Map<String, Map<TextureSlot, String>> faceCache = new HashMap<>();

    /**
     * Returns entries in the iteration order of class_7923.field_41175; the list is empty when
     * every block is excluded or filtered out. The mode check runs before any texture is read, so
     * palettes cached from the other source are not reused.
     */
    public static ArrayList<ArtFlag> loadEntries(EnumSet<BlockCategory> enabledCategories) {
        ArrayList<ArtFlag> entries = new ArrayList<>();


        // Detect resource pack toggle and flush caches when switching modes
        if (PrintrMod.getOptionsHandler().isUseResourcePack()) {
            // Only a transition clears; repeated calls in the same mode keep cached results, so a
            // texture that openResource would now return differently is not picked up until the
            // mode flips.
            if (!resourcePackActive) {
                resourcePackActive = true;
                paletteCache.clear();
                faceCache.clear();
            }
            // Logged on every call made in resource-pack mode, not only on the switch.
            PrintrMod.LOGGER.info("Using Resource Pack for colors!");
        } else {
            if (resourcePackActive) {
                resourcePackActive = false;
                paletteCache.clear();
                faceCache.clear();
            }
        }

        for (class_2248 block : class_7923.field_41175) {
            String blockId = BlockClassifier.getId(block);
            EnumSet<BlockCategory> blockCategories = BlockCategory.getFlags(blockId);

            // Skip excluded blocks and apply category filters
            if (BlockClassifier.isExcluded(block)) continue;
            if (!BlockCategory.matches(enabledCategories, blockCategories)) continue;

            // The same string collectFaceTextures uses as its faceCache key.
            String mcId = class_7923.field_41175.method_10221(block).toString();

            // findTexture never returns null: when nothing resolves it returns the conventional
            // path even if that file does not exist, hence the resourceExists checks below.
            String mainTex = findTexture(block, ""); // may not exist
            String sideTex = findTexture(block, "side");
            String topTex = findTexture(block, "top");
            String bottomTex = findTexture(block, "bottom");

            // Load palettes from PNG textures
            ColorPalette sidePalette = resourceExists(mainTex) ? loadPalette(mainTex) : loadPalette(sideTex);

            // The side palette came from the main texture when it exists, else from the side path,
            // which loadPalette turns into a fallback palette if absent. Top and bottom share that
            // side palette object when their own file is missing, and the two flags record which
            // case applied.
            boolean hasTop = resourceExists(topTex);
            boolean hasBottom = resourceExists(bottomTex);

            ColorPalette topPalette = hasTop ? loadPalette(topTex) : sidePalette;
            ColorPalette bottomPalette = hasBottom ? loadPalette(bottomTex) : sidePalette;

            entries.add(new ArtFlag(mcId, sidePalette, topPalette, bottomPalette, hasTop, hasBottom));
        }

        return entries;
    }

    /**
     * Opens and closes a stream just to test presence; try-with-resources skips closing a null
     * stream, and an IOException from opening or closing counts as absent. Nothing here is cached,
     * so each call is a full lookup.
     */
    private static boolean resourceExists(String path) {
        try (InputStream in = openResource(path)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * For an id whose method_12836 is "minecraft" and method_12832 is "oak_log", suffix "top"
     * gives "/assets/minecraft/textures/block/oak_log_top.png"; an empty suffix drops the
     * underscore and gives ".../oak_log.png".
     */
    private static String texturePath(class_2248 block, String suffix) {
        class_2960 id = class_7923.field_41175.method_10221(block);
        if (suffix.isEmpty()) {
            return "/assets/" + id.method_12836() + "/textures/block/" + id.method_12832() + ".png";
        }
        return "/assets/" + id.method_12836() + "/textures/block/" + id.method_12832() + "_" + suffix + ".png";
    }

    /**
     * Resolution order: conventional file, then the model's texture for the slot matching the
     * suffix, then the model's MAIN texture, then the conventional path again. loadEntries passes
     * only "", "side", "top" and "bottom", so the other suffix branches are not reached from
     * there.
     */
    private static String findTexture(class_2248 block, String suffix) {

        String defaultPath = texturePath(block, suffix);
        if (resourceExists(defaultPath)) {
            return defaultPath;
        }
        // Reached only when the conventional file is missing; the face map is cached per block, so
        // one block's model JSON is parsed at most once while the cache lives.
        Map<TextureSlot, String> faces = collectFaceTextures(block);

        TextureSlot wantedFace;
        if (suffix.isEmpty()) {
            wantedFace = TextureSlot.MAIN;
        } else if (suffix.equals("side") || suffix.equals("north") || suffix.equals("south") ||
                suffix.equals("east") || suffix.equals("west")) {
            wantedFace = TextureSlot.SIDE;
        } else if (suffix.equals("top") || suffix.equals("up")) {
            wantedFace = TextureSlot.TOP;
        } else if (suffix.equals("bottom") || suffix.equals("down")) {
            wantedFace = TextureSlot.BOTTOM;
        } else if (suffix.equals("front")) {
            wantedFace = TextureSlot.FRONT;
        } else {
            wantedFace = TextureSlot.OTHER;
        }

        // Try the "wantedFace" first, and fall back to main when wantedFace unavailable
        String texName;
        // With neither the wanted slot nor MAIN present, texName is null and the conventional path
        // is returned.
        if (faces.containsKey(wantedFace)) {
            texName = faces.get(wantedFace);
        } else {
            texName = faces.get(TextureSlot.MAIN);
        }

        if (texName != null) {
            // A texture name is looked up in its own namespace, or in "minecraft" when it has none.
            String texNamespace = texName.contains(":") ? texName.substring(0, texName.indexOf(':')) : "minecraft";
            // Without a colon indexOf gives -1, so substring(0) keeps the whole name. Example:
            // "mod:block/x" gives namespace "mod" and name "x", so the path is
            // "/assets/mod/textures/block/x.png"; a bare "oak_log" maps to
            // "/assets/minecraft/textures/block/oak_log.png".
            texName = texName.substring(texName.indexOf(':') + 1);
            if (texName.startsWith("block/")) texName = texName.substring("block/".length());
            String texPath = "/assets/" + texNamespace + "/textures/block/" + texName + ".png";
            // A derived file that is also missing falls through to the conventional path, which
            // loadPalette then treats as a fallback.
            if (resourceExists(texPath)) {
                return texPath;
            }
        }
        return defaultPath;
    }

    /**
     * Reads a block's model (blockstate -> model -> parent chain) and returns a map
     * from face-type to the texture name referenced by that face, if any.
     */
    private static Map<TextureSlot, String> collectFaceTextures(class_2248 block) {
        class_2960 id = class_7923.field_41175.method_10221(block);
        String key = id.toString();
        // A hit returns the cached map itself, including an empty one from an earlier failed
        // lookup; findTexture only reads from it.
        if (faceCache.containsKey(key)) {
            return faceCache.get(key);
        }

        Map<TextureSlot, String> faces = new HashMap<>();

        // Try to find a model JSON directly (blockname)
        String modelPath = "/assets/" + id.method_12836() + "/models/block/" + id.method_12832() + ".json";
        // loadJson gives null for a missing file, a non-object top level or a parse error, and any
        // of these leads to the blockstate lookup.
        JsonObject modelObj = loadJson(modelPath);
        if (modelObj == null) {
            // Try blockstate -> variant (first) -> model
            String bsPath = "/assets/" + id.method_12836() + "/blockstates/" + id.method_12832() + ".json";
            // The blockstate is consulted only when no model file named after the block exists in
            // the block's own namespace.
            JsonObject bsObj = loadJson(bsPath);
            if (bsObj != null) {
                JsonObject variant = null;
                // prefer blockstate "variants"
                if (bsObj.has("variants")) {
                    // When a blockstate has both "variants" and "multipart", only "variants" is
                    // used.
                    JsonElement variantsEl = bsObj.get("variants");
                    variant = firstVariant(variantsEl);
                } else if (bsObj.has("multipart")) {
                    // multipart: just pick first apply model
                    JsonElement multipartEl = bsObj.get("multipart");
                    // Takes the first array element that has an "apply" key; apply may be one
                    // object or an array of objects, and the first one carrying "model" wins.
                    if (multipartEl.isJsonArray()) {
                        JsonArray arr = multipartEl.getAsJsonArray();
                        JsonObject apply = null;
                        for (JsonElement e : arr) {
                            if (e.isJsonObject() && e.getAsJsonObject().has("apply")) {
                                apply = e.getAsJsonObject();
                                break;
                            }
                        }
                        if (apply != null && apply.has("apply")) {
                            // pick the first apply
                            JsonElement applyEl = apply.get("apply");
                            String modelStr = null;
                            if (applyEl.isJsonObject() && applyEl.getAsJsonObject().has("model")) {
                                modelStr = applyEl.getAsJsonObject().get("model").getAsString();
                            } else if (applyEl.isJsonArray()) {
                                for (JsonElement applyEntry : applyEl.getAsJsonArray()) {
                                    if (applyEntry.isJsonObject() && applyEntry.getAsJsonObject().has("model")) {
                                        modelStr = applyEntry.getAsJsonObject().get("model").getAsString();
                                        break;
                                    }
                                }
                            }
                            if (modelStr != null) {
                                // Only the "minecraft:" prefix is stripped. A model reference in
                                // another namespace is looked up under that namespace, and one
                                // without a namespace under "minecraft", not under the block's own
                                // namespace.
                                if (modelStr.startsWith("minecraft:")) modelStr = modelStr.substring("minecraft:".length());
                                // Model references are relative to "models/". Example:
                                // "minecraft:block/oak_fence_post" becomes "block/oak_fence_post"
                                // and the path
                                // "/assets/minecraft/models/block/oak_fence_post.json";
                                // "mod:block/x" gives "/assets/mod/models/block/x.json".
                                modelPath = "/assets/" + (modelStr.contains(":") ? modelStr.substring(0, modelStr.indexOf(':')) : "minecraft") + "/models/" + modelStr.substring(modelStr.indexOf(':') + 1) + ".json";
                                modelObj = loadJson(modelPath);
                            }
                        }
                    }
                }

                // variant stays null in the multipart branch, so this only runs for "variants";
                // the model reference is resolved exactly like the multipart one above.
                if (variant != null && variant.has("model")) {
                    String modelRef = variant.get("model").getAsString();
                    if (modelRef.startsWith("minecraft:")) modelRef = modelRef.substring("minecraft:".length());
                    modelPath = "/assets/" + (modelRef.contains(":") ? modelRef.substring(0, modelRef.indexOf(':')) : "minecraft") + "/models/" + modelRef.substring(modelRef.indexOf(':') + 1) + ".json";
                    modelObj = loadJson(modelPath);
                }
            }
        }

        // If we found a model JSON, resolve parent chain and collect texture entries
        if (modelObj != null) {
            // resolveParent merges ancestor textures into modelObj in place; modelObj was freshly
            // parsed by loadJson, so the change does not outlive this call.
            JsonObject resolved = resolveParent(modelObj, id);
            if (resolved.has("textures")) {
                JsonElement texturesEl = resolved.get("textures");
                if (texturesEl.isJsonObject()) {
                    applyTextures(texturesEl.getAsJsonObject(), faces);
                } else if (texturesEl.isJsonArray()) {
                    // unlikely for textures; fallback to first object
                    for (JsonElement e : texturesEl.getAsJsonArray()) {
                        if (e.isJsonObject()) {
                            applyTextures(e.getAsJsonObject(), faces);
                            break;
                        }
                    }
                }
            }
        }

        // MAIN fallback order: BOTTOM, then SIDE, then the only value when exactly one slot is
        // filled. Example: a model whose only texture key is "sapling" fills TOP alone, and that
        // name is copied to MAIN.
        if (!faces.containsKey(TextureSlot.MAIN)) {
            if (faces.containsKey(TextureSlot.BOTTOM)) {
                faces.put(TextureSlot.MAIN, faces.get(TextureSlot.BOTTOM));
            } else if (faces.containsKey(TextureSlot.SIDE)) {
                faces.put(TextureSlot.MAIN, faces.get(TextureSlot.SIDE));
            } else if (faces.size() == 1) {
                // If only one face value, use it as main
                String onlyVal = faces.values().iterator().next();
                faces.put(TextureSlot.MAIN, onlyVal);
            }
        }

        // Stored even when empty, so a block with no usable model is not looked up again until the
        // cache is cleared.
        faceCache.put(key, faces);
        return faces;
    }

    // Picks the first variant entry from a blockstate variants object
    private static JsonObject firstVariant(JsonElement variantsEl) {
        // Returns the first object found, or null when the element is null, holds no object, or is
        // neither an object nor an array.
        if (variantsEl == null) return null;
        if (variantsEl.isJsonObject()) {
            JsonObject vObj = variantsEl.getAsJsonObject();
            List<String> keys = new ArrayList<>(vObj.keySet());
            // Keys are sorted so the pick does not depend on JSON key order; for example "axis=x"
            // is chosen over "axis=z".
            Collections.sort(keys);
            for (String k : keys) {
                JsonElement v = vObj.get(k);
                if (v.isJsonObject()) {
                    return v.getAsJsonObject();
                }
                // Some variants are arrays
                if (v.isJsonArray()) {
                    JsonArray arr = v.getAsJsonArray();
                    // An empty array, or one whose first element is not an object, is skipped and
                    // the next sorted key is tried.
                    if (arr.size() > 0 && arr.get(0).isJsonObject()) return arr.get(0).getAsJsonObject();
                }
            }
        } else if (variantsEl.isJsonArray()) {
            for (JsonElement e : variantsEl.getAsJsonArray()) {
                if (e.isJsonObject()) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Walks the "parent" chain recursively and merges only "textures" into obj, with keys already
     * in obj winning; other model properties are not inherited. Returns obj itself, modified in
     * place.
     */
    private static JsonObject resolveParent(JsonObject obj, class_2960 blockId) {
        if (!obj.has("parent")) return obj;
        String parentRef = obj.get("parent").getAsString();
        // parent might be "block/cube_all" or "minecraft:block/cube_all"
        String parentNamespace = "minecraft";
        String parentName = parentRef;
        // "minecraft:block/cube_all" splits into namespace "minecraft" and name "block/cube_all",
        // giving "/assets/minecraft/models/block/cube_all.json"; an unprefixed "block/cube_all"
        // reaches the same path through the "minecraft" default.
        if (parentRef.contains(":")) {
            String[] parts = parentRef.split(":");
            parentNamespace = parts[0];
            parentName = parts[1];
        }
        String parentPath = "/assets/" + parentNamespace + "/models/" + parentName + ".json";
        JsonObject parentObj = loadJson(parentPath);
        // A missing or unparsable parent ends the chain here, so textures from any ancestors
        // beyond it are not merged.
        if (parentObj == null) {
            // can't resolve parent -> return current object
            return obj;
        }

        // Recursively resolve parent's parent
        JsonObject resolvedParent = resolveParent(parentObj, blockId);
        // Merge parent's "textures" into obj (obj textures take precedence)
        if (resolvedParent.has("textures")) {
            // resolvedParent already carries its own ancestors' textures, so the nearest
            // definition of each key wins across the whole chain.
            JsonObject parentTextures = resolvedParent.getAsJsonObject("textures");
            JsonObject merged;
            if (obj.has("textures")) {
                // use obj textures and add any textures defined in parent that are missing in obj
                merged = obj.getAsJsonObject("textures");
                // merged is obj's own textures object, updated in place, so the add below puts
                // that same object back in this branch.
                for (Map.Entry<String, JsonElement> e : parentTextures.entrySet()) {
                    if (!merged.has(e.getKey())) merged.add(e.getKey(), e.getValue());
                }
            } else {
                merged = new JsonObject();
                // copy parent's textures into merged
                for (Map.Entry<String, JsonElement> e : parentTextures.entrySet()) {
                    merged.add(e.getKey(), e.getValue());
                }
            }
            obj.add("textures", merged);
        }
        return obj;
    }

    /**
     * Gson's JsonObject keeps insertion order, and the result depends on it: direct slots
     * overwrite while "particle", "end", the side directions and default only fill empty slots.
     * Example: {"particle":"block/a","all":"block/b"} leaves MAIN as "b" because "all" overwrites,
     * while {"texture":"block/c","particle":"block/a"} leaves MAIN as "c" because both only fill
     * an empty slot.
     */
    private static void applyTextures(JsonObject texturesObj, Map<TextureSlot, String> faces) {
        for (Map.Entry<String, JsonElement> e : texturesObj.entrySet()) {
            String slot = e.getKey();
            String texRef = null;
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive()) {
                texRef = v.getAsString();
            } else if (v.isJsonArray()) {
                JsonArray arr = v.getAsJsonArray();
                if (arr.size() > 0 && arr.get(0).isJsonPrimitive()) texRef = arr.get(0).getAsString();
            } else if (v.isJsonObject()) {
                // some texture entries are { "texture": "block/granite" } forms
                JsonObject obj = v.getAsJsonObject();
                if (obj.has("texture")) texRef = obj.get("texture").getAsString();
            }
            // Skips JSON null values, empty arrays, arrays whose first element is not a primitive,
            // and objects without "texture". Example of the reference walk below: with
            // {"all":"#side","side":"block/stone"}, "#side" becomes "block/stone" and then
            // "stone".
            if (texRef == null) continue;

            // Normalize texture reference into a filename relative to textures/block/
            String normalized = texRef;
            // A "#name" reference takes the texture its key names (following up to 8 references).
            for (int hops = 0; hops < 8 && normalized.startsWith("#") && texturesObj.has(normalized.substring(1))
                    && texturesObj.get(normalized.substring(1)).isJsonPrimitive(); hops++)
                normalized = texturesObj.get(normalized.substring(1)).getAsString();
            // One naming a missing key is not looked up. The key name itself becomes the texture name,
            // e.g. "#all" becomes "all".
            if (normalized.startsWith("#")) {
                // reference to another texture key - strip the '#'
                normalized = normalized.substring(1);
            }

            // "minecraft:block/oak_log" -> "oak_log"
            String minecraftPrefixedBlock = "minecraft:block/";
            // Only the "minecraft" namespace is removed here; "mod:block/x" is kept whole and
            // split later by findTexture.
            if (normalized.startsWith(minecraftPrefixedBlock)) {
                normalized = normalized.substring(minecraftPrefixedBlock.length());
            }
            // remove leading "block/" if present
            if (normalized.startsWith("block/")) normalized = normalized.substring("block/".length());

            // Direct slot keys overwrite earlier values; the other cases fill a slot only if it is
            // still empty.
            switch (slot) {
                // common slot names across parent-like models
                case "all" -> faces.put(TextureSlot.MAIN, normalized);
                case "side" -> faces.put(TextureSlot.SIDE, normalized);
                case "top" -> faces.put(TextureSlot.TOP, normalized);
                case "bottom" -> faces.put(TextureSlot.BOTTOM, normalized);
                case "front" -> faces.put(TextureSlot.FRONT, normalized);
                case "particle" -> {
                    if (!faces.containsKey(TextureSlot.MAIN)) {
                        // normalized is "bottom" when "#bottom" could not be followed (no
                        // primitive "bottom" key) or a texture is literally named "bottom"; then
                        // an already filled BOTTOM slot is copied to MAIN instead of the bare key
                        // name.
                        if(normalized.equals("bottom") && faces.containsKey(TextureSlot.BOTTOM)){
                            faces.put(TextureSlot.MAIN, faces.get(TextureSlot.BOTTOM));
                        } else {
                            faces.put(TextureSlot.MAIN, normalized);
                        }
                    }
                }
                // A "sapling" key fills TOP, which the MAIN fallback in collectFaceTextures copies
                // when it is the only slot.
                case "sapling" -> faces.put(TextureSlot.TOP, normalized);
                // Fills MAIN, TOP and BOTTOM only where empty, so explicit "top" or "bottom" keys,
                // whether before or after, still take those slots.
                case "end" -> {
                    if (!faces.containsKey(TextureSlot.MAIN)) faces.put(TextureSlot.MAIN, normalized);
                    if (!faces.containsKey(TextureSlot.TOP)) faces.put(TextureSlot.TOP, normalized);
                    if (!faces.containsKey(TextureSlot.BOTTOM)) faces.put(TextureSlot.BOTTOM, normalized);
                }
                case "up" -> faces.put(TextureSlot.TOP, normalized);
                case "down" -> faces.put(TextureSlot.BOTTOM, normalized);
                // The first direction key seen sets SIDE and, if empty, MAIN; later directions
                // leave both alone.
                case "north", "south", "east", "west" -> {
                    if (!faces.containsKey(TextureSlot.SIDE)) faces.put(TextureSlot.SIDE, normalized);
                    if (!faces.containsKey(TextureSlot.MAIN)) faces.put(TextureSlot.MAIN, normalized);
                }
                // Any other key, such as "cross" or "texture", claims MAIN only if nothing has
                // yet.
                default -> {
                    if (!faces.containsKey(TextureSlot.MAIN)) faces.put(TextureSlot.MAIN, normalized);
                }
            }
        }
    }


    /**
     * Returns the top-level object, or null for a missing resource, a non-object top level, or any
     * exception during reading or parsing, which is logged. Callers treat all null cases alike.
     */
    private static JsonObject loadJson(String resourcePath) {
        try (InputStream in = openResource(resourcePath)) {
            if (in == null) return null;
            JsonElement el = JsonParser.parseReader(new InputStreamReader(in));
            if (el.isJsonObject()) return el.getAsJsonObject();
        } catch (Exception e) {
            PrintrMod.LOGGER.error("Error loading JSON from " + resourcePath, e);
        }
        return null;
    }

    /**
     * Memoized by path, including fallback palettes. A missing resource, an unreadable format or
     * an IOException each yield the no-argument ColorPalette; any other exception from
     * computePalette propagates and nothing is cached.
     */
    private static ColorPalette loadPalette(String resourcePath) {
        if (paletteCache.containsKey(resourcePath))
            return paletteCache.get(resourcePath);

        ColorPalette palette;
        try (InputStream in = openResource(resourcePath)) {
            if (in == null) {
                palette = new ColorPalette(); // fallback color
            } else {
                // ImageIO.read returns null for an unreadable format. computePalette would then
                // fail on the null image, so that image gets the fallback color instead.
                BufferedImage img = javax.imageio.ImageIO.read(in);
                palette = img == null ? new ColorPalette() : computePalette(img);
            }
        } catch (IOException e) {
            palette = new ColorPalette(); // fallback color on error
        }
        paletteCache.put(resourcePath, palette);
        return palette;
    }

    /**
     * Pipeline: bucket visible pixels into 16 levels per channel, treat each bucket's average
     * color as a sample weighted by pixel count, run mean-shift from each sample, merge modes
     * closer than 0.03, keep at most 8 heaviest clusters, and report the heaviest as dominant.
     */
    public static ColorPalette computePalette(BufferedImage img) {
        int width = img.getWidth();
        int height = img.getHeight();
        // getRGB fills the whole image as packed ARGB ints in the default sRGB model, row by row;
        // a zero-size image gives no samples and reaches the transparent fallback.
        final int[] rgbArr = new int[width * height];
        img.getRGB(0, 0, width, height, rgbArr, 0, width);

        // Tunable parameters
        final int ALPHA_THRESHOLD = 1;    // minimum alpha to consider
        // 256 / 16 gives 16 levels per channel, so there are at most 16^3 = 4096 buckets and
        // samples.
        final int BIN_SIZE = 16;           // 4-bit per channel quantization
        final int MAX_CLUSTERS = 8;
        final int MAX_MEAN_SHIFT_ITER = 20;
        final double MEAN_SHIFT_EPS = 1e-3;

        // Quantize and count bins (collect top colors from quantized buckets)
        Map<Integer, ColorBucket> buckets = new HashMap<>();
        // Only pixels with alpha 0 are skipped since ALPHA_THRESHOLD is 1; a half-transparent
        // pixel counts as much as an opaque one.
        for (int rgb : rgbArr) {
            int a = (rgb >> 24) & 0xFF;
            if (a < ALPHA_THRESHOLD) continue;
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = (rgb) & 0xFF;
            int qr = r / BIN_SIZE;
            int qg = g / BIN_SIZE;
            int qb = b / BIN_SIZE;
            // Packs the three 4-bit levels into 12 bits. Example: r=200, g=100, b=30 gives levels
            // 12, 6, 1 and key (12<<8)|(6<<4)|1 = 3169.
            int key = (qr << 8) | (qg << 4) | qb;
            ColorBucket cb = buckets.get(key);
            if (cb == null) {
                cb = new ColorBucket();
                buckets.put(key, cb);
            }
            cb.count++;
            // Exact channel values, not the quantized levels, are summed into long fields, so the
            // bucket average keeps detail finer than the bin.
            cb.sumR += r;
            cb.sumG += g;
            cb.sumB += b;
        }


        // convert buckets to weighted samples (use bucket average color)
        List<WeightedColor> samples = new ArrayList<>();
        for (ColorBucket cb : buckets.values()) {
            if (cb.count == 0) continue;
            double avgR = cb.sumR / (double) cb.count;
            double avgG = cb.sumG / (double) cb.count;
            double avgB = cb.sumB / (double) cb.count;
            // Averages are scaled to [0,1] and weighted by pixel count. Example: pixels
            // (200,100,30) and (206,100,30) share key 3169 and give r = 203 / 255 ≈ 0.796 with
            // weight 2.
            samples.add(new WeightedColor(avgR / 255.0, avgG / 255.0, avgB / 255.0, cb.count));
        }

        // fully transparent - fallback
        if (samples.isEmpty()) {
            // No pixel with nonzero alpha: the dominant color is {1,1,1}, with zero clusters,
            // flagged single-colored.
            return new ColorPalette(new float[] {1.0f, 1.0f, 1.0f}, 0, true);
        }

        // Compute overall mean and variance to derive a reasonable bandwidth
        double totalW = 0;
        // totalW ends up positive because each bucket counted at least one pixel.
        double meanR = 0, meanG = 0, meanB = 0;
        for (WeightedColor s : samples) {
            totalW += s.weight;
            meanR += s.r * s.weight;
            meanG += s.g * s.weight;
            meanB += s.b * s.weight;
        }
        meanR /= totalW; meanG /= totalW; meanB /= totalW;
        // variance (weighted)
        double var = 0;
        for (WeightedColor s : samples) {
            double dr = s.r - meanR;
            double dg = s.g - meanG;
            double db = s.b - meanB;
            var += s.weight * (dr*dr + dg*dg + db*db);
        }
        var /= totalW;
        // sigma is the weighted RMS distance of samples from the mean color. A flat texture gives
        // sigma 0, so the 0.05 floor keeps the kernel width above zero, which the division in the
        // exponent below needs.
        double sigma = Math.sqrt(var);
        // Bandwidth is sigma, with a lower bound
        double bandwidth = Math.max(sigma, 0.05); // ensure some minimum bandwidth

        // Mean-shift clustering (in RGB [0..1]^3), shifting each sample to modes.
        // Use a discrete approach: for each sample, perform mean-shift converging and record modes.
        List<double[]> foundModes = new ArrayList<>();
        List<Double> modeWeights = new ArrayList<>();

        // Each sample starts at its own color and climbs to a density mode; every iteration scans
        // all samples, so cost grows as samples squared times up to 20 iterations, at most 4096 ×
        // 4096 × 20 ≈ 335 million kernel terms.
        for (WeightedColor s : samples) {
            double[] m = new double[] {s.r, s.g, s.b};
            // iterate mean shift
            for (int it = 0; it < MAX_MEAN_SHIFT_ITER; it++) {
                double denom = 0;
                double numR = 0, numG = 0, numB = 0;
                for (WeightedColor t : samples) {
                    double dr = m[0] - t.r;
                    double dg = m[1] - t.g;
                    double db = m[2] - t.b;
                    double dist2 = dr*dr + dg*dg + db*db;
                    // Gaussian kernel times pixel count. Since m and every sample lie in the unit
                    // cube, dist2 ≤ 3, and with bandwidth ≥ 0.05 the exponent is at least -3 / (2
                    // × 0.05²) = -600; exp(-600) is still a positive double, so denom stays above
                    // zero.
                    double wgt = t.weight * Math.exp(-dist2 / (2.0 * bandwidth * bandwidth));
                    denom += wgt;
                    numR += t.r * wgt;
                    numG += t.g * wgt;
                    numB += t.b * wgt;
                }
                double nr = numR / denom;
                double ng = numG / denom;
                double nb = numB / denom;
                double shift = Math.sqrt((nr - m[0])*(nr - m[0]) + (ng - m[1])*(ng - m[1]) + (nb - m[2])*(nb - m[2]));
                m[0] = nr; m[1] = ng; m[2] = nb;
                // Stops once a step moves less than 0.001, or after 20 iterations with m wherever
                // the last step left it.
                if (shift < MEAN_SHIFT_EPS) break;
            }
            // accumulate into modes (merge later)
            foundModes.add(m);
            // A mode carries its starting sample's pixel count, so a merged cluster weighs all
            // pixels that converged there.
            modeWeights.add(s.weight);
        }

        // Merge modes that are near each other
        List<double[]> clusters = new ArrayList<>();
        List<Double> clWeights = new ArrayList<>();
        // 0.03 is about 7.65 on the 0–255 scale along one channel.
        final double mergeThreshold = 0.03; // RGB distance threshold in [0..1] scale

        // Greedy merge: each mode joins the first cluster within range, whose center then moves to
        // the weighted average, or starts a new one. Sample order follows HashMap iteration of the
        // buckets, so a mode near two clusters may join either.
        for (int i = 0; i < foundModes.size(); i++) {
            double[] m = foundModes.get(i);
            double w = modeWeights.get(i);
            boolean merged = false;
            for (int j = 0; j < clusters.size(); j++) {
                double[] cm = clusters.get(j);
                double dist = Math.sqrt((m[0] - cm[0])*(m[0] - cm[0]) + (m[1] - cm[1])*(m[1] - cm[1]) + (m[2] - cm[2])*(m[2] - cm[2]));
                if (dist < mergeThreshold) {
                    // merge weighted average
                    double tw = clWeights.get(j) + w;
                    cm[0] = (cm[0] * clWeights.get(j) + m[0] * w) / tw;
                    cm[1] = (cm[1] * clWeights.get(j) + m[1] * w) / tw;
                    cm[2] = (cm[2] * clWeights.get(j) + m[2] * w) / tw;
                    clWeights.set(j, tw);
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                clusters.add(new double[]{m[0], m[1], m[2]});
                clWeights.add(w);
            }
        }

        // Limit number of clusters to MAX_CLUSTERS (keep heaviest)
        int k = clusters.size();
        // When more than 8 clusters remain, only the 8 heaviest are kept and the weight of the
        // rest is dropped; k then counts the kept ones.
        if (k > MAX_CLUSTERS) {
            // sort indices by weight desc
            Integer[] idx = new Integer[k];
            for (int i = 0; i < k; i++) idx[i] = i;
            final List<Double> weightsForSort = clWeights;
            // Descending by weight; Arrays.sort on objects is stable, so equal weights keep their
            // original order.
            Arrays.sort(idx, (first, second) -> Double.compare(weightsForSort.get(second), weightsForSort.get(first)));
            List<double[]> top = new ArrayList<>();
            List<Double> topW = new ArrayList<>();
            for (int i = 0; i < MAX_CLUSTERS; i++) {
                top.add(clusters.get(idx[i]));
                topW.add(clWeights.get(idx[i]));
            }
            clusters = top;
            clWeights = topW;
            k = clusters.size();
        }

        // Pick dominant: cluster with max weight
        int domIndex = 0;
        // Weights are at least 1, so starting domW at 0 always selects some cluster; strict >
        // keeps the first of equal weights.
        double domW = 0;
        for (int i = 0; i < clusters.size(); i++) {
            if (clWeights.get(i) > domW) {
                domW = clWeights.get(i);
                domIndex = i;
            }
        }
        double[] dom = clusters.get(domIndex);

        // Decide single-color: if all clusters are within small RGB distance of dominant
        boolean singleColor = true;
        // 0.05 is about 12.75 on the 0–255 scale in one channel; the texture counts as
        // single-colored only if every kept cluster lies within it of the dominant one.
        final double singleThresh = 0.05; // allow slight variance
        for (int i = 0; i < clusters.size(); i++) {
            double[] c = clusters.get(i);
            double dist = Math.sqrt((c[0] - dom[0])*(c[0] - dom[0]) + (c[1] - dom[1])*(c[1] - dom[1]) + (c[2] - dom[2])*(c[2] - dom[2]));
            if (dist > singleThresh) { singleColor = false; break; }
        }

        // k is the cluster count after the cap, so between 1 and 8.
        ColorPalette tp = new ColorPalette(new float[] {(float) dom[0], (float) dom[1], (float) dom[2]}, k, singleColor);
        // Also store all cluster colors
        tp.palette = new float[clusters.size()][3];
        // Clusters are stored in merge order, or by descending weight when the cap applied; the
        // dominant color sits at domIndex, not necessarily first.
        for (int i = 0; i < clusters.size(); i++) {
            double[] c = clusters.get(i);
            tp.palette[i][0] = (float) c[0];
            tp.palette[i][1] = (float) c[1];
            tp.palette[i][2] = (float) c[2];
        }
        return tp;
    }

    /**
     * The option is read on every call. In resource-pack mode a null from the pack falls back to
     * the classpath; the result may still be null, which callers treat as absent.
     */
    private static InputStream openResource(String path) throws IOException {
        if (PrintrMod.getOptionsHandler().isUseResourcePack()) {
            // Try resource pack first
            InputStream packIn = openTexturePackResource(path);
            if (packIn != null) return packIn;
        }
        // Fallback to classpath/assets in jar
        return BlockColorLoader.class.getResourceAsStream(path);
    }

    /**
     * Rewrites "/assets/<ns>/<rest>" as the id "<ns>:<rest>", e.g.
     * "/assets/minecraft/textures/block/stone.png" becomes "minecraft:textures/block/stone.png".
     * Paths of another shape, a null from method_12829, an empty Optional or any exception give
     * null, so openResource tries the classpath.
     */
    private static InputStream openTexturePackResource(String path) {
        // Accepts paths like: /assets/minecraft/textures/block/stone.png
        if (!path.startsWith("/assets/")) return null;
        String p = path.substring("/assets/".length()); // minecraft/textures/block/stone.png
        int slash = p.indexOf('/');
        if (slash < 0) return null;
        String ns = p.substring(0, slash);
        String rest = p.substring(slash + 1); // textures/block/stone.png
        class_2960 id = class_2960.method_12829(ns + ":" + rest);
        if (id == null) {
            PrintrMod.LOGGER.error("Error loading resource from texture pack: " + ns + ":" + rest);
            return null;
        }
        try {
            class_310 client = class_310.method_1551();
            Optional<class_3298> resOpt = client.method_1478().method_14486(id);
            if (!resOpt.isPresent()) return null;
            return resOpt.get().method_14482();
        } catch (Exception e) {
            PrintrMod.LOGGER.error("Error loading resource from texture pack: " + id, e);
            return null;
        }
    }



}
