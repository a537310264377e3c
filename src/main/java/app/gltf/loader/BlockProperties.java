/*
 * Sorts class_2248 values into overlapping categories using two kinds of test: substring or exact
 * matches on a text id, and instanceof checks against other classes. getId builds that id from
 * class_7923.field_41175.method_10221. getShortId strips "minecraft:" from it, and most predicates
 * match against the shortened form, while isWoodenFurniture and isLight use the full one. The
 * predicates call one another: isDecorative pulls in isPlant, isTransparent pulls in isIceOrCoral
 * and isIndestructible, isSoft and isMaterial both pull in isDecorative, and isSpecial ORs eight
 * of them together. parseState goes the other way, turning an id string into a class_2680 with a
 * fallback on bad input, and no state is kept between calls.
 */
package app.gltf.loader;

import net.minecraft.class_2185;
import net.minecraft.class_2189;
import net.minecraft.class_2190;
import net.minecraft.class_2199;
import net.minecraft.class_2213;
import net.minecraft.class_2215;
import net.minecraft.class_2221;
import net.minecraft.class_2222;
import net.minecraft.class_2231;
import net.minecraft.class_2237;
import net.minecraft.class_2238;
import net.minecraft.class_2241;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2258;
import net.minecraft.class_2260;
import net.minecraft.class_2261;
import net.minecraft.class_2269;
import net.minecraft.class_2272;
import net.minecraft.class_2275;
import net.minecraft.class_2279;
import net.minecraft.class_2281;
import net.minecraft.class_2286;
import net.minecraft.class_2288;
import net.minecraft.class_2289;
import net.minecraft.class_2297;
import net.minecraft.class_2299;
import net.minecraft.class_2304;
import net.minecraft.class_2312;
import net.minecraft.class_2313;
import net.minecraft.class_2315;
import net.minecraft.class_2318;
import net.minecraft.class_2323;
import net.minecraft.class_2328;
import net.minecraft.class_2331;
import net.minecraft.class_2333;
import net.minecraft.class_2336;
import net.minecraft.class_2341;
import net.minecraft.class_2344;
import net.minecraft.class_2349;
import net.minecraft.class_2354;
import net.minecraft.class_2356;
import net.minecraft.class_2360;
import net.minecraft.class_2362;
import net.minecraft.class_2369;
import net.minecraft.class_2377;
import net.minecraft.class_2380;
import net.minecraft.class_2384;
import net.minecraft.class_2387;
import net.minecraft.class_2389;
import net.minecraft.class_2391;
import net.minecraft.class_2393;
import net.minecraft.class_2399;
import net.minecraft.class_2401;
import net.minecraft.class_2404;
import net.minecraft.class_2406;
import net.minecraft.class_2413;
import net.minecraft.class_2426;
import net.minecraft.class_2428;
import net.minecraft.class_2429;
import net.minecraft.class_2433;
import net.minecraft.class_2440;
import net.minecraft.class_2442;
import net.minecraft.class_2443;
import net.minecraft.class_2445;
import net.minecraft.class_2457;
import net.minecraft.class_2459;
import net.minecraft.class_2462;
import net.minecraft.class_2472;
import net.minecraft.class_2476;
import net.minecraft.class_2478;
import net.minecraft.class_2480;
import net.minecraft.class_2482;
import net.minecraft.class_2484;
import net.minecraft.class_2490;
import net.minecraft.class_2492;
import net.minecraft.class_2493;
import net.minecraft.class_2496;
import net.minecraft.class_2502;
import net.minecraft.class_2508;
import net.minecraft.class_2510;
import net.minecraft.class_2515;
import net.minecraft.class_2518;
import net.minecraft.class_2525;
import net.minecraft.class_2530;
import net.minecraft.class_2533;
import net.minecraft.class_2537;
import net.minecraft.class_2538;
import net.minecraft.class_2542;
import net.minecraft.class_2544;
import net.minecraft.class_2549;
import net.minecraft.class_2551;
import net.minecraft.class_2557;
import net.minecraft.class_2560;
import net.minecraft.class_2565;
import net.minecraft.class_2665;
import net.minecraft.class_2667;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3708;
import net.minecraft.class_3709;
import net.minecraft.class_3710;
import net.minecraft.class_3711;
import net.minecraft.class_3716;
import net.minecraft.class_3718;
import net.minecraft.class_3736;
import net.minecraft.class_3748;
import net.minecraft.class_3749;
import net.minecraft.class_3830;
import net.minecraft.class_3865;
import net.minecraft.class_3922;
import net.minecraft.class_3954;
import net.minecraft.class_4481;
import net.minecraft.class_4622;
import net.minecraft.class_4770;
import net.minecraft.class_4775;
import net.minecraft.class_4850;
import net.minecraft.class_4863;
import net.minecraft.class_4865;
import net.minecraft.class_4969;
import net.minecraft.class_5172;
import net.minecraft.class_5540;
import net.minecraft.class_5544;
import net.minecraft.class_5545;
import net.minecraft.class_5546;
import net.minecraft.class_5552;
import net.minecraft.class_5553;
import net.minecraft.class_5554;
import net.minecraft.class_5556;
import net.minecraft.class_5777;
import net.minecraft.class_5802;
import net.minecraft.class_5804;
import net.minecraft.class_5805;
import net.minecraft.class_6089;
import net.minecraft.class_7113;
import net.minecraft.class_7130;
import net.minecraft.class_7923;
import net.minecraft.class_7938;
import net.minecraft.class_8168;
import net.minecraft.class_8238;
import net.minecraft.class_8810;
import net.minecraft.class_8886;
import net.minecraft.class_8960;
import net.minecraft.class_9366;
import net.minecraft.class_9797;

/**
 * Utility to classify blocks by their registry id and block type.
 */
public class BlockProperties {

    /**
     * Produces the text form of whatever method_10221 returns for the block; every id-based test
     * in this class starts from this string, so changing its format changes what all the substring
     * checks below can match.
     */
    public static String getId(class_2248 block) {
        return class_7923.field_41175.method_10221(block).toString();
    }

    /**
     * Turns an id string into the class_2680 given by method_9564 on the matching block. On any
     * bad input it returns the same value as class_2246.field_10124.method_9564(), so callers
     * always get a non-null result and never see an exception.
     */
    public static class_2680 parseState(String fullId) {
        // Null and empty strings skip parsing entirely and take the same fallback as a parse
        // failure.
        if (fullId == null || fullId.isEmpty())
            return class_2246.field_10124.method_9564();
        // Any Exception from method_12829 or method_63535 lands in the catch below; a null block
        // from the lookup would make method_9564 throw a NullPointerException, which the same
        // catch also handles.
        try {
            class_2960 id = class_2960.method_12829(fullId);
            class_2248 block = class_7923.field_41175.method_63535(id);
            return block.method_9564();
        } catch (Exception e) {
            return class_2246.field_10124.method_9564();
        }
    }

    /**
     * String.replace removes every occurrence of "minecraft:", not just a leading one, and leaves
     * any other prefix in place. For example "minecraft:snow" becomes "snow", so exact tests like
     * equals("snow") only succeed for ids that carry that prefix or none at all.
     */
    public static String getShortId(class_2248 block) {
        return getId(block).replace("minecraft:", "");
    }

    /**
     * True if any of eight category predicates holds; the OR short-circuits, so later predicates
     * run only when earlier ones are false. isLight and isOrganic are not part of this check.
     */
    public static boolean isSpecial(class_2248 block) {
        return isTransparent(block) || isDecorative(block) || isSoft(block) ||
                isInteractive(block) || isMaterial(block) || isMagnetic(block) ||
                isRedstoneComponent(block) || isWoodenFurniture(block);
    }

    /**
     * Pure type test with no id matching. Some of these classes, such as class_2237 and
     * class_2260, also appear in isDecorative and isMaterial, so one block can fall into several
     * categories at once.
     */
    public static boolean isInteractive(class_2248 block) {
        return block instanceof class_3954 ||
                block instanceof class_2237 ||
                block instanceof class_2480 ||
                block instanceof class_2331 ||
                block instanceof class_2260 ||
                block instanceof class_3922 ||
                block instanceof class_3718 ||
                block instanceof class_3711 ||
                block instanceof class_3710 ||
                block instanceof class_3716 ||
                block instanceof class_3865 ||
                block instanceof class_3708 ||
                block instanceof class_2406 ||
                block instanceof class_2238 ||
                block instanceof class_2315 ||
                block instanceof class_2377 ||
                block instanceof class_2336 ||
                block instanceof class_5546 ||
                block instanceof class_2281 ||
                block instanceof class_8886 ||
                block instanceof class_2304;
    }

    // --- Decoration ---

    public static boolean isDecorative(class_2248 block) {
        // The short id is computed once here and reused by the substring tests, which come before
        // the plant and type checks.
        String id = getShortId(block);
        if (id.contains("carpet"))
            return true;
        // An exact match, unlike the contains tests around it, so an id such as "snow_block" does
        // not pass this line.
        if (id.equals("snow"))
            return true; // Layered Snow
        if (id.contains("amethyst_bud"))
            return true;
        if (id.contains("amethyst_cluster"))
            return true;
        if (id.contains("pointed_dripstone"))
            return true;
        // A bare substring test: any short id containing the letters "egg" anywhere counts as
        // decorative.
        if (id.contains("egg"))
            return true;

        // Because every plant counts as decorative, plants also count as soft and as material,
        // since both of those predicates call isDecorative.
        if (isPlant(block))
            return true;

        // Each type check returns as soon as it matches, so their order does not change the
        // result, only how many checks run before a match.
        if (block instanceof class_2429)
            return true;
        if (block instanceof class_8810)
            return true;
        if (block instanceof class_3749)
            return true;
        if (block instanceof class_7113)
            return true;
        if (block instanceof class_2237)
            return true;
        if (block instanceof class_2318)
            return true;
        if (block instanceof class_2667)
            return true;
        if (block instanceof class_2244)
            return true;
        if (block instanceof class_2323)
            return true;
        if (block instanceof class_2533)
            return true;
        if (block instanceof class_2362)
            return true;
        if (block instanceof class_2341)
            return true;
        if (block instanceof class_2549)
            return true;
        if (block instanceof class_2551)
            return true;
        if (block instanceof class_2433)
            return true;
        if (block instanceof class_2508)
            return true;
        if (block instanceof class_2272)
            return true;
        if (block instanceof class_2457)
            return true;
        if (block instanceof class_2538)
            return true;
        if (block instanceof class_2269)
            return true;
        if (block instanceof class_2401)
            return true;
        if (block instanceof class_4775)
            return true;
        if (block instanceof class_2537)
            return true;
        if (block instanceof class_2442)
            return true;
        if (block instanceof class_2313)
            return true;
        if (block instanceof class_2443)
            return true;
        if (block instanceof class_2241)
            return true;
        if (block instanceof class_2440)
            return true;
        if (block instanceof class_2557)
            return true;
        if (block instanceof class_2231)
            return true;
        if (block instanceof class_2478)
            return true;
        if (block instanceof class_5540)
            return true;
        if (block instanceof class_5544)
            return true;
        if (block instanceof class_5545)
            return true;
        if (block instanceof class_2185)
            return true;
        if (block instanceof class_2215)
            return true;
        if (block instanceof class_2286)
            return true;
        if (block instanceof class_2462)
            return true;
        if (block instanceof class_8168)
            return true;
        if (block instanceof class_5554)
            return true;
        if (block instanceof class_3709)
            return true;
        if (block instanceof class_4770)
            return true;
        if (block instanceof class_2190)
            return true;
        if (block instanceof class_2484)
            return true;
        if (block instanceof class_3749)
            return true;
        if (block instanceof class_2399)
            return true;
        if (block instanceof class_3736)
            return true;
        if (block instanceof class_2199)
            return true;
        if (block instanceof class_2260)
            return true;
        if (block instanceof class_2328)
            return true;
        if (block instanceof class_7938)
            return true;
        if (block instanceof class_2542)
            return true;
        if (block instanceof class_8238)
            return true;

        // Reached only when no id test, no plant test and no type check matched.
        return false;
    }

    // --- Transparency ---

    public static boolean isTransparent(class_2248 block) {
        // class_2189 is also listed in isIndestructible, which is called below, so this first
        // check only lets such blocks return earlier.
        if (block instanceof class_2189)
            return true;
        if (block instanceof class_4770)
            return true;

        // Everything isIceOrCoral accepts is treated as transparent.
        if (isIceOrCoral(block))
            return true;

        // Every block isIndestructible accepts, including any short id containing "bedrock", is
        // reported as transparent as well.
        if (isIndestructible(block))
            return true;

        return false;
    }

    public static boolean isIceOrCoral(class_2248 block) {
        // Accepts coral ids that lack "block": for example "brain_coral_fan" passes and
        // "brain_coral_block" does not. getShortId is computed separately for each test in this
        // method.
        if (getShortId(block).contains("coral") && !getShortId(block).contains("block"))
            return true;
        // Exact match only, so "packed_ice" and "blue_ice" are not caught here; isOrganic checks
        // those two names explicitly.
        if (getShortId(block).equals("ice"))
            return true;
        // After the two id tests, the remaining decisions rest only on the block's class.
        if (block instanceof class_2565)
            return true;
        if (block instanceof class_2476)
            return true;
        if (block instanceof class_2472)
            return true;
        if (block instanceof class_2525)
            return true;
        if (block instanceof class_2289)
            return true;
        if (block instanceof class_2404)
            return true;
        if (block instanceof class_2393)
            return true;
        if (block instanceof class_2391)
            return true;
        if (block instanceof class_2297)
            return true;
        if (block instanceof class_2299)
            return true;
        if (block instanceof class_2221)
            return true;
        if (block instanceof class_2222)
            return true;
        if (block instanceof class_2258)
            return true;
        if (block instanceof class_5553)
            return true;
        if (block instanceof class_5556)
            return true;

        return false;
    }

    public static boolean isIndestructible(class_2248 block) {
        // A substring test, so any short id containing "bedrock" qualifies regardless of its type.
        if (getShortId(block).contains("bedrock"))
            return true;
        // Type checks follow the id test; class_2189 is accepted here as well as directly in
        // isTransparent.
        return block instanceof class_5552 ||
                block instanceof class_2333 ||
                block instanceof class_2189 ||
                block instanceof class_3748 ||
                block instanceof class_2213 ||
                block instanceof class_6089 ||
                block instanceof class_2288 ||
                block instanceof class_2515 ||
                block instanceof class_2518 ||
                block instanceof class_8960 ||
                block instanceof class_2496 ||
                block instanceof class_9797 ||
                block instanceof class_2360;
    }

    /**
     * Classifies plants by id first and by type last; isDecorative and isMaterial both rely on it,
     * so widening these patterns also widens those categories.
     */
    public static boolean isPlant(class_2248 block) {
        String id = getShortId(block);
        // "hanging" alone is too broad, so ids also containing "sign" are excluded:
        // "hanging_roots" passes, "oak_hanging_sign" does not.
        if (id.contains("hanging") && !id.contains("sign"))
            return true;
        // Accepts ids like "pumpkin_stem" but rejects any stem id that also mentions mushroom,
        // warped or crimson.
        if (id.contains("stem") && !id.contains("mushroom") && !id.contains("warped") && !id.contains("crimson"))
            return true;

        // Mixes exact names with broad substrings such as "plant", "flower" and "bush", which
        // match anywhere in the id. Kelp is accepted only without "block", so "kelp_plant" passes
        // while "dried_kelp_block" does not.
        return id.equals("bamboo") ||
                id.equals("cocoa") ||
                id.equals("sugar_cane") ||
                id.equals("cactus") ||
                id.equals("potatoes") ||
                id.equals("wheat") ||
                id.equals("carrots") ||
                id.equals("beetroots") ||
                id.contains("spore") ||
                id.contains("lily_pad") ||
                id.contains("fern") ||
                (id.contains("kelp") && !id.contains("block")) ||
                id.equals("sea_pickle") ||
                id.contains("seagrass") ||
                id.contains("vine") ||
                id.contains("dripleaf") ||
                id.equals("azalea") ||
                id.equals("flowering_azalea") ||
                id.equals("pink_petals") ||
                id.equals("mangrove_propagule") ||
                id.equals("short_grass") ||
                id.equals("tall_grass") ||
                id.contains("bush") ||
                id.contains("potted") ||
                id.contains("plant") ||
                id.contains("crop") ||
                id.contains("flower") ||
                id.contains("sapling") ||
                (block instanceof class_4863) ||
                (block instanceof class_4865) ||
                (block instanceof class_2261) ||
                (block instanceof class_2356) ||
                (block instanceof class_2445) ||
                (block instanceof class_3830) ||
                (block instanceof class_2279) ||
                (block instanceof class_5804) ||
                (block instanceof class_5805);
    }

    // --- Soft ---

    public static boolean isSoft(class_2248 block) {
        // The id is built before the two delegated checks even when one of them returns true
        // first.
        String id = getShortId(block);
        // Every transparent block, and through isTransparent every indestructible, ice or coral
        // block, is also soft.
        if (isTransparent(block))
            return true;
        // Every decorative block, and so every plant, is soft.
        if (isDecorative(block))
            return true;
        // Beyond the delegated checks, softness comes from one exact id, a powder_snow substring,
        // or five types.
        return id.equals("resin_clump") ||
                id.contains("powder_snow") ||
                block instanceof class_2493 ||
                block instanceof class_2560 ||
                block instanceof class_5777 ||
                block instanceof class_7130 ||
                block instanceof class_5544;
    }

    /**
     * Material status combines a "bars" substring test, the full plant and decorative sets, and a
     * long type list. Because isDecorative is included, anything decorative is material too.
     */
    public static boolean isMaterial(class_2248 block) {
        // Substring match, so any short id containing "bars" is material without further checks.
        if (getShortId(block).contains("bars"))
            return true;
        // isPlant is already implied by isDecorative, so the plant call only makes plants return
        // earlier.
        return isPlant(block) || isDecorative(block) ||
                block instanceof class_2369 ||
                block instanceof class_2344 ||
                block instanceof class_2389 ||
                block instanceof class_2492 ||
                block instanceof class_2544 ||
                block instanceof class_2354 ||
                block instanceof class_2349 ||
                block instanceof class_2482 ||
                block instanceof class_2510 ||
                block instanceof class_5172 ||
                block instanceof class_2237 ||
                block instanceof class_2331 ||
                block instanceof class_2260 ||
                block instanceof class_3922 ||
                block instanceof class_3718 ||
                block instanceof class_2238 ||
                block instanceof class_2199 ||
                block instanceof class_2336 ||
                block instanceof class_2281 ||
                block instanceof class_5554 ||
                block instanceof class_2215 ||
                block instanceof class_2275 ||
                block instanceof class_2190 ||
                block instanceof class_8810 ||
                block instanceof class_4770 ||
                block instanceof class_2185 ||
                block instanceof class_5540 ||
                block instanceof class_2478 ||
                block instanceof class_2231 ||
                block instanceof class_2241 ||
                block instanceof class_4863 ||
                block instanceof class_4865 ||
                block instanceof class_2312 ||
                block instanceof class_5553 ||
                block instanceof class_5556 ||
                block instanceof class_2429 ||
                block instanceof class_5802 ||
                block instanceof class_9366;
    }

    /**
     * True for any short id containing "lodestone" or for one of four types.
     */
    public static boolean isMagnetic(class_2248 block) {
        if (getShortId(block).contains("lodestone"))
            return true;
        // class_2387 appears here and in isRedstoneComponent, so such blocks satisfy both
        // predicates.
        return block instanceof class_4850 ||
                block instanceof class_2428 ||
                block instanceof class_2387 ||
                block instanceof class_4969;
    }

    public static boolean isRedstoneComponent(class_2248 block) {
        // Pure type test; several of these classes, such as class_2462 and class_2323, are also
        // listed in isDecorative.
        return block instanceof class_2459 ||
                block instanceof class_2462 ||
                block instanceof class_2286 ||
                block instanceof class_2426 ||
                block instanceof class_2665 ||
                block instanceof class_2530 ||
                block instanceof class_2442 ||
                block instanceof class_2313 ||
                block instanceof class_2538 ||
                block instanceof class_2537 ||
                block instanceof class_2323 ||
                block instanceof class_2533 ||
                block instanceof class_2349 ||
                block instanceof class_2315 ||
                block instanceof class_2387;
    }

    /**
     * Works on the full id from getId rather than the shortened one, so the substring tests see
     * any namespace prefix as well.
     */
    public static boolean isWoodenFurniture(class_2248 block) {
        String id = getId(block);
        if (id.contains("bookshelf"))
            return true;
        // Matches "jack" anywhere in the full id, so a name like "jack_o_lantern" counts here and,
        // through "lantern", also in isLight.
        if (id.contains("jack"))
            return true;
        return block instanceof class_2384;
    }

    /**
     * Decides light sources only by substrings of the full id; no type checks are involved.
     */
    public static boolean isLight(class_2248 block) {
        String id = getId(block);
        // Broad substrings mean, for example, "magma" matches "magma_block" and "crying" matches
        // "crying_obsidian".
        return id.contains("lantern") || id.contains("torch") ||
                id.contains("lamp") || id.contains("glowstone") ||
                id.contains("froglight") || id.contains("shroomlight") ||
                id.contains("campfire") || id.contains("bulb") ||
                id.contains("crying") || id.contains("magma");
    }

    /**
     * Combines four exact or substring id tests with six type checks; it is independent of every
     * other predicate in this class.
     */
    public static boolean isOrganic(class_2248 block) {
        String id = getShortId(block);
        // Exact matches for three names plus any short id containing "nest".
        if (id.equals("packed_ice") || id.equals("blue_ice") ||
                id.equals("honeycomb_block") || id.contains("nest"))
            return true;

        // Reached only when none of the id tests matched.
        return block instanceof class_2490 ||
                block instanceof class_4622 ||
                block instanceof class_2413 ||
                block instanceof class_4481 ||
                block instanceof class_2502 ||
                block instanceof class_2380;
    }
}
