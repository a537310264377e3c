package shop.dream.blockprintr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.gltf.loader.ArtFlag;
import app.gltf.loader.ArtFlagList;
import app.gltf.loader.ArtFlagSetting;
import app.gltf.loader.BlockTransformer;
import app.gltf.loader.BoxTransform;
import app.gltf.loader.CancelToken;
import app.gltf.loader.CompoundTag;
import app.gltf.loader.IntTag;
import app.gltf.loader.ColorMath;
import app.gltf.loader.ListTag;
import app.gltf.loader.NbtTag;
import app.gltf.loader.PathResolver;
import app.gltf.loader.PcdReader;
import app.gltf.loader.PrintJob;
import app.gltf.loader.PrintSettings;
import app.gltf.loader.PrintJob;
import app.gltf.loader.PrintrFiles;
import app.gltf.loader.SampleGrid;
import app.gltf.loader.StringTag;
import app.gltf.loader.StructureLoader;
import app.gltf.loader.StructurePlacer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import shop.dream.blockprintr.blocks.art.BlockArtFlag;
import shop.dream.blockprintr.saves.SavedPlace;

/**
 * Printing a converted model: a 1 x 1 x 0.5 box, its lower half red and its upper half blue, converted from
 * the input folder, printed by the HUD's quick place and by the placement screen's Place.
 */
class PlaceTest {
	static final String PRINTR = "halves.printr";

	@BeforeAll
	static void convert() throws Exception {
		Console.run("key shop.dream.blockprintr.options", "click Continue");
		Files.writeString(Console.modDir().resolve("input").resolve("halves.ply"), model());
		// Each tick drives the converter; this waits at most 200 × 50 ms = 10 s for halves.printr.
		for (int i = 0; i < 200 && PrintrMod.getConvertHandler().getPrint(PRINTR) == null; i++) {
			Console.run("tick");
			Thread.sleep(50);
		}
		assertNotNull(PrintrMod.getConvertHandler().getPrint(PRINTR));
		Console.run("click Done");
	}

	/** The ♢ of the row, clicked left: printed at the player's block, recommended size, air placed too. */
	@Test
	void quickPlacePrintsAtThePlayer() throws Exception {
		int size = new PcdReader(PathResolver.printrFile(PRINTR)).getScanFileInfo().recommendedScale();
		// The stone sits a quarter of the print's height above its base, so placing air must
		// replace it (checked below).
		class_2338 inside = new class_2338(0, -60 + size / 4, 0);
		world().method_8652(inside, class_2246.STONE.method_9564(), 3);

		String out = Console.run("key shop.dream.blockprintr.options", "tick 20", "screen");
		int[] icon = at(out, "♢");
		// The +2/+3 offsets click inside the glyph rather than on its corner; the trailing 0 is
		// the left button.
		out = waitPlaced("click " + (icon[0] + 2) + " " + (icon[1] + 3) + " 0");

		assertTrue(out.contains("[screen] closed"), out);
		SavedPlace place = lastPlace();
		assertEquals(size, place.getBox().method_35418() - place.getBox().method_35415());
		assertEquals(new class_2338(0, -60, 0), place.getPos());
		Map<String, Integer> blocks = blocks(place.getBox());
		assertFalse(blocks.containsKey("minecraft:stone"), blocks.toString());
		// The halves are one above the other: the bottom layer red, the top one blue.
		assertTrue(count(place.getBox(), true, "minecraft:red_wool") > size * size / 4, blocks.toString());
		assertTrue(count(place.getBox(), false, "minecraft:blue_wool") > size * size / 4, blocks.toString());
		assertTrue(out.contains("Placed halves at 0, -60, 0") && out.contains("Click to remove"), out);
		assertTrue(Files.readString(Console.modDir().resolve("places.json")).contains(place.getId().toString()));
	}

	/** The ✎ opens the placement screen; Place prints at its X/Y/Z and size without air, and remakes the section. */
	@Test
	void placePrintsWithTheScreensSettings() throws Exception {
		class_2338 kept = new class_2338(300, -50, 0);
		world().method_8652(kept, class_2246.STONE.method_9564(), 3);
		String out = openPlacementScreen("set X 300", "set Place Air false");
		assertTrue(out.contains("opened Placement Settings"), out);
		out = waitPlaced("click Place");

		SavedPlace place = lastPlace();
		// At X 300 and size 40 the box is centred on x and z and starts at the player's height.
		// The half-deep model gives it a depth of 20: z -10 to 10.
		assertEquals(new class_3341(280, -60, -10, 320, -20, 10), place.getBox());
		assertEquals(40, new PcdReader(PathResolver.printrFile(PRINTR)).getConvertedScale());
		// With Place Air off, the stone inside the box must survive.
		assertEquals(class_2246.STONE, world().method_8320(kept).method_26204());
		assertTrue(count(place.getBox(), true, "minecraft:red_wool") > 100 && count(place.getBox(), false, "minecraft:blue_wool") > 100, blocks(place.getBox()).toString());
		assertTrue(out.contains("Placed halves at 300, -60, 0"), out);
	}

	/** Swap Y & Z turns the box's height into its depth; flip upside down puts the blue half at the bottom. */
	@Test
	void swapAndFlipChangeTheBox() throws Exception {
		PrintSettings plain = PrintSettings.forPlaceAir(false).withMaxBlocks(40);
		// The only difference from flipped below is which of the last two of the three booleans is
		// set.
		PrintSettings swapped = new PrintSettings(null, 40, false, true, false, plain.getFlags(), plain.getShading(), false, false, 0, false, false);
		openPlacementScreen("set X -300", "set Flip Upside Down true");
		waitPlaced("click Place");
		SavedPlace place = lastPlace();
		assertTrue(count(place.getBox(), true, "minecraft:blue_wool") > 100, blocks(place.getBox()).toString());
		// Flipped, no red may remain in the bottom layer.
		assertEquals(0, count(place.getBox(), true, "minecraft:red_wool"));

		class_3341 box = PrintrFiles.computeBox(PRINTR, plain, new class_2338(0, 0, 0), true);
		class_3341 swap = PrintrFiles.computeBox(PRINTR, swapped, new class_2338(0, 0, 0), true);
		// Swapping exchanges these two extents of the box.
		assertEquals(box.method_35419() - box.method_35416(), swap.method_35420() - swap.method_35417());
		assertEquals(box.method_35420() - box.method_35417(), swap.method_35419() - swap.method_35416());

		// Flipped upside down, a box at height 64 stays where it is, in both box transforms.
		PrintSettings flipped = new PrintSettings(null, 40, false, false, true, plain.getFlags(), plain.getShading(), false, false, 0, false, false);
		class_3341 high = new class_3341(0, 64, 0, 3, 67, 3);
		assertEquals(high, BoxTransform.transformBox(high, flipped));
		assertEquals(high, BlockTransformer.transformBounds(high, flipped));
	}

	/**
	 * A structure file as the game saves it: "blocks" before "palette", then "DataVersion", and an entity with an
	 * int-array UUID and a name beyond ASCII. Both structure readers place its stone with red wool on top.
	 */
	@Test
	void structureFilesPlaceAsTheGameSavesThem() throws Exception {
		// Pass 0 goes through StructureLoader and pass 1 through StructurePlacer, each with its
		// own file 10 blocks apart.
		for (int i = 0; i < 2; i++) {
			String name = "saved" + i + ".nbt";
			CompoundTag root = new CompoundTag("");
			root.add(ints("size", 1, 2, 1));
			CompoundTag entity = new CompoundTag("");
			// Tag type 11 is NBT's int array: a length, then the ints. Four ints is the form a
			// saved UUID takes.
			NbtTag uuid = new NbtTag() {
				public int getTypeId() { return 11; }
				protected void writePayload(DataOutputStream out) throws IOException {
					out.writeInt(4);
					for (int k = 0; k < 4; k++) out.writeInt(k);
				}
			};
			uuid.setName("UUID");
			entity.add(uuid);
			// The é gives the entity a name beyond ASCII.
			entity.add(new StringTag("CustomName", "Café"));
			ListTag entities = new ListTag("entities");
			entities.add(entity);
			root.add(entities);
			ListTag blocks = new ListTag("blocks"), palette = new ListTag("palette");
			for (int y = 0; y < 2; y++) {
				// Each block's state is its palette index: y 0 is stone and y 1 is red wool.
				CompoundTag block = new CompoundTag(""), state = new CompoundTag("");
				block.add(ints("pos", 0, y, 0));
				block.add(new IntTag("state", y));
				blocks.add(block);
				state.add(new StringTag("Name", y == 0 ? "minecraft:stone" : "minecraft:red_wool"));
				palette.add(state);
			}
			root.add(blocks);
			root.add(palette);
			// DataVersion comes after the palette, as in the game's own files.
			root.add(new IntTag("DataVersion", 3953));
			try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(PathResolver.getModDir().resolve(name))))) {
				root.write(out, false);
			}

			class_2338 at = new class_2338(500 + 10 * i, -50, 0);
			if (i == 0)
				StructureLoader.placeStructure(name, PrintrMod.MC.method_1576(), world(), at);
			else
				StructurePlacer.placeStructure(name, PrintrMod.MC.method_1576(), world(), at);
			class_3341 box = new class_3341(at.method_10263(), -50, 0, at.method_10263(), -49, 0);
			// Placing may finish on later ticks, so this waits up to 100 ticks while either cell
			// is still air.
			for (int t = 0; t < 100 && blocks(box).containsKey("minecraft:air"); t++) {
				Thread.sleep(50);
				Console.run("tick");
			}
			assertEquals(Map.of("minecraft:stone", 1, "minecraft:red_wool", 1), blocks(box), name);
		}
	}

	static String id(int x, int y, int z) {
		return class_7923.field_41175.method_10221(world().method_8320(new class_2338(x, y, z)).method_26204()).toString();
	}

	static ListTag ints(String name, int... values) {
		ListTag list = new ListTag(name);
		for (int v : values)
			list.add(new IntTag("", v));
		return list;
	}

	/** The twin CancelToken fills the same cells as PrintJob, the box's far faces included. */
	@Test
	void twinFillsTheSameCells() {
		PrintSettings settings = PrintSettings.forPlaceAir(false).withMaxBlocks(20);
		var path = PathResolver.printrFile(PRINTR);
		SampleGrid job = new PrintJob(PRINTR, new class_2338(0, 0, 0), settings, UUID.randomUUID()).readPoints(path, settings);
		SampleGrid twin = new CancelToken(PRINTR, new class_2338(0, 0, 0), settings, UUID.randomUUID()).streamBlocks(path, settings);
		// Only the set of filled cells is compared, not what each cell holds.
		assertTrue(job.getClusters().keySet().equals(twin.getClusters().keySet()), job.getClusters().size() + " cells, the twin " + twin.getClusters().size());
	}

	/**
	 * A print too big for one batch (101 x 62 x 101 cells, placed in slabs of 49 layers) with air and Light Up Area:
	 * a staircase of points, one per layer, each gets its light above, at the slabs' border too.
	 */
	@Test
	void slabsKeepTheLightsAtTheirBorder() throws Exception {
		// The first vertex at (1, 1, 0) stretches the model to the full width and depth.
		StringBuilder ply = new StringBuilder("ply\nformat ascii 1.0\nelement vertex 62\nproperty float x\nproperty float y\nproperty float z\n"
				+ "property uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n1 1 0 200 30 30\n");
		// Points run 8 per row in a grid of 0.12 steps. (i + 0.5) / 100 lifts point i into layer i
		// at size 100; point 60, for example, is at 0.605. PLY's Z is up.
		for (int i = 0; i < 61; i++)
			ply.append(i % 8 * 0.12f).append(' ').append(i / 8 * 0.12f).append(' ').append((i + 0.5f) / 100).append(" 200 30 30\n");
		Files.writeString(Console.modDir().resolve("input").resolve("steps.ply"), ply);
		Console.run("key shop.dream.blockprintr.options");
		for (int i = 0; i < 200 && PrintrMod.getConvertHandler().getPrint("steps.printr") == null; i++) {
			Console.run("tick");
			Thread.sleep(50);
		}
		Console.run("click Done");
		PrintSettings settings = PrintSettings.forPlaceAir(true).withMaxBlocks(100);
		List<ArtFlagSetting> palette = new ArrayList<>();
		for (ArtFlag flag : ArtFlagList.getArtFlags(BlockArtFlag.getDefaultFlags()))
			palette.add(new ArtFlagSetting(flag.getName(), ColorMath.rgbToLab(flag.getRgb())));
		new PcdReader(PathResolver.printrFile("steps.printr")).checkScale(settings);
		new PrintJob("steps.printr", new class_2338(-600, -60, 0), settings, UUID.randomUUID()).writeAndPlace(palette);
		StringBuilder out = new StringBuilder();
		// This allows up to 600 ticks (30 s) for both slabs to place.
		for (int i = 0; i < 600 && !out.toString().contains("steps placed!"); i++) {
			Thread.sleep(50);
			out.append(Console.run("tick"));
		}
		class_3341 box = lastPlace().getBox();
		int points = 0;
		for (int x = box.method_35415(); x <= box.method_35418(); x++)
			for (int y = box.method_35416(); y < box.method_35419(); y++)
				for (int z = box.method_35417(); z <= box.method_35420(); z++) {
					String id = id(x, y, z);
					// Lights and air are not points of the model.
					if (!id.equals("minecraft:air") && !id.equals("minecraft:light")) {
						points++;
						assertEquals("minecraft:light", id(x, y + 1, z), x + " " + y + " " + z + " in " + box);
					}
				}
		// At least 56 of the 62 points must show up.
		assertTrue(points > 55, points + " in " + box);
	}

	/** Opens the placement screen by the row's ✎ and sets size 40 and the given lines. */
	static String openPlacementScreen(String... lines) {
		int[] icon = at(Console.run("key shop.dream.blockprintr.options", "tick 20", "screen"), "✎");
		// The Size line is the one that gives size 40.
		String out = Console.run("click " + (icon[0] + 2) + " " + (icon[1] + 3), "set Size: 100 " + 10 / 970.0);
		return out + Console.run(lines);
	}

	/** Runs the line, then ticks until the print is placed; returns all it printed, HUD frames included. */
	static String waitPlaced(String line) throws InterruptedException {
		StringBuilder out = new StringBuilder(Console.run(line));
		// The leading space matches the end of any print's message.
		for (int i = 0; i < 400 && !out.toString().contains(" placed!"); i++) {
			Thread.sleep(50);
			out.append(Console.run("tick", "screen"));
		}
		// Both the progress line and the drawn box must have shown up while placing.
		assertTrue(out.toString().contains("Placing halves -> ") && out.toString().contains("[render] box from"), out.toString());
		return out.toString();
	}

	static int[] at(String screen, String text) {
		Matcher m = Pattern.compile("text @(\\d+),(\\d+): " + text).matcher(screen);
		assertTrue(m.find(), screen);
		return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
	}

	static SavedPlace lastPlace() {
		var places = PrintrMod.getPrintHandler().getPlacesForCurrentServer();
		// The newest place is taken to be the last in the list.
		return places.get(places.size() - 1);
	}

	static class_3218 world() {
		return PrintrMod.MC.method_1576().method_3847(PrintrMod.MC.field_1724.method_37908().method_27983());
	}

	static Map<String, Integer> blocks(class_3341 b) {
		return world().countBlocks(b.method_35415(), b.method_35416(), b.method_35417(), b.method_35418(), b.method_35419(), b.method_35420());
	}

	/** Counts the block in the box's bottom or top layer. */
	static int count(class_3341 b, boolean bottom, String id) {
		// Bottom reads the first of the box's two y bounds and top the second.
		int y = bottom ? b.method_35416() : b.method_35419();
		return world().countBlocks(b.method_35415(), y, b.method_35417(), b.method_35418(), y, b.method_35420()).getOrDefault(id, 0);
	}

	/** Two open boxes, red below and blue above, closing a 1 x 1 x 0.5 box (ASCII PLY, quads; PLY's Z is up). */
	static String model() {
		StringBuilder v = new StringBuilder(), f = new StringBuilder();
		int n = 0;
		for (int half = 0; half < 2; half++) {
			String rgb = half == 0 ? " 160 39 34" : " 53 57 157";
			// Both halves are open where they meet at 0.5; cap closes the red one at 0 and the
			// blue one at 1.
			float y0 = half * 0.5f, y1 = y0 + 0.5f, cap = half;
			float[][][] quads = {
					{{0, y0, 0}, {1, y0, 0}, {1, y1, 0}, {0, y1, 0}}, {{0, y0, .5f}, {1, y0, .5f}, {1, y1, .5f}, {0, y1, .5f}},
					{{0, y0, 0}, {0, y1, 0}, {0, y1, .5f}, {0, y0, .5f}}, {{1, y0, 0}, {1, y1, 0}, {1, y1, .5f}, {1, y0, .5f}},
					{{0, cap, 0}, {1, cap, 0}, {1, cap, .5f}, {0, cap, .5f}}};
			for (float[][] quad : quads) {
				f.append("4");
				for (float[] p : quad) {
					// Y and Z are swapped on writing, so the model's height becomes PLY's Z.
					v.append(p[0]).append(' ').append(p[2]).append(' ').append(p[1]).append(rgb).append('\n');
					// Every quad gets four vertices of its own, so the faces number n / 4.
					f.append(' ').append(n++);
				}
				f.append('\n');
			}
		}
		return "ply\nformat ascii 1.0\nelement vertex " + n + "\nproperty float x\nproperty float y\nproperty float z\n"
				+ "property uchar red\nproperty uchar green\nproperty uchar blue\nelement face " + n / 4
				+ "\nproperty list uchar int vertex_indices\nend_header\n" + v + f;
	}
}
