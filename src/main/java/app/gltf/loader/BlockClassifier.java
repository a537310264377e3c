/*
 * Sorts blocks into overlapping categories by testing their text id, with substring or exact
 * matches, and by instanceof checks against block types, mainly so isExcluded can say whether a
 * block falls into any of them. getId and getShortId produce the text that the name tests read.
 * The category methods call one another: isNatural uses isCoralOrIce and isTerrain, isDecorative
 * uses isVegetation, and isSnowLike and isBuildingBlock both pull in isDecorative, so one block
 * often satisfies several categories. All methods are static and keep no state, so call order does
 * not matter, and parseState turns a text id back into a default state.
 */
package app.gltf.loader;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class BlockClassifier {
   /**
    * Returns the text form of the id that class_7923.field_41175 holds for the block; isFurniture
    * and isLightSource search this full text, while the other name tests use getShortId.
    */
   public static String getId(class_2248 block) {
      return class_7923.field_41175.method_10221(block).toString();
   }
   /**
    * Only an id is read from the string, so no property values from it reach the result: a found
    * block yields its default state. A null or empty string, or any exception thrown while parsing
    * or looking up the id, yields the default state of class_2246.field_10124 instead.
    */
   public static class_2680 parseState(String stateStr) {
      if (stateStr == null || stateStr.isEmpty()) return class_2246.field_10124.method_9564();
      try {
         class_2960 id = class_2960.method_12829(stateStr);
         class_2248 block = class_7923.field_41175.method_63535(id);
         return block.method_9564();
      } catch (Exception e) {
         return class_2246.field_10124.method_9564();
      }
   }

   /**
    * Strips every "minecraft:" occurrence, so "minecraft:oak_planks" becomes "oak_planks" while an
    * id in another namespace keeps its prefix; exact equals tests below therefore match only the
    * stripped namespace, whereas contains tests match either.
    */
   public static String getShortId(class_2248 block) {
      return getId(block).replace("minecraft:", "");
   }

   /**
    * Short-circuits left to right and is true when any category accepts the block. Because
    * isNatural and isDecorative run first, isSnowLike can only add blocks through its own id and
    * type tests, and isBuildingBlock only through its "bars" check and type list.
    */
   public static boolean isExcluded(class_2248 block) {
      return isNatural(block) || isDecorative(block) || isSnowLike(block) || isInteractive(block) || isBuildingBlock(block) 
      || isLightOrSpecial(block) || isRedstone(block) || isFurniture(block);
   }

   /**
    * Reads no id text, only types; instanceof also accepts subclasses of each listed type.
    */
   public static boolean isInteractive(class_2248 block) {
          return block instanceof net.minecraft.class_3954 ||
             block instanceof net.minecraft.class_2237 ||
             block instanceof net.minecraft.class_2480 ||
             block instanceof net.minecraft.class_2331 ||
             block instanceof net.minecraft.class_2260 ||
             block instanceof net.minecraft.class_3922 ||
             block instanceof net.minecraft.class_3718 ||
             block instanceof net.minecraft.class_3711 ||
             block instanceof net.minecraft.class_3710 ||
             block instanceof net.minecraft.class_3716 ||
             block instanceof net.minecraft.class_3865 ||
             block instanceof net.minecraft.class_3708 ||
             block instanceof net.minecraft.class_2406 ||
             block instanceof net.minecraft.class_2238 ||
             block instanceof net.minecraft.class_2315 ||
             block instanceof net.minecraft.class_2377 ||
             block instanceof net.minecraft.class_2336 ||
             block instanceof net.minecraft.class_5546 ||
             block instanceof net.minecraft.class_2281 ||
             block instanceof net.minecraft.class_8886 ||
             block instanceof net.minecraft.class_2304;
    }

    /**
     * Every test returns true on a match and nothing returns false early, so the order of the
     * checks affects only speed, not the result.
     */
    public static boolean isDecorative(class_2248 block) {
        String shortId = getShortId(block);
        
        // "carpet" is a substring test, so "white_carpet" matches, whereas "snow" on the next line
        // is exact, so "snow_block" is not caught there.
        if (shortId.contains("carpet")) return true;
        if (shortId.equals("snow")) return true;

        // Substring tests, so "small_amethyst_bud" and "large_amethyst_bud" both match.
        if (shortId.contains("amethyst_bud")) return true;
        if (shortId.contains("amethyst_cluster")) return true;
        if (shortId.contains("pointed_dripstone")) return true;
        if (shortId.contains("egg")) return true; // All eggs
        
        // Every block isVegetation accepts is therefore decorative too, so isBuildingBlock's own
        // isVegetation call never changes its result.
        if (isVegetation(block)) return true;
        
        if (block instanceof net.minecraft.class_2429) return true;
        if (block instanceof net.minecraft.class_8810) return true;
        if (block instanceof net.minecraft.class_3749) return true;
        if (block instanceof net.minecraft.class_7113) return true;
        if (block instanceof net.minecraft.class_2237) return true;
        if (block instanceof net.minecraft.class_2318) return true;
        if (block instanceof net.minecraft.class_2667) return true;
        if (block instanceof net.minecraft.class_2244) return true;
        if (block instanceof net.minecraft.class_2323) return true;
        if (block instanceof net.minecraft.class_2533) return true;
        if (block instanceof net.minecraft.class_2362) return true;
        if (block instanceof net.minecraft.class_2341) return true;
        if (block instanceof net.minecraft.class_2549) return true;
        if (block instanceof net.minecraft.class_2551) return true;
        if (block instanceof net.minecraft.class_2433) return true;
        if (block instanceof net.minecraft.class_2508) return true;
        if (block instanceof net.minecraft.class_2272) return true;
        if (block instanceof net.minecraft.class_2457) return true;
        if (block instanceof net.minecraft.class_2538) return true;
        if (block instanceof net.minecraft.class_2269) return true;
        if (block instanceof net.minecraft.class_2401) return true;
        if (block instanceof net.minecraft.class_4775) return true;
        if (block instanceof net.minecraft.class_2537) return true;
        if (block instanceof net.minecraft.class_2442) return true;
        if (block instanceof net.minecraft.class_2313) return true;
        if (block instanceof net.minecraft.class_2443) return true;
        if (block instanceof net.minecraft.class_2241) return true;
        if (block instanceof net.minecraft.class_2440) return true;
        if (block instanceof net.minecraft.class_2557) return true;
        if (block instanceof net.minecraft.class_2231) return true;
        
        // Some classes listed here also appear in isInteractive, isBuildingBlock or isRedstone;
        // removing one from a list does not keep isExcluded from matching it.
        if (block instanceof net.minecraft.class_2478) return true;
        if (block instanceof net.minecraft.class_5540 ||
            block instanceof net.minecraft.class_5544 ||
            block instanceof net.minecraft.class_5545) return true;
        
        if (block instanceof net.minecraft.class_2185) return true;
        if (block instanceof net.minecraft.class_2215) return true;
        if (block instanceof net.minecraft.class_2286) return true;
        if (block instanceof net.minecraft.class_2462) return true;
        if (block instanceof net.minecraft.class_8168) return true;

        if (block instanceof net.minecraft.class_5554) return true;
        if (block instanceof net.minecraft.class_3709) return true;
        if (block instanceof net.minecraft.class_4770) return true;
        if (block instanceof net.minecraft.class_2190) return true;
        if (block instanceof net.minecraft.class_2484) return true;
        if (block instanceof net.minecraft.class_3749) return true;
        if (block instanceof net.minecraft.class_2399) return true;
        if (block instanceof net.minecraft.class_3736) return true;
        if (block instanceof net.minecraft.class_2199) return true;
        if (block instanceof net.minecraft.class_2260) return true;
        if (block instanceof net.minecraft.class_2328) return true;
        if (block instanceof net.minecraft.class_7938) return true;
        if (block instanceof net.minecraft.class_2542) return true;
        if (block instanceof net.minecraft.class_8238) return true;
        
        return false;
    }

    /**
     * isSnowLike calls this as well, so every natural block is also snow-like.
     */
    public static boolean isNatural(class_2248 block) {
        if (block instanceof net.minecraft.class_2189) return true;
        if (block instanceof net.minecraft.class_4770) return true;
        if (isCoralOrIce(block)) return true;
        if (isTerrain(block)) return true;
        return false;
    }

    public static boolean isCoralOrIce(class_2248 block) {
        String shortId = getShortId(block);
        // Coral ids qualify only without "block" in them, so "brain_coral_fan" matches and
        // "brain_coral_block" does not.
        if (shortId.contains("coral") && !shortId.contains("block")) return true;
        // Exact match, so "packed_ice" and "blue_ice" fall through to the type tests;
        // isSpecialBlock names them instead.
        if (shortId.equals("ice")) return true;
        
        if (block instanceof net.minecraft.class_2565) return true;
        if (block instanceof net.minecraft.class_2476) return true;
        if (block instanceof net.minecraft.class_2472) return true;
        if (block instanceof net.minecraft.class_2525) return true;
        if (block instanceof net.minecraft.class_2289) return true;
        if (block instanceof net.minecraft.class_2404) return true;
        if (block instanceof net.minecraft.class_2393) return true;
        if (block instanceof net.minecraft.class_2391) return true;
        if (block instanceof net.minecraft.class_2297) return true;
        if (block instanceof net.minecraft.class_2299) return true;
        if (block instanceof net.minecraft.class_2221) return true;
        if (block instanceof net.minecraft.class_2222) return true;
        if (block instanceof net.minecraft.class_2258) return true;
        if (block instanceof net.minecraft.class_5553) return true;
        if (block instanceof net.minecraft.class_5556) return true;
        
        return false;
    }

    public static boolean isTerrain(class_2248 block) {
        // Substring test, so any id containing "bedrock" qualifies; otherwise the result rests
        // only on the listed types.
        if (getShortId(block).contains("bedrock")) return true;
        return block instanceof net.minecraft.class_5552 ||
               block instanceof net.minecraft.class_2333 ||
               block instanceof net.minecraft.class_2189 ||
               block instanceof net.minecraft.class_3748 ||
               block instanceof net.minecraft.class_2213 ||
               block instanceof net.minecraft.class_6089 ||
               block instanceof net.minecraft.class_2288 ||
               block instanceof net.minecraft.class_2515 ||
               block instanceof net.minecraft.class_2518 ||
               block instanceof net.minecraft.class_8960 ||
               block instanceof net.minecraft.class_2496 ||
               block instanceof net.minecraft.class_9797 ||
               block instanceof net.minecraft.class_2360;
    }

    public static boolean isVegetation(class_2248 block) {
        String shortId = getShortId(block);
        
        // "oak_hanging_sign" is rejected by this line only and still returns true if a later id or
        // type test matches.
        if (shortId.contains("hanging") && !shortId.contains("sign")) return true; // Hanging blocks other than signs
        // "melon_stem" passes, while "mushroom_stem", "warped_stem" and "crimson_stem" are
        // rejected by this line.
        if (shortId.contains("stem") && !shortId.contains("mushroom") && !shortId.contains("warped") && !shortId.contains("crimson")) return true;
        // Broad substrings such as "plant", "flower", "bush" and "crop" match anywhere in the id,
        // e.g. "flower_pot" contains "flower"; "kelp" passes but "dried_kelp_block" is held out by
        // its "block" check, and the type list at the end catches blocks whose names miss every
        // test.
        return  shortId.equals("bamboo") ||
                shortId.equals("cocoa") ||
                shortId.equals("sugar_cane") ||
                shortId.equals("cactus") ||
                shortId.equals("potatoes") ||
                shortId.equals("wheat") ||
                shortId.equals("carrots") ||
                shortId.equals("beetroots") ||
                shortId.contains("spore") ||
                shortId.contains("lily_pad") ||
                shortId.contains("fern") ||
                (shortId.contains("kelp") && !shortId.contains("block")) ||
                shortId.equals("sea_pickle") ||
                shortId.contains("seagrass") ||
                shortId.contains("vine") ||
                shortId.contains("dripleaf") ||
                shortId.equals("azalea") ||
                shortId.equals("flowering_azalea") ||
                shortId.equals("pink_petals") ||
                shortId.equals("mangrove_propagule") ||
                shortId.equals("short_grass") ||
                shortId.equals("tall_grass") ||
                shortId.contains("bush") ||
                shortId.contains("potted") ||
                shortId.contains("plant") ||
                shortId.contains("crop") ||
                shortId.contains("flower") ||
                shortId.contains("sapling") ||
                block instanceof net.minecraft.class_4863 ||
                block instanceof net.minecraft.class_4865 ||
                block instanceof net.minecraft.class_2261 ||
                block instanceof net.minecraft.class_2356 ||
                block instanceof net.minecraft.class_2445 ||
                block instanceof net.minecraft.class_3830 ||
                block instanceof net.minecraft.class_2279 ||
                block instanceof net.minecraft.class_5804 ||
                block instanceof net.minecraft.class_5805;
    }

    /**
     * Everything isNatural or isDecorative accepts counts before the own tests; "resin_clump" must
     * match exactly, while any id containing "powder_snow" passes.
     */
    public static boolean isSnowLike(class_2248 block) {
        String shortId = getShortId(block);
        if (isNatural(block)) return true;
        if (isDecorative(block)) return true;
        return shortId.equals("resin_clump") || shortId.contains("powder_snow") ||
               block instanceof net.minecraft.class_2493 ||
               block instanceof net.minecraft.class_2560 ||
               block instanceof net.minecraft.class_5777 ||
               block instanceof net.minecraft.class_7130 ||
               block instanceof net.minecraft.class_5544;
    }

    public static boolean isBuildingBlock(class_2248 block) {
        String shortId = getShortId(block);
        // Any id containing "bars", e.g. "iron_bars", qualifies at once; the vegetation and
        // decorative calls below make every decorative block a building block too.
        if (shortId.contains("bars")) return true;
        return isVegetation(block) || isDecorative(block) ||
               block instanceof net.minecraft.class_2369 ||
               block instanceof net.minecraft.class_2344 ||
               block instanceof net.minecraft.class_2389 ||
               block instanceof net.minecraft.class_2492 ||
               block instanceof net.minecraft.class_2544 ||
               block instanceof net.minecraft.class_2354 ||
               block instanceof net.minecraft.class_2349 ||
               block instanceof net.minecraft.class_2482 ||
               block instanceof net.minecraft.class_2510 ||
               block instanceof net.minecraft.class_5172 ||
               block instanceof net.minecraft.class_2237 ||
               block instanceof net.minecraft.class_2331 ||
               block instanceof net.minecraft.class_2260 ||
               block instanceof net.minecraft.class_3922 ||
               block instanceof net.minecraft.class_3718 ||
               block instanceof net.minecraft.class_2238 ||
               block instanceof net.minecraft.class_2199 ||
               block instanceof net.minecraft.class_2336 ||
               block instanceof net.minecraft.class_2281 ||
               block instanceof net.minecraft.class_5554 ||
               block instanceof net.minecraft.class_2215 ||
               block instanceof net.minecraft.class_2275 ||
               block instanceof net.minecraft.class_2190 ||
               block instanceof net.minecraft.class_8810 ||
               block instanceof net.minecraft.class_4770 ||
               block instanceof net.minecraft.class_2185 ||
               block instanceof net.minecraft.class_5540 ||
               block instanceof net.minecraft.class_2478 ||
               block instanceof net.minecraft.class_2231 ||
               block instanceof net.minecraft.class_2241 ||
               block instanceof net.minecraft.class_4863 ||
               block instanceof net.minecraft.class_4865 ||
               block instanceof net.minecraft.class_2312 ||
               block instanceof net.minecraft.class_5553 ||
               block instanceof net.minecraft.class_5556 ||
               block instanceof net.minecraft.class_2429 ||
               block instanceof net.minecraft.class_5802 ||
               block instanceof net.minecraft.class_9366;
    }

    public static boolean isLightOrSpecial(class_2248 block) {
        // "lodestone" is a substring test on the short id; otherwise only the four listed types
        // qualify.
        if (getShortId(block).contains("lodestone")) return true;
        return block instanceof net.minecraft.class_4850 ||
               block instanceof net.minecraft.class_2428 ||
               block instanceof net.minecraft.class_2387 ||
               block instanceof net.minecraft.class_4969;
    }

    public static boolean isRedstone(class_2248 block) {
        return block instanceof net.minecraft.class_2459 ||
               block instanceof net.minecraft.class_2462 ||
               block instanceof net.minecraft.class_2286 ||
               block instanceof net.minecraft.class_2426 ||
               block instanceof net.minecraft.class_2665 ||
               block instanceof net.minecraft.class_2530 ||
               block instanceof net.minecraft.class_2442 ||
               block instanceof net.minecraft.class_2313 ||
               block instanceof net.minecraft.class_2538 ||
               block instanceof net.minecraft.class_2537 ||
               block instanceof net.minecraft.class_2323 ||
               block instanceof net.minecraft.class_2533 ||
               block instanceof net.minecraft.class_2349 ||
               block instanceof net.minecraft.class_2315 ||
               block instanceof net.minecraft.class_2387;
    }

    /**
     * Unlike most tests here, this reads the full id from getId, so the namespace text is searched
     * too; "jack" matches, for example, "minecraft:jack_o_lantern".
     */
    public static boolean isFurniture(class_2248 block) {
        String id = getId(block);
        if (id.contains("bookshelf")) return true;
        if (id.contains("jack")) return true;
        if (block instanceof net.minecraft.class_2384) return true;
        return false;
    }

    /**
     * Each test is a substring of the full id, so "lamp" matches "minecraft:redstone_lamp",
     * "crying" matches "minecraft:crying_obsidian" and "magma" matches "minecraft:magma_block".
     */
    public static boolean isLightSource(class_2248 block) {
        String id = getId(block);
        return id.contains("lantern") || 
               id.contains("torch") || 
               id.contains("lamp") || 
               id.contains("glowstone") ||
               id.contains("froglight") ||
               id.contains("shroomlight") ||
               id.contains("campfire") ||
               id.contains("bulb") ||
               id.contains("crying") ||
               id.contains("magma");
    }

    public static boolean isSpecialBlock(class_2248 block) {
        String shortId = getShortId(block);
        // Three exact names, then any id containing "nest", e.g. "bee_nest", then the six listed
        // types.
        if (shortId.equals("packed_ice") || 
            shortId.equals("blue_ice") || 
            shortId.equals("honeycomb_block") ||
            shortId.contains("nest")) {
            return true;
        }
        return block instanceof net.minecraft.class_2490 ||
               block instanceof net.minecraft.class_4622 ||
               block instanceof net.minecraft.class_2413 ||
               block instanceof net.minecraft.class_4481 ||
               block instanceof net.minecraft.class_2502 ||
               block instanceof net.minecraft.class_2380;
    }
}
