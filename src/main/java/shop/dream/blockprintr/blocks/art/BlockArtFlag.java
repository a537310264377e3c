/*
 * Sorts blocks into categories through an enum of art flags. Each constant records whether it is
 * hidden on the UI, whether it starts enabled and a description, and it is either a base flag or
 * an addon flag. getAllFlags turns a block ID into a set of flags by running a long series of name
 * tests. hasRequiredFlags checks such a set against a required set. The list helpers split the
 * constants into their base and addon groups.
 */
package shop.dream.blockprintr.blocks.art;

import app.gltf.loader.BlockClassifier;
import app.gltf.loader.ClientOnly;
import app.gltf.loader.TextUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import shop.dream.blockprintr.PrintrMod;

@ClientOnly
public enum BlockArtFlag {

    /**
     * Only COLOR, WOOL and TERRACOTTA pass true for enabledByDefault, so they make up
     * getDefaultFlags' result.
     */
    COLOR(false, true, "Blocks with a mostly solid color."),
    WOOL(false, true, "All different colors of wool."),
    TERRACOTTA(false, true, "All different colors of terracotta."),
    PLANKS(false, "All different types of wooden planks."), TEXTURED(false, "Blocks that have some texture but are still fairly solid colored."), BRICK(false, "All brick blocks, except ugly ones."),
    /**
     * A true third argument marks an addon flag; hasRequiredFlags requires every addon flag in the
     * required set to be present, unlike the base flags.
     */
    CHISELED(false, "Blocks that are chiseled.", true), MULTI_COLOR(false, "Blocks that have multiple colors.", true), TRANSPARENT(false, "Include transparent blocks like glass.", true), LIGHT_SOURCES(false, "Include blocks that are light source blocks.", true), SPECIAL(false, "Include special world blocks like Ice, Slime, Honey, etc.", true),
    FANCY(false, "Include blocks that are fancy. Diamond, Gold, etc.", true), UGLY(false, "Include blocks that are ugly (in my opinion).", true),
    GRAVITY(false, "Include blocks that have gravity (they might fall).", true),
    /**
     HIDDEN FLAGS
     **/
    TOP_DIFFERENT(true, "Blocks that have a different texture on top.", true),
    /**
     * DECAY, like TOP_DIFFERENT above it, passes true for hideOnUI, so both report as hidden while
     * still being addon flags.
     */
    DECAY(true, "Blocks that decay, like leaves or coral.", true),



    /**
     * Uses the no-argument constructor, so it keeps the field initializers: hidden, off by
     * default, empty description and not an addon flag, which puts it in getRequiredFlagList.
     */
    INVALID_BLOCK();

    private boolean hideOnUI = true;
    private boolean enabledByDefault = false;
    private String description = "";
    private boolean isAddonFlag;

    BlockArtFlag(boolean hideOnUI, boolean enabledByDefault, String description) {
        this.hideOnUI = hideOnUI;
        this.description = description;
        this.enabledByDefault = enabledByDefault;
        this.isAddonFlag = false;

    }


    /**
     * Unlike the three-argument form above, the boolean comes last here and means addon rather
     * than enabled; enabledByDefault is always false.
     */
    BlockArtFlag(boolean hideOnUI, String description, boolean isAddonFlag) {
        this.hideOnUI = hideOnUI;
        this.description = description;
        this.enabledByDefault = false;
        this.isAddonFlag = isAddonFlag;
    }


    BlockArtFlag(boolean hideOnUI, String description) {
        this.hideOnUI = hideOnUI;
        this.description = description;
        this.enabledByDefault = false;
        this.isAddonFlag = false;
    }



    BlockArtFlag(){

    }

    /**
     * Returns false as soon as an addon flag in required is missing from flags; otherwise it
     * returns true only if flags shares at least one member of required, addon or not. Example:
     * required {COLOR, TEXTURED, UGLY} passes with flags {TEXTURED, UGLY} and fails at UGLY with
     * {TEXTURED}. Since addon members also set hasBaseType, flags {UGLY} passes against required
     * {COLOR, UGLY}. An empty required set always gives false.
     */
    public static boolean hasRequiredFlags(EnumSet<BlockArtFlag> flags, EnumSet<BlockArtFlag> required){
        boolean hasBaseType = false;
        for(BlockArtFlag toCheck : required){
            if(toCheck.isAddonFlag()){
                if(!flags.contains(toCheck))
                    return false;
            }

            if(flags.contains(toCheck)){
                hasBaseType = true;
            }
        }

        return hasBaseType;
    }

    /**
     * Because && binds tighter than ||, a flag is kept exactly when its isAddonFlag equals
     * addonFlags, and the array keeps declaration order; the base list is COLOR, WOOL, TERRACOTTA,
     * PLANKS, TEXTURED, BRICK, INVALID_BLOCK.
     */
    public static BlockArtFlag[] getFlagList(boolean addonFlags){
        List<BlockArtFlag> flagList = new ArrayList<>();
        for(BlockArtFlag flag : BlockArtFlag.values()){
            if(flag.isAddonFlag && addonFlags || (!flag.isAddonFlag && !addonFlags)){
                flagList.add(flag);
            }
        }
        return flagList.toArray(new BlockArtFlag[0]);
    }

    public static BlockArtFlag[] getAddonFlagList(){
        return getFlagList(true);
    }

    public static BlockArtFlag[] getRequiredFlagList(){
        return getFlagList(false);
    }

    /**
     * Builds a new mutable set on each call, so callers may change it without affecting later
     * calls.
     */
    public static EnumSet<BlockArtFlag> getDefaultFlags(){
        EnumSet<BlockArtFlag> flags = EnumSet.noneOf(BlockArtFlag.class);

        for(BlockArtFlag flag : values()){
            if(flag.enabledByDefault)
                flags.add(flag);
        }

        return flags;
    }
    public String getPrettyName(){

        // The constant name is lower-cased and passed through TextUtils.capitalizeWords before
        // underscores become spaces; the eight constants in the switch then get " Blocks"
        // appended.
        String name = TextUtils.capitalizeWords(this.name().toLowerCase()).replace("_", " ");

        switch(this){
            case COLOR:
            case TEXTURED:
            case BRICK:
            case TRANSPARENT:
            case SPECIAL:
            case FANCY:
            case UGLY:
            case GRAVITY:
                name = name + " Blocks";
                break;
        }
        return name;
    }

    public boolean isHideOnUI() {
        return hideOnUI;
    }


    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAddonFlag() {
        return isAddonFlag;
    }

    /**
     * Three cases return a set holding only INVALID_BLOCK: an unparsable ID, an excluded block, or
     * a copper name without waxed, raw or ore. Every other block goes through all the name tests
     * that follow. Each test only adds flags, so one block can collect several base and addon
     * flags.
     */
    public static EnumSet<BlockArtFlag> getAllFlags(String blockID){
        EnumSet<BlockArtFlag> flags = EnumSet.noneOf(BlockArtFlag.class);
        class_2960 identifier = class_2960.method_12829(blockID);
        if(identifier == null) {
            flags.add(INVALID_BLOCK);
            return flags;
        }


        class_2248 block = class_7923.field_41175.method_63535(identifier);
        // All later tests compare against this short ID, with contains for substrings and equals
        // for whole names.
        String name = BlockClassifier.getShortId(block);

        if(BlockClassifier.isExcluded(block)){
            flags.add(BlockArtFlag.INVALID_BLOCK);
            return flags;
        }

        // Example: copper_block is rejected, while waxed_copper_block, raw_copper_block and
        // copper_ore go on to the tests below.
        if(name.contains("copper")){
            //Only waxed, raw and ore copper blocks are kept
            if(!name.contains("waxed") && !name.contains("raw") && !name.contains("ore")){
                flags.add(BlockArtFlag.INVALID_BLOCK);
                return flags;
            }
        }

        if(BlockClassifier.isSpecialBlock(block)){
            flags.add(BlockArtFlag.SPECIAL);
        }

        if(name.contains("chiseled")){
            flags.add(BlockArtFlag.CHISELED);
        }

        // The sub-checks run only when isLightSource is true, and LIGHT_SOURCES is added whether
        // or not any sub-check matched; a lamp gets MULTI_COLOR and UGLY, and a bulb gets BRICK
        // and CHISELED.
        if(BlockClassifier.isLightSource(block)){

            if(name.contains("sea_lantern")){
                flags.add(BlockArtFlag.COLOR);
            }

            if(name.contains("froglight")){
                flags.add(BlockArtFlag.COLOR);
            }

            if(name.contains("shroomlight")){
                flags.add(BlockArtFlag.UGLY);
            }

            if(name.contains("bulb")){
                flags.add(BlockArtFlag.BRICK);
                flags.add(BlockArtFlag.CHISELED);
            }

            if(name.contains("glowstone")){
                flags.add(BlockArtFlag.UGLY);
            }

            if(name.contains("crying")){
                flags.add(BlockArtFlag.MULTI_COLOR);
            }

            if(name.contains("magma")){
                flags.add(BlockArtFlag.MULTI_COLOR);
            }

            if(name.contains("lamp")){
                flags.add(BlockArtFlag.MULTI_COLOR);
                flags.add(BlockArtFlag.UGLY);

            }

            flags.add(BlockArtFlag.LIGHT_SOURCES);
        }

        if(name.contains("reinforced") || name.contains("gilded")){
            flags.add(BlockArtFlag.MULTI_COLOR);
        }

        if(name.contains("debris")){
            flags.add(BlockArtFlag.TOP_DIFFERENT);
        }


        if(name.contains("ore")){
            flags.add(BlockArtFlag.MULTI_COLOR);
            flags.add(BlockArtFlag.UGLY);
        }

        // Any longer glass name, such as red_stained_glass, gets COLOR; both kinds get
        // TRANSPARENT.
        if(name.contains("glass")){
            if(!name.equals("glass"))
                flags.add(BlockArtFlag.COLOR);
            else
                flags.add(BlockArtFlag.TEXTURED); //Add textured to normal glass block
            flags.add(BlockArtFlag.TRANSPARENT);
        }

        if(name.contains("grate")){
            flags.add(BlockArtFlag.UGLY);
            flags.add(BlockArtFlag.TRANSPARENT);
        }

        if(name.equals("sculk")){
            flags.add(BlockArtFlag.MULTI_COLOR);
        }

        if(name.equals("stone") || name.equals("andesite")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.contains("dried_kelp_block")){
            flags.add(BlockArtFlag.MULTI_COLOR);
        }

        // prismarine and dark_prismarine get TEXTURED here, while prismarine_bricks skips this
        // test and only gets BRICK at the end.
        if(name.contains("obsidian") || (name.contains("prismarine") && !name.contains("brick")) || name.equals("diorite") || name.equals("granite")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.equals("tuff")){
            flags.add(BlockArtFlag.TEXTURED);
            flags.add(BlockArtFlag.UGLY);
        }

        if(name.contains("netherrack") || name.equals("cobbled_deepslate")){
            flags.add(BlockArtFlag.TEXTURED);
            flags.add(BlockArtFlag.UGLY);
        }

        if(name.equals("end_stone")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.contains("dripstone")){
            flags.add(BlockArtFlag.TEXTURED);
            flags.add(BlockArtFlag.UGLY);
        }

        if(name.equals("polished_deepslate")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.equals("iron_block") || name.equals("amethyst_block") || name.equals("gold_block") || name.equals("diamond_block") || name.equals("redstone_block")){
            flags.add(BlockArtFlag.COLOR);
            flags.add(BlockArtFlag.FANCY);
        }

        if(name.equals("emerald_block")){
            flags.add(BlockArtFlag.TEXTURED);
            flags.add(BlockArtFlag.FANCY);
        }

        // Example: waxed_copper_block gets FANCY here and COLOR further down.
        // waxed_weathered_copper gets TEXTURED here and UGLY from the later weathered test. Grate,
        // cut and bulb names skip this test.
        if(name.contains("waxed") && !name.contains("grate") && !name.contains("cut") && !name.contains("bulb")){
            if(name.contains("weathered") || name.contains("exposed")){
                flags.add(BlockArtFlag.TEXTURED);
            }else{
                flags.add(BlockArtFlag.FANCY);
            }
        }


        if(name.equals("netherite_block")){
            flags.add(BlockArtFlag.FANCY);
        }

        if(name.equals("budding_amethyst")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.contains("gravel")){
            flags.add(BlockArtFlag.GRAVITY);
            flags.add(BlockArtFlag.UGLY);
        }

        // equals keeps sandstone and soul_sand out; concrete_powder names get COLOR and GRAVITY
        // here, and plain concrete gets only COLOR from the next test, which excludes powder.
        if(name.equals("sand") || name.equalsIgnoreCase("red_sand") || name.contains("concrete_powder")){
            flags.add(BlockArtFlag.COLOR);
            flags.add(BlockArtFlag.GRAVITY);
        }

        if(name.contains("concrete") && !name.contains("powder")){
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.contains("terracotta") && !name.contains("glazed")){
            flags.add(BlockArtFlag.TERRACOTTA);
        }

        // stripped_oak_wood gets COLOR here and is skipped by the later wood test; stripped logs,
        // stems and bamboo get TEXTURED and TOP_DIFFERENT from the later log and stem test
        // instead.
        if(name.contains("stripped") && !name.contains("log") && !name.contains("stem") && !name.contains("bamboo")){
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.contains("moss_block")){
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.contains("calcite")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.contains("warped_wart_block") || name.contains("lapis_block")){
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.contains("hyphae") && !name.contains("stripped")){
            flags.add(BlockArtFlag.MULTI_COLOR);
        }

        if(name.contains("nether_wart_block")){
            flags.add(BlockArtFlag.TEXTURED);
        }


        if(name.contains("wool")){
            flags.add(BlockArtFlag.WOOL);
        }

        if(name.contains("mushroom_stem")){
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.contains("brown_mushroom_block")){
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.contains("polished_tuff")){
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.contains("red_mushroom_block")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.contains("polished_andesite") || name.contains("polished_diorite") || name.contains("polished_granite") || name.contains("polished_blackstone")){
            flags.add(BlockArtFlag.COLOR);
        }


        if(name.contains("planks")){
            flags.add(BlockArtFlag.PLANKS);
        }

        // Bamboo names without block, such as bamboo_mosaic, get TEXTURED; bamboo_planks gets
        // PLANKS as well, from the test above.
        if(name.contains("bamboo")){
            if(!name.contains("block")){
                flags.add(BlockArtFlag.TEXTURED);
            }
        }

        if(name.contains("smooth_stone")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.equals("clay") || name.equals("smooth_quartz") || name.equals("smooth_red_sandstone") || name.equals("smooth_sandstone") || name.equals("coal_block")){
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.equals("quartz_block")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.equals("cut_sandstone")){
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.contains("leaves") || name.equals("mangrove_roots")){
            flags.add(BlockArtFlag.DECAY);
        }

        if(name.contains("coral") && !name.contains("dead")){
            flags.add(BlockArtFlag.DECAY);
            flags.add(BlockArtFlag.COLOR);
        }

        if(name.equals("resin_block")) {
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.contains("coral") && name.contains("dead")){
            flags.add(BlockArtFlag.TEXTURED);
            flags.add(BlockArtFlag.UGLY);
        }

        if(name.equals("waxed_copper_block") || name.equals("waxed_oxidized_copper")){
            flags.add(BlockArtFlag.COLOR);
        }
        if(name.equals("obsidian") || name.equals("deepslate")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.contains("weathered") || name.contains("exposed")){
            flags.add(BlockArtFlag.UGLY);
        }

        if(name.contains("mossy")){
            flags.add(BlockArtFlag.UGLY);
            flags.add(BlockArtFlag.MULTI_COLOR);
        }

        if(name.contains("dirt") || name.contains("cobblestone")){
            flags.add(BlockArtFlag.TEXTURED);
            flags.add(BlockArtFlag.UGLY);
        }

        if(name.equals("cut_red_sandstone") || name.contains("bone") || name.equals("red_sandstone") || name.equals("sandstone")){
            flags.add(BlockArtFlag.TOP_DIFFERENT);
        }

        if(name.contains("grass") || name.contains("mycelium") || name.contains("podzol") || name.contains("nylium") || name.equals("basalt")){
            flags.add(BlockArtFlag.TOP_DIFFERENT);
            flags.add(BlockArtFlag.UGLY);
        }

        // mushroom_stem is excluded here, so it keeps only the COLOR from its own test; oak_log
        // and crimson_stem get TEXTURED and TOP_DIFFERENT.
        if((name.contains("stem") && !name.contains("mushroom")) || name.contains("log") || name.contains("bamboo_block")){
            flags.add(BlockArtFlag.TEXTURED);
            flags.add(BlockArtFlag.TOP_DIFFERENT);
        }

        if(name.equalsIgnoreCase("snow_block")){
            flags.add(BlockArtFlag.COLOR);
        }

        // Example: packed_mud gets TEXTURED, muddy_mangrove_roots gets MULTI_COLOR and only the
        // exact name mud gets SPECIAL; mud_bricks skips this test and gets BRICK at the end.
        if(name.contains("mud") && !name.contains("bricks")){
            if(name.contains("packed")){
                flags.add(BlockArtFlag.TEXTURED);
            }
            if(name.contains("roots")){
                flags.add(BlockArtFlag.MULTI_COLOR);
            }

            if(name.equals("mud")){
                flags.add(BlockArtFlag.SPECIAL);
            }
        }
        if(name.equals("polished_basalt") || name.equals("smooth_basalt") || name.equals("blackstone") || name.equals("soul_soil")){
            flags.add(BlockArtFlag.TEXTURED);
        }


        // birch_wood gets MULTI_COLOR; other wood names get TEXTURED, and jungle_wood gets UGLY as
        // well.
        if(name.contains("wood") && !name.contains("stripped")){
            if(name.contains("birch")){
                flags.add(BlockArtFlag.MULTI_COLOR);
            }else{
                flags.add(BlockArtFlag.TEXTURED);
            }

            if(name.contains("jungle")){
                flags.add(BlockArtFlag.UGLY);
            }
        }

        if(name.contains("terracotta") && name.contains("glazed")){
            flags.add(BlockArtFlag.MULTI_COLOR);
        }

        if(name.contains("red_mushroom")){
            flags.add(BlockArtFlag.MULTI_COLOR);
        }

        if(name.contains("melon")){
            flags.add(BlockArtFlag.MULTI_COLOR);
            flags.add(BlockArtFlag.UGLY);
        }

        // Else-if chain: a name takes at most one of these three branches, so raw_copper_block
        // gets TEXTURED and UGLY and raw_gold_block gets FANCY.
        if(name.contains("raw_copper_block")){
            flags.add(BlockArtFlag.TEXTURED);
            flags.add(BlockArtFlag.UGLY);
        }else if(name.contains("raw_gold")){
            flags.add(BlockArtFlag.FANCY);
        }else if(name.contains("raw_iron")){
            flags.add(BlockArtFlag.FANCY);
            flags.add(BlockArtFlag.UGLY);
        }

        if(name.contains("quartz_pillar")){
            flags.add(BlockArtFlag.TEXTURED);
        }

        if(name.contains("waxed_cut_copper")){
            flags.add(BlockArtFlag.BRICK);
        }

        // Example: cracked_stone_bricks gets BRICK and UGLY; deepslate_tiles gets only BRICK.
        if(name.equals("purpur_block") || name.contains("brick") || name.contains("tiles") || name.contains("purpur_pillar")){
            flags.add(BlockArtFlag.BRICK);
            if(name.contains("cracked"))
                flags.add(BlockArtFlag.UGLY);
        }

        // An empty set means no test matched, which differs from the INVALID_BLOCK result; it is
        // logged at debug level and still returned.
        if(flags.isEmpty()){
            PrintrMod.LOGGER.debug("BlockArt FLAGS EMPTY: " + name);
        }

        return flags;
    }

}
