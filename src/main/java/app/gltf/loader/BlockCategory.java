/*
 * Classifies blocks into display categories for selection. Each constant carries an advanced flag,
 * a primary flag, an optional flag and a description, set by one of four constructors. getFlags
 * maps a block identifier string to a set of constants through exclusion checks and name matching.
 * matches compares two such sets, where optional categories act as filters that a block must also
 * carry. The static helpers split or select constants by their flags.
 */
package app.gltf.loader;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import shop.dream.blockprintr.PrintrMod;

@ClientOnly
public enum BlockCategory {
	COLOR(false, true, "Blocks with a mostly solid color."),
	WOOL(false, true, "All different colors of wool."),
	TERRACOTTA(false, true, "All different colors of terracotta."),
	PLANKS(false, "All different types of wooden planks."),
	TEXTURED(false, "Blocks that have some texture but are still fairly solid colored."),
	BRICK(false, "All brick blocks, except ugly ones."),
	CHISELED(false, "Blocks that are chiseled.", true),
	MULTI_COLOR(false, "Blocks that have multiple colors."),
	TRANSPARENT(false, "Include transparent blocks like glass.", true),
	LIGHT_SOURCES(false, "Include blocks that are light source blocks.", true),
	SPECIAL(false, "Include special world blocks like Ice, Slime, Honey, etc.", true),
	FANCY(false, "Include blocks that are fancy. Diamond, Gold, etc.", true),
	UGLY(false, "Include blocks that are ugly (in my opinion).", true),
	GRAVITY(false, "Include blocks that have gravity (they might fall).", true),
	TOP_DIFFERENT(true, "Blocks that have a different texture on top.", true),
	DECAY(true, "Blocks that decay, like leaves or coral.", true),
	/**
	 * Marks blocks that should not be used at all.
	 */
	INVALID_BLOCK;

	/**
	 * These defaults only take effect for INVALID_BLOCK, whose no-argument constructor assigns
	 * nothing, so it ends up advanced, not primary, not optional and with an empty description.
	 */
	private boolean advanced = true;
	private boolean primary = false;
	private String description = "";
	/**
	 * Optional categories act as requirements in matches: a set listing one only matches blocks
	 * that carry it too.
	 */
	private boolean optional;

	public static BlockCategory parse(String name) {
		// Enum.valueOf needs the exact constant name, case included, and throws
		// IllegalArgumentException for an unknown name.
		return BlockCategory.valueOf(BlockCategory.class, name);
	}

	public static BlockCategory[] getAll() {
		return BlockCategory.values().clone();
	}

	/**
	 * Constructor used by COLOR, WOOL and TERRACOTTA, the only primary constants; optional is
	 * fixed to false.
	 */
	BlockCategory(boolean advanced, boolean primary, String description) {
		this.advanced = advanced;
		this.description = description;
		this.primary = primary;
		this.optional = false;
	}

	/**
	 * Constructor for constants with an optional flag; primary is always false here.
	 */
	BlockCategory(boolean advanced, String description, boolean optional) {
		this.advanced = advanced;
		this.description = description;
		this.primary = false;
		this.optional = optional;
	}

	BlockCategory(boolean advanced, String description) {
		this.advanced = advanced;
		this.description = description;
		this.primary = false;
		this.optional = false;
	}

	BlockCategory() {

	}

	/**
	 * Checks whether {@code a} shares at least one category with {@code mod}, with the caveat
	 * that every optional category in {@code mod} must also be in {@code a}.
	 *
	 * @param a   the categories of the first block
	 * @param mod the categories of the second block
	 * @return whether they match
	 */
	public static boolean matches(EnumSet<BlockCategory> a, EnumSet<BlockCategory> mod) {
		// EnumSet iterates in declaration order, and the loop returns at the first optional entry
		// of mod that is missing from a. Example: a={COLOR, FANCY} with mod={COLOR} gives true;
		// mod={COLOR, UGLY} gives false because UGLY is optional and absent from a; an empty mod
		// gives false.
		boolean sameExists = false;
		for (BlockCategory d : mod) {
			if (d.isOptional() && !a.contains(d)) return false;
			if (a.contains(d)) sameExists = true;
		}
		return sameExists;
	}

	public static BlockCategory[] getOptional(boolean debugs) {
		// With debugs true only optional constants are kept, and with false only the rest, so the
		// two calls split all constants between them.
		List<BlockCategory> optionalDebugs = new ArrayList<>();
		for (BlockCategory d : BlockCategory.getAll())
			if (d.optional && debugs || !d.optional && !debugs) {
				optionalDebugs.add(d);
			}
		return optionalDebugs.toArray(new BlockCategory[0]);
	}

	public static BlockCategory[] getRequired() {
		// Passing true returns the nine constants built with optional set to true.
		return BlockCategory.getOptional(true);
	}

	public static BlockCategory[] getOptionalOnly() {
		// Passing false returns the non-optional constants, INVALID_BLOCK included.
		return BlockCategory.getOptional(false);
	}

	public static EnumSet<BlockCategory> getPrimary() {
		EnumSet<BlockCategory> primaries = EnumSet.noneOf(BlockCategory.class);
		for (BlockCategory d : BlockCategory.getAll()) {
			if (d.primary)
				primaries.add(d);
		}
		return primaries;
	}

	public String getDisplayName() {
		// The replace runs after capitalizeWords, so that method still sees the underscores of the
		// constant name.
		String name = TextUtils.capitalizeWords(this.name().toLowerCase()).replace("_", " ");
		switch (this) {
			// Only these eight constants get the " Blocks" suffix; the others keep the bare name.
			case FANCY, UGLY, BRICK, TRANSPARENT, TEXTURED, SPECIAL, GRAVITY, COLOR -> {
				name += " Blocks";
			}
			default -> {
			}
		}
		return name;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public boolean isPrimary() {
		return primary;
	}

	public String getDescription() {
		return description;
	}

	public boolean isOptional() {
		return optional;
	}

	/**
	 * Flags are collected independently and cumulatively, so one name can gain several. Only the
	 * three early returns yield a set that holds INVALID_BLOCK alone. Most tests are substring or
	 * exact matches on the short id from BlockClassifier.
	 */
	public static EnumSet<BlockCategory> getFlags(String customID) {


		EnumSet<BlockCategory> flags = EnumSet.noneOf(BlockCategory.class);
		class_2960 id = class_2960.method_12829(customID);

		// An identifier that parses to null yields only INVALID_BLOCK, before any block lookup.
		if (null == id) {
			flags.add(INVALID_BLOCK);
			return flags;
		}

		class_2248 block = class_7923.field_41175.method_63535(id);
		String blockName = BlockClassifier.getShortId(block);


		// Excluded blocks also return at once, so none of the later name checks apply to them.
		if (BlockClassifier.isExcluded(block)) {
			flags.add(BlockCategory.INVALID_BLOCK);
			return flags;
		}

		// Ignore copper blocks unless they are waxed, raw, or ore
		if (blockName.contains("copper") && !blockName.contains("waxed") && !blockName.contains("raw") && !blockName.contains("ore")) {
			// For example, cut_copper stops here with INVALID_BLOCK, while waxed_cut_copper
			// continues and later gains BRICK.
			flags.add(INVALID_BLOCK);
			return flags;
		}

		if (BlockClassifier.isSpecialBlock(block))
			flags.add(SPECIAL);

		if (blockName.contains("chiseled"))
			flags.add(CHISELED);

		// Every light source gets LIGHT_SOURCES; the name checks inside only add look categories.
		// For example, sea_lantern gets COLOR as well, and a name holding lamp gets MULTI_COLOR
		// and UGLY.
		if (BlockClassifier.isLightSource(block)) {
			if (blockName.contains("sea_lantern")) flags.add(COLOR);
			if (blockName.contains("froglight")) flags.add(COLOR);
			if (blockName.contains("shroomlight")) flags.add(UGLY);
			if (blockName.contains("bulb")) {flags.add(BRICK); flags.add(CHISELED);}
			if (blockName.contains("glowstone")) flags.add(UGLY);
			if (blockName.contains("crying")) flags.add(MULTI_COLOR);
			if (blockName.contains("magma")) flags.add(MULTI_COLOR);
			if (blockName.contains("lamp")) {flags.add(MULTI_COLOR); flags.add(UGLY);}
			flags.add(LIGHT_SOURCES);
		}

		if (blockName.contains("reinforced") || blockName.contains("gilded")) flags.add(MULTI_COLOR);
		if (blockName.contains("debris")) flags.add(TOP_DIFFERENT);
		// Copper ores reach this point because the copper filter above lets names containing ore
		// through.
		if (blockName.contains("ore")) {flags.add(MULTI_COLOR); flags.add(UGLY);}

		if (blockName.contains("glass")) {
			// Plain glass counts as TEXTURED and any other glass name, such as red_stained_glass,
			// as COLOR; both are TRANSPARENT.
			if (!blockName.equals("glass")) flags.add(COLOR);
			else flags.add(TEXTURED);
			flags.add(TRANSPARENT);
		}

		if (blockName.contains("grate")) {
			flags.add(UGLY);
			flags.add(TRANSPARENT);
		}

		if (blockName.equals("sculk")) flags.add(MULTI_COLOR);


		if (blockName.equals("stone") || blockName.equals("andesite")) flags.add(TEXTURED);
		if (blockName.contains("dried_kelp_block")) flags.add(MULTI_COLOR);
		// && binds tighter than ||, so the brick exclusion applies only to prismarine:
		// prismarine_bricks is not marked here, while every obsidian name is.
		if (blockName.contains("obsidian") || blockName.contains("prismarine") && !blockName.contains("brick") || blockName.equals("diorite") || blockName.equals("granite")) flags.add(TEXTURED);
		if (blockName.equals("tuff")) {
			flags.add(TEXTURED);
			flags.add(UGLY);
		}
		if (blockName.contains("netherrack") || blockName.equals("cobbled_deepslate")) {flags.add(TEXTURED); flags.add(UGLY);}
		if (blockName.equals("end_stone")) flags.add(TEXTURED);
		if (blockName.contains("dripstone")) {flags.add(TEXTURED); flags.add(UGLY);}
		if (blockName.equals("polished_deepslate")) flags.add(TEXTURED);


		if (blockName.equals("iron_block") || blockName.equals("amethyst_block") || blockName.equals("gold_block") || blockName.equals("diamond_block") || blockName.equals("redstone_block")) {
			flags.add(COLOR);
			flags.add(FANCY);
		}

		if (blockName.equals("emerald_block")) {
			flags.add(TEXTURED);
			flags.add(FANCY);
		}

		// Waxed copper that is not grate, cut or bulb is FANCY, unless it is weathered or exposed,
		// which makes it TEXTURED. For example, waxed_oxidized_copper gets FANCY here and COLOR
		// later.
		if (blockName.contains("waxed") && !blockName.contains("grate") && !blockName.contains("cut") && !blockName.contains("bulb")) {
			if (blockName.contains("weathered") || blockName.contains("exposed")) flags.add(TEXTURED);
			else {
				flags.add(FANCY);
			}
		}


		if (blockName.equals("netherite_block")) {
			flags.add(FANCY);
		}


		if (blockName.equals("budding_amethyst"))  flags.add(TEXTURED);

		if (blockName.contains("gravel")) {flags.add(GRAVITY); flags.add(UGLY);}
		// These falling blocks are COLOR and GRAVITY; gravel above is GRAVITY and UGLY instead.
		if (blockName.equals("sand") || blockName.equalsIgnoreCase("red_sand") || blockName.contains("concrete_powder"))
		{flags.add(COLOR); flags.add(GRAVITY);}
		if (blockName.contains("concrete") && !blockName.contains("powder"))
			flags.add(COLOR);
		if (blockName.contains("terracotta") && !blockName.contains("glazed"))
			flags.add(TERRACOTTA);
		// Stripped logs, stems and bamboo are skipped here and get TEXTURED and TOP_DIFFERENT from
		// the log and stem check further down.
		if (blockName.contains("stripped") && !blockName.contains("log") && !blockName.contains("stem") && !blockName.contains("bamboo"))
			flags.add(COLOR);
		if (blockName.contains("moss_block")) flags.add(COLOR);
		if (blockName.contains("calcite")) flags.add(TEXTURED);

		if (blockName.contains("warped_wart_block") || blockName.contains("lapis_block")) flags.add(COLOR);
		if (blockName.contains("hyphae") && !blockName.contains("stripped"))
			flags.add(MULTI_COLOR);
		if (blockName.contains("nether_wart_block")) flags.add(TEXTURED);
		if (blockName.contains("wool"))
			flags.add(WOOL);
		if (blockName.contains("mushroom_stem"))
			flags.add(COLOR);
		if (blockName.contains("brown_mushroom_block"))
			flags.add(COLOR);
		if (blockName.contains("polished_tuff"))
			flags.add(COLOR);
		if (blockName.contains("red_mushroom_block"))
			flags.add(TEXTURED);
		if (blockName.contains("polished_andesite") || blockName.contains("polished_diorite") || blockName.contains("polished_granite") || blockName.contains("polished_blackstone"))
			flags.add(COLOR);
		if (blockName.contains("planks")) flags.add(PLANKS);
		if (blockName.contains("bamboo") && !blockName.contains("block"))
			flags.add(TEXTURED);
		if (blockName.contains("smooth_stone"))
			flags.add(TEXTURED);
		if (blockName.equals("clay") || blockName.equals("smooth_quartz") || blockName.equals("smooth_red_sandstone") || blockName.equals("smooth_sandstone") || blockName.equals("coal_block"))
			flags.add(COLOR);
		if (blockName.equals("quartz_block"))
			flags.add(TEXTURED);
		if (blockName.equals("cut_sandstone"))
			flags.add(COLOR);
		if (blockName.contains("leaves") || blockName.equals("mangrove_roots"))
			flags.add(DECAY);
		// Live coral is DECAY and COLOR; dead coral is handled below as TEXTURED and UGLY.
		if (blockName.contains("coral") && !blockName.contains("dead")) {
			flags.add(DECAY);
			flags.add(COLOR);
		}

		//Textured
		if (blockName.equals("resin_block"))
			flags.add(TEXTURED);

		if (blockName.contains("coral") && blockName.contains("dead")) {
			flags.add(TEXTURED);
			flags.add(UGLY);
		}

		if (blockName.equals("waxed_copper_block") || blockName.equals("waxed_oxidized_copper"))
			flags.add(COLOR);

		if (blockName.equals("obsidian") || blockName.equals("deepslate")) {
			flags.add(TEXTURED);
		}


		// This adds to earlier flags, so waxed_weathered_copper ends up TEXTURED and UGLY.
		if (blockName.contains("weathered") || blockName.contains("exposed")) {
			flags.add(UGLY);
		}

		if (blockName.contains("mossy")) {
			flags.add(UGLY);
			flags.add(MULTI_COLOR);
		}

		if (blockName.contains("dirt") || blockName.contains("cobblestone")) {
			flags.add(TEXTURED);
			flags.add(UGLY);
		}

		if (blockName.equals("cut_red_sandstone") || blockName.contains("bone") || blockName.equals("red_sandstone") || blockName.equals("sandstone"))
			flags.add(TOP_DIFFERENT);

		if (blockName.contains("grass") || blockName.contains("mycelium") || blockName.contains("podzol") || blockName.contains("nylium") || blockName.equals("basalt")) {
			flags.add(TOP_DIFFERENT);
			flags.add(UGLY);
		}

		if ((blockName.contains("stem") && !blockName.contains("mushroom")) || blockName.contains("log") || blockName.contains("bamboo_block")) {
			flags.add(TEXTURED);
			flags.add(TOP_DIFFERENT);
		}

		if (blockName.equalsIgnoreCase("snow_block"))
			flags.add(COLOR);

		// packed_mud gets TEXTURED, names with roots such as muddy_mangrove_roots get MULTI_COLOR,
		// and only plain mud gets SPECIAL. mud_bricks skips this block and is picked up by the
		// brick check.
		if (blockName.contains("mud") && !blockName.contains("bricks")) {
			if (blockName.contains("packed")) flags.add(TEXTURED);
			if (blockName.contains("roots")) flags.add(MULTI_COLOR);
			if (blockName.equals("mud")) flags.add(SPECIAL);
		}

		if (blockName.equals("polished_basalt") || blockName.equals("smooth_basalt") || blockName.equals("blackstone") || blockName.equals("soul_soil"))
			flags.add(TEXTURED);

		if (blockName.contains("wood") && !blockName.contains("stripped")) {
			// Non-stripped wood is MULTI_COLOR for birch and TEXTURED otherwise, with UGLY added
			// for jungle.
			if (blockName.contains("birch")) flags.add(MULTI_COLOR);
			else flags.add(TEXTURED);
			if (blockName.contains("jungle")) flags.add(UGLY);
		}

		if (blockName.contains("terracotta") && blockName.contains("glazed"))
			flags.add(MULTI_COLOR);

		if (blockName.contains("red_mushroom"))
			flags.add(MULTI_COLOR);

		if (blockName.contains("melon")) {
			flags.add(MULTI_COLOR);
			flags.add(UGLY);
		}

		// Else-if chain: at most one raw block branch applies.
		if (blockName.contains("raw_copper_block")) {
			flags.add(TEXTURED);
			flags.add(UGLY);
		} else if (blockName.contains("raw_gold")) flags.add(FANCY);
		else if (blockName.contains("raw_iron")) {
			flags.add(FANCY);
			flags.add(UGLY);
		}

		if (blockName.contains("quartz_pillar")) {
			flags.add(TEXTURED);
		}

		if (blockName.contains("waxed_cut_copper")) {
			flags.add(BlockCategory.BRICK);
		}

		// cracked_stone_bricks, for example, gets BRICK and UGLY.
		if (blockName.equals("purpur_block") ||  blockName.contains("brick") || blockName.contains("tiles") || blockName.contains("purpur_pillar")) {
			flags.add(BlockCategory.BRICK);
			if (blockName.contains("cracked")) {
				flags.add(BlockCategory.UGLY);
			}
		}

		// An empty set is only logged; the caller receives it as is, not as INVALID_BLOCK.
		if (flags.isEmpty()) {
			PrintrMod.LOGGER.debug("BlockArt FLAGS EMPTY: " + blockName);
		}
		return flags;
	}
}
