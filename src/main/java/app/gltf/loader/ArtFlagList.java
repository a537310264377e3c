/*
 * Builds, for each block in class_7923.field_41175 that is not excluded and carries the required
 * flags, an ArtFlag holding colour palettes of its main, top and bottom textures. Texture paths
 * come first from the conventional asset path plus a suffix, then from texture slots read out of
 * the block's model JSON (or a model found through its blockstate), with parent models merged in.
 * Each texture image is reduced to a palette by binning pixels, mean-shift clustering and merging
 * nearby peaks. Resources come from the resource pack when that option is on, else from the
 * classpath; palettes and slot maps sit in static caches that getArtFlags clears whenever the
 * option changes.
 */
package app.gltf.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_7923;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.blocks.art.BlockArtFlag;

public class ArtFlagList {

	/**
	 * Palettes keyed by resource path and shared across calls; a path that is missing or
	 * unreadable caches the default white palette as well.
	 */
	private static final Map<String, ColorPalette> textureCache = new HashMap<>();
	/**
	 * Records which source the caches were filled from, so getArtFlags can tell when the option
	 * has changed since the last call.
	 */
	private static boolean usingTexturePack = false;
	
	public static ArrayList<ArtFlag> getArtFlags(EnumSet<BlockArtFlag> flags) {
		ArrayList<ArtFlag> artFlagList = new ArrayList<>();

		// Switching source in either direction clears both caches, because their palettes and slot
		// maps were read from the other source; staying on the same source keeps them.
		if (PrintrMod.getOptionsHandler().isUseResourcePack()) {
			if (!usingTexturePack) {
				usingTexturePack = true;
				textureCache.clear();
				modelTextureSlots.clear();
			}
			PrintrMod.LOGGER.info("Using Resource Pack for colors!");
		} else if (usingTexturePack) {
			usingTexturePack = false;
			textureCache.clear();
			modelTextureSlots.clear();
		}
		
		for (class_2248 block : class_7923.field_41175) {
			EnumSet<BlockArtFlag> blockFlags = BlockArtFlag.getAllFlags(BlockClassifier.getId(block));
			if (BlockClassifier.isExcluded(block))
				continue;
			if (!BlockArtFlag.hasRequiredFlags(flags, blockFlags))
				continue;

			String blockId = class_7923.field_41175.method_10221(block).toString();

			// Each lookup returns a path even when no file exists there, so the existence checks
			// below are still needed.
			String mainPath = findTexture(block, "");
			String sidePath = findTexture(block, "side");
			String topPath = findTexture(block, "top");
			String bottomPath = findTexture(block, "bottom");

			// The unsuffixed texture wins; otherwise the side texture is used, and if that is
			// missing too loadPalette yields the white default palette.
			ColorPalette main = resourceExists(mainPath) ? loadPalette(mainPath) : loadPalette(sidePath);
			
			boolean hasTopTexture = resourceExists(topPath);
			boolean hasBottomTexture = resourceExists(bottomPath);
			
			// A missing top or bottom reuses the main palette object itself; the two booleans
			// record whether a real top or bottom texture existed.
			ColorPalette top = hasTopTexture ? loadPalette(topPath) : main;
			ColorPalette bottom = hasBottomTexture ? loadPalette(bottomPath) : main;

			artFlagList.add(new ArtFlag(blockId, main, top, bottom, hasTopTexture, hasBottomTexture));
		}

		return artFlagList;
	}

	/**
	 * Opens and closes the stream just to test it, so each check costs a full open; an IOException
	 * counts as absent.
	 */
	private static boolean resourceExists(String path) {
		try (InputStream s = openResource(path)) {
			return s != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * For an id whose two parts are ns and stone, suffix "top" gives
	 * /assets/ns/textures/block/stone_top.png and an empty suffix gives
	 * /assets/ns/textures/block/stone.png.
	 */
	private static String texturePath(class_2248 block, String suffix) {
		class_2960 id = class_7923.field_41175.method_10221(block);
		if (suffix.isEmpty())
			return "/assets/" + id.method_12836() + "/textures/block/" + id.method_12832() + ".png";
		return "/assets/" + id.method_12836() + "/textures/block/" + id.method_12832() + "_" + suffix + ".png";
	}

	/**
	 * Tries the conventional path, then the texture that the model assigns to the matching slot;
	 * if neither exists it still returns the conventional path.
	 */
	private static String findTexture(class_2248 block, String suffix) {
		String defaultPath = texturePath(block, suffix);
		if (resourceExists(defaultPath)) return defaultPath;

		Map<TextureSlot, String> slots = getTextureSlots(block);
		
		TextureSlot targetSlot;
		// Direction suffixes map to the slots collectTextures fills for those keys; an unknown
		// suffix maps to OTHER, which collectTextures never fills, so it falls through to MAIN.
		if (suffix.isEmpty()) targetSlot = TextureSlot.MAIN;
		else if (suffix.equals("side") || suffix.equals("north") || suffix.equals("south") || 
				 suffix.equals("east") || suffix.equals("west")) targetSlot = TextureSlot.SIDE;
		else if (suffix.equals("top") || suffix.equals("up")) targetSlot = TextureSlot.TOP;
		else if (suffix.equals("bottom") || suffix.equals("down")) targetSlot = TextureSlot.BOTTOM;
		else if (suffix.equals("front")) targetSlot = TextureSlot.FRONT;
		else targetSlot = TextureSlot.OTHER;
		
		String textureName = null;
		// A missing target slot falls back to MAIN, so a model with only an "all" texture yields
		// the same file for top, bottom and side.
		if (slots.containsKey(targetSlot)) {
			textureName = slots.get(targetSlot);
		} else if (slots.containsKey(TextureSlot.MAIN)) {
			textureName = slots.get(TextureSlot.MAIN);
		}
		
		if (textureName != null) {
			// A model texture name is looked up in its own namespace, or in "minecraft" when it has
			// none (collectTextures strips a "minecraft:block/" prefix), as the game does.
			String namespace = textureName.contains(":") ? textureName.substring(0, textureName.indexOf(':')) : "minecraft";
			// Without a colon indexOf returns -1, so this keeps the whole name.
			textureName = textureName.substring(textureName.indexOf(':') + 1);
			if (textureName.startsWith("block/")) textureName = textureName.substring("block/".length());
			String realTexturePath = "/assets/" + namespace + "/textures/block/" + textureName + ".png";
			// The slot texture is used only if its file exists; otherwise the conventional path is
			// returned.
			if (resourceExists(realTexturePath)) return realTexturePath;
		}
		
		return defaultPath;
	}

	/**
	 * Slot maps per block id string, filled lazily by getTextureSlots; empty maps for blocks with
	 * no readable model are stored too, so each block's JSON is parsed at most once per source.
	 */
	private static final Map<String, Map<TextureSlot, String>> modelTextureSlots = new HashMap<>();

	/**
	 * Reads models/block/<id>.json; if that is absent it reads the blockstate and follows the
	 * first model it names. Parent textures are then merged in and texture keys sorted into slots,
	 * with a MAIN fallback.
	 */
	private static Map<TextureSlot, String> getTextureSlots(class_2248 block) {
		class_2960 id = class_7923.field_41175.method_10221(block);
		String idStr = id.toString();
		
		if (modelTextureSlots.containsKey(idStr))
			return modelTextureSlots.get(idStr);
		
		Map<TextureSlot, String> slots = new HashMap<>();
		
		String namespace = id.method_12836();
		String blockId = id.method_12832();
		String modelPath = "/assets/" + namespace + "/models/block/" + blockId + ".json";
		
		JsonObject modelJson = loadJson(modelPath);
		
		if (modelJson == null) {
			String blockstatePath = "/assets/" + namespace + "/blockstates/" + blockId + ".json";
			JsonObject blockstateJson = loadJson(blockstatePath);
			
			if (blockstateJson != null) {
				if (blockstateJson.has("variants")) {
					// firstJsonObject picks the variant whose key sorts first, so the choice does
					// not depend on the key order in the file.
					JsonObject variants = firstJsonObject(blockstateJson.get("variants"));
					if (variants != null && variants.has("model")) {
						String modelLoc = variants.get("model").getAsString();
						// Example: "minecraft:block/stone" becomes "block/stone", which has no
						// colon, giving /assets/minecraft/models/block/stone.json; "mod:block/x"
						// gives /assets/mod/models/block/x.json.
						if (modelLoc.startsWith("minecraft:"))
							modelLoc = modelLoc.substring("minecraft:".length());
						modelPath = "/assets/" + (modelLoc.contains(":") ? modelLoc.substring(0, modelLoc.indexOf(':')) : "minecraft") + "/models/" + modelLoc.substring(modelLoc.indexOf(':') + 1) + ".json";
						modelJson = loadJson(modelPath);
					}
				} else if (blockstateJson.has("multipart")) {
					JsonElement multipart = blockstateJson.get("multipart");
					if (multipart.isJsonArray()) {
						JsonArray array = multipart.getAsJsonArray();
						JsonObject target = null;
						// Only the first part with an "apply" is used, whatever its condition.
						for (JsonElement element : array) {
							if (!element.isJsonObject()) continue;
							JsonObject obj = element.getAsJsonObject();
							if (obj.has("apply")) {
								target = obj;
								break;
							}
						}
						if (target != null && target.has("apply")) {
							JsonElement apply = target.get("apply");
							String modelLoc = null;
							if (apply.isJsonObject()) {
								JsonObject obj = apply.getAsJsonObject();
								if (obj.has("model")) modelLoc = obj.get("model").getAsString();
							} else if (apply.isJsonArray()) {
								JsonArray applyArray = apply.getAsJsonArray();
								for (JsonElement tmpApply : applyArray) {
									if (tmpApply.isJsonObject()) {
										JsonObject obj = tmpApply.getAsJsonObject();
										if (obj.has("model")) {
											modelLoc = obj.get("model").getAsString();
											break;
										}
									}
								}
							}
							if (modelLoc != null) {
								if (modelLoc.startsWith("minecraft:"))
									modelLoc = modelLoc.substring("minecraft:".length());
								modelPath = "/assets/" + (modelLoc.contains(":") ? modelLoc.substring(0, modelLoc.indexOf(':')) : "minecraft") + "/models/" + modelLoc.substring(modelLoc.indexOf(':') + 1) + ".json";
								modelJson = loadJson(modelPath);
							}
						}
					}
				}
			}
		}

		if (modelJson != null) {
			// The parent merge writes the combined textures back into modelJson.
			JsonObject merged = resolveParent(modelJson, id);
			
			if (merged.has("textures")) {
				JsonElement texEl = merged.get("textures");
				if (texEl.isJsonObject()) {
					collectTextures(texEl.getAsJsonObject(), slots);
				} else if (texEl.isJsonArray()) {
					for (JsonElement e : texEl.getAsJsonArray()) {
						if (e.isJsonObject()) {
							collectTextures(e.getAsJsonObject(), slots);
							break;
						}
					}
				}
			}
			
			// MAIN falls back to BOTTOM, then SIDE, then the single entry when exactly one slot
			// was found; e.g. slots holding only FRONT give MAIN that front texture.
			if (!slots.containsKey(TextureSlot.MAIN)) {
				if (slots.containsKey(TextureSlot.BOTTOM)) {
					slots.put(TextureSlot.MAIN, slots.get(TextureSlot.BOTTOM));
				} else if (slots.containsKey(TextureSlot.SIDE)) {
					slots.put(TextureSlot.MAIN, slots.get(TextureSlot.SIDE));
				} else if (slots.size() == 1) {
					String val = slots.values().iterator().next();
					slots.put(TextureSlot.MAIN, val);
				}
			}
		}
		modelTextureSlots.put(idStr, slots);
		return slots;
	}

	/**
	 * For an object, scans its keys in sorted order and returns the first value that is an object,
	 * or the first element of an array value when that element is an object; e.g. keys "b" and "a"
	 * yield the value under "a". For an array, returns its first object element; otherwise null.
	 */
	private static JsonObject firstJsonObject(JsonElement el) {
		if (el == null) return null;
		if (el.isJsonObject()) {
			JsonObject obj = el.getAsJsonObject();
			List<String> keys = new ArrayList<>(obj.keySet());
			java.util.Collections.sort(keys);
			for (String key : keys) {
				JsonElement val = obj.get(key);
				if (val.isJsonObject()) return val.getAsJsonObject();
				if (val.isJsonArray()) {
					JsonArray arr = val.getAsJsonArray();
					if (arr.size() > 0 && arr.get(0).isJsonObject())
						return arr.get(0).getAsJsonObject();
				}
			}
		} else if (el.isJsonArray()) {
			for (JsonElement tmp : el.getAsJsonArray()) {
				if (tmp.isJsonObject()) return tmp.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Recurses up the parent chain first, so the most distant ancestor's textures are merged first
	 * and each child keeps its own keys over inherited ones. A missing parent file ends the chain
	 * and returns the model as it is.
	 */
	private static JsonObject resolveParent(JsonObject model, class_2960 id) {
		if (!model.has("parent"))
			return model;

		// A parent without a namespace defaults to minecraft: "block/cube_all" resolves to
		// /assets/minecraft/models/block/cube_all.json.
		String parent = model.get("parent").getAsString();
		String parentNamespace = "minecraft";
		String parentId = parent;
		if (parent.contains(":")) {
			String[] parts = parent.split(":");
			parentNamespace = parts[0];
			parentId = parts[1];
		}
		
		String parentPath = "/assets/" + parentNamespace + "/models/" + parentId + ".json";
		JsonObject parentModel = loadJson(parentPath);
		if (parentModel == null)
			return model;

		JsonObject resolvedParent = resolveParent(parentModel, id);

		if (resolvedParent.has("textures")) {
			JsonObject parentTextures = resolvedParent.getAsJsonObject("textures");
			JsonObject childTextures = model.has("textures") ? model.getAsJsonObject("textures") : new JsonObject();

			for (Map.Entry<String, JsonElement> entry : parentTextures.entrySet()) {
				// Keys the child already defines are kept, so overrides win over inherited
				// textures.
				if (!childTextures.has(entry.getKey())) {
					childTextures.add(entry.getKey(), entry.getValue());
				}
			}
			model.add("textures", childTextures);
		}

		return model;
	}

	/**
	 * Sorts model texture keys into slots. The named keys (all, top/up/sapling, bottom/down, side,
	 * front) overwrite their slot, while direction, particle, end and other keys fill only slots
	 * still empty, so for those the first matching entry in the map wins.
	 */
	private static void collectTextures(JsonObject texturesObj, Map<TextureSlot, String> slots) {
		for (Map.Entry<String, JsonElement> entry : texturesObj.entrySet()) {
			String key = entry.getKey();
			JsonElement el = entry.getValue();
			
			String texturePath = null;
			// A value may be a string, an array whose first element is a primitive, or an object
			// with a "texture" field; anything else is skipped.
			if (el.isJsonPrimitive()) {
				texturePath = el.getAsString();
			} else if (el.isJsonArray()) {
				JsonArray arr = el.getAsJsonArray();
				if (arr.size() > 0 && arr.get(0).isJsonPrimitive())
					texturePath = arr.get(0).getAsString();
			} else if (el.isJsonObject()) {
				JsonObject teObj = el.getAsJsonObject();
				if (teObj.has("texture"))
					texturePath = teObj.get("texture").getAsString();
			}
			if (texturePath == null) continue;
			
			// A "#name" reference takes the texture its key names in the merged textures, following
			// up to 8 references. One naming a missing key is kept as the bare key name, resolved only by the
			// particle case below, when it names "bottom".
			for (int hops = 0; hops < 8 && texturePath.startsWith("#") && texturesObj.has(texturePath.substring(1))
					&& texturesObj.get(texturePath.substring(1)).isJsonPrimitive(); hops++)
				texturePath = texturesObj.get(texturePath.substring(1)).getAsString();
			if (texturePath.startsWith("#")) texturePath = texturePath.substring(1);
			

			// Example: "minecraft:block/stone" and "block/stone" both become "stone"; a name such
			// as "mod:block/x" stays whole and findTexture splits it later.
			if (texturePath.startsWith("minecraft:block/")) texturePath = texturePath.substring("minecraft:block/".length());
			if (texturePath.startsWith("block/")) texturePath = texturePath.substring("block/".length());
			
			switch (key) {
				case "all":     slots.put(TextureSlot.MAIN, texturePath); break;
				case "top":     slots.put(TextureSlot.TOP, texturePath); break;
				case "up":      slots.put(TextureSlot.TOP, texturePath); break;
				case "sapling": slots.put(TextureSlot.TOP, texturePath); break;
				case "bottom":  slots.put(TextureSlot.BOTTOM, texturePath); break;
				case "down":    slots.put(TextureSlot.BOTTOM, texturePath); break;
				case "side":    slots.put(TextureSlot.SIDE, texturePath); break;
				case "front":   slots.put(TextureSlot.FRONT, texturePath); break;
				case "north":
				case "south":
				case "east":
				case "west":
					// The first direction key seen fills SIDE and, if still empty, MAIN; later
					// directions leave both alone.
					if (!slots.containsKey(TextureSlot.SIDE)) slots.put(TextureSlot.SIDE, texturePath);
					if (!slots.containsKey(TextureSlot.MAIN)) slots.put(TextureSlot.MAIN, texturePath);
					break;
				case "particle":
					if (!slots.containsKey(TextureSlot.MAIN)) {
						// A particle texture referring to the bottom slot reuses the bottom texture
						if (texturePath.equals("bottom") && slots.containsKey(TextureSlot.BOTTOM)) {
							slots.put(TextureSlot.MAIN, slots.get(TextureSlot.BOTTOM));
						} else {
							slots.put(TextureSlot.MAIN, texturePath);
						}
					}
					break;
				// One end texture stands in for MAIN, TOP and BOTTOM wherever those are still
				// empty.
				case "end":
					if (!slots.containsKey(TextureSlot.MAIN)) slots.put(TextureSlot.MAIN, texturePath);
					if (!slots.containsKey(TextureSlot.TOP)) slots.put(TextureSlot.TOP, texturePath);
					if (!slots.containsKey(TextureSlot.BOTTOM)) slots.put(TextureSlot.BOTTOM, texturePath);
					break;
				default:
					if (!slots.containsKey(TextureSlot.MAIN)) slots.put(TextureSlot.MAIN, texturePath);
					break;
			}
		}
	}

	/**
	 * Returns null for a missing resource, a top level that is not an object, or any read or parse
	 * error, and only errors are logged.
	 */
	private static JsonObject loadJson(String path) {
		try (InputStream s = openResource(path)) {
			if (s == null) return null;
			JsonElement el = JsonParser.parseReader(new java.io.InputStreamReader(s));
			if (el.isJsonObject()) return el.getAsJsonObject();
		} catch (Exception e) {
			PrintrMod.LOGGER.error("Error loading JSON from " + path, e);
		}
		return null;
	}

	/**
	 * The result is cached under the path, including the white default palette for a missing or
	 * undecodable image, whose palette array stays null.
	 */
	private static ColorPalette loadPalette(String path) {
		if (textureCache.containsKey(path)) {
			return textureCache.get(path);
		}

		ColorPalette palette;
		try (InputStream s = openResource(path)) {
			if (s == null) {
				palette = new ColorPalette();
			} else {
				BufferedImage img = ImageIO.read(s);
				// ImageIO.read returns null when no reader handles the data, which also gives the
				// default palette.
				palette = img == null ? new ColorPalette() : computePalette(img);
			}
		} catch (IOException e) {
			palette = new ColorPalette();
		}
		
		textureCache.put(path, palette);
		return palette;
	}

	/**
	 * Reduces an image to at most 8 colours with channels in 0..1. Non-transparent pixels are
	 * averaged within bins, each bin mean is mean-shifted to a density peak, peaks closer than
	 * 0.03 merge, and the heaviest clusters remain. The heaviest becomes the main colour, and the
	 * palette is uniform when every cluster lies within 0.05 of it.
	 */
	public static ColorPalette computePalette(BufferedImage img) {
		int W = img.getWidth();
		int H = img.getHeight();
		int totalPixels = W * H;

		int[] argb = new int[totalPixels];
		img.getRGB(0, 0, W, H, argb, 0, W);

		int alphaThreshold = 1;
		int grid = 16;

		Map<Integer, ColorBin> bins = new HashMap<>();

		for (int i = 0; i < totalPixels; i++) {
			int a = (argb[i] >> 24) & 0xFF;
			// With a threshold of 1 only fully transparent pixels are skipped.
			if (a < alphaThreshold) continue;

			int r = (argb[i] >> 16) & 0xFF;
			int g = (argb[i] >> 8) & 0xFF;
			int b = (argb[i]) & 0xFF;

			// Each channel is split into 16 bins of 16 levels, so every bin index fits 4 bits and
			// keys are unique: r=200, g=37, b=255 gives bins 12, 2, 15 and key (12<<8)|(2<<4)|15 =
			// 3119.
			int rb = r / grid;
			int gb = g / grid;
			int bb = b / grid;
			int key = (rb << 8) | (gb << 4) | bb;

			ColorBin bin = bins.get(key);
			if (bin == null) {
				bin = new ColorBin();
				bins.put(key, bin);
			}

			bin.count++;
			bin.rSum += r;
			bin.gSum += g;
			bin.bSum += b;
		}

		List<WeightedColor> samples = new ArrayList<>();
		for (ColorBin bin : bins.values()) {
			if (bin.count == 0) continue;
			double ar = (double) bin.rSum / bin.count;
			double ag = (double) bin.gSum / bin.count;
			double ab = (double) bin.bSum / bin.count;
			// Each bin becomes one sample: its average colour scaled to 0..1, weighted by its
			// pixel count.
			samples.add(new WeightedColor(ar / 255.0, ag / 255.0, ab / 255.0, bin.count));
		}

		// A fully transparent image yields white with count 0, uniform, and no palette array.
		if (samples.isEmpty()) {
			return new ColorPalette(ColorMath.whiteFloat(), 0, true);
		}

		double totalWeight = 0;
		double mR = 0, mG = 0, mB = 0;
		for (WeightedColor w : samples) {
			totalWeight += w.weight;
			mR += w.r * w.weight;
			mG += w.g * w.weight;
			mB += w.b * w.weight;
		}
		mR /= totalWeight;
		mG /= totalWeight;
		mB /= totalWeight;

		double varianceSum = 0;
		for (WeightedColor w : samples) {
			double dr = w.r - mR, dg = w.g - mG, db = w.b - mB;
			varianceSum += w.weight * (dr * dr + dg * dg + db * db);
		}
		// The kernel width is the weighted RMS distance of the samples from their mean, floored at
		// 0.05 so a near single-colour image does not get a vanishing width.
		double rmsVariance = Math.sqrt(varianceSum / totalWeight);
		double h = Math.max(rmsVariance, 0.05);

		int maxIter = 20;
		double convThresh = 0.001;

		List<double[]> modes = new ArrayList<>();
		List<Double> modeWeights = new ArrayList<>();

		// Mean-shift each sample towards its nearest density peak
		for (WeightedColor w : samples) {
			double[] current = new double[] {w.r, w.g, w.b};

			// At most 20 steps, stopping early once a step moves the point less than 0.001.
			for (int iter = 0; iter < maxIter; iter++) {
				double ws = 0, msR = 0, msG = 0, msB = 0;
				for (WeightedColor s : samples) {
					double dr = current[0] - s.r;
					double dg = current[1] - s.g;
					double db = current[2] - s.b;
					double distSq = dr * dr + dg * dg + db * db;
					// Gaussian kernel scaled by the sample's pixel count, so large bins pull
					// harder.
					double kernel = s.weight * Math.exp(-distSq / (2 * h * h));
					ws += kernel;
					msR += s.r * kernel;
					msG += s.g * kernel;
					msB += s.b * kernel;
				}

				double nR = msR / ws, nG = msG / ws, nB = msB / ws;
				double shift = Math.sqrt((nR - current[0]) * (nR - current[0])
				                       + (nG - current[1]) * (nG - current[1])
				                       + (nB - current[2]) * (nB - current[2]));
				current[0] = nR;
				current[1] = nG;
				current[2] = nB;

				if (shift < convThresh) break;
			}

			// Each peak carries the weight of the bin it started from.
			modes.add(current);
			modeWeights.add(w.weight);
		}

		List<double[]> clusterColors = new ArrayList<>();
		List<Double> clusterWeights = new ArrayList<>();
		double mergeThresh = 0.03;

		// Greedy merge: each peak joins the first cluster within 0.03 and moves that cluster's
		// centre to their weight-averaged colour; otherwise it starts a new cluster.
		for (int i = 0; i < modes.size(); i++) {
			double[] m = modes.get(i);
			double mw = modeWeights.get(i);
			boolean merged = false;

			for (int j = 0; j < clusterColors.size(); j++) {
				double[] c = clusterColors.get(j);
				double dist = Math.sqrt((m[0] - c[0]) * (m[0] - c[0])
				                      + (m[1] - c[1]) * (m[1] - c[1])
				                      + (m[2] - c[2]) * (m[2] - c[2]));
				if (dist < mergeThresh) {
					double tw = clusterWeights.get(j) + mw;
					c[0] = (c[0] * clusterWeights.get(j) + m[0] * mw) / tw;
					c[1] = (c[1] * clusterWeights.get(j) + m[1] * mw) / tw;
					c[2] = (c[2] * clusterWeights.get(j) + m[2] * mw) / tw;
					clusterWeights.set(j, tw);
					merged = true;
					break;
				}
			}

			if (!merged) {
				clusterColors.add(new double[] {m[0], m[1], m[2]});
				clusterWeights.add(mw);
			}
		}

		int maxPaletteSize = 8;
		int count = clusterColors.size();
		// With more than 8 clusters, indices are sorted by descending weight and the 8 heaviest
		// are kept; e.g. 11 clusters drop the 3 lightest, whose weight is lost.
		if (count > maxPaletteSize) {
			Integer[] indices = new Integer[count];
			for (int i = 0; i < count; i++) indices[i] = i;
			final List<Double> fw = clusterWeights;
			java.util.Arrays.sort(indices, (a, b) -> Double.compare(fw.get(b), fw.get(a)));

			List<double[]> trimmedColors = new ArrayList<>();
			List<Double> trimmedWeights = new ArrayList<>();
			for (int i = 0; i < maxPaletteSize; i++) {
				trimmedColors.add(clusterColors.get(indices[i]));
				trimmedWeights.add(clusterWeights.get(indices[i]));
			}
			clusterColors = trimmedColors;
			clusterWeights = trimmedWeights;
			count = maxPaletteSize;
		}

		// The heaviest cluster wins; on equal weights the earliest index is kept.
		int dominantIndex = 0;
		double maxWeight = 0;
		for (int i = 0; i < count; i++) {
			if (clusterWeights.get(i) > maxWeight) {
				maxWeight = clusterWeights.get(i);
				dominantIndex = i;
			}
		}
		double[] dom = clusterColors.get(dominantIndex);

		// Uniform holds only when every kept cluster lies within 0.05 of the dominant colour.
		boolean uniform = true;
		double uniformThresh = 0.05;
		for (int i = 0; i < count; i++) {
			double[] c = clusterColors.get(i);
			double dist = Math.sqrt((c[0] - dom[0]) * (c[0] - dom[0])
			                      + (c[1] - dom[1]) * (c[1] - dom[1])
			                      + (c[2] - dom[2]) * (c[2] - dom[2]));
			if (dist > uniformThresh) {
				uniform = false;
				break;
			}
		}

		ColorPalette cp = new ColorPalette(new float[] {
			(float) dom[0], (float) dom[1], (float) dom[2]
		}, count, uniform);

		// The constructor takes no colour list, so the kept clusters are attached afterwards.
		float[][] palette = new float[clusterColors.size()][3];
		for (int i = 0; i < clusterColors.size(); i++) {
			double[] c = clusterColors.get(i);
			palette[i] = new float[] {(float) c[0], (float) c[1], (float) c[2]};
		}
		cp.palette = palette;

		return cp;
	}

	/**
	 * With the resource-pack option on, the pack is tried first and the classpath is the fallback;
	 * the caller must close the returned stream, which may be null.
	 */
	private static InputStream openResource(String path) throws IOException {
		if (PrintrMod.getOptionsHandler().isUseResourcePack()) {
			InputStream stream = openTexturePackResource(path);
			if (stream != null) return stream;
		}
		return ArtFlagList.class.getResourceAsStream(path);
	}

	/**
	 * Turns "/assets/ns/rest" into the id "ns:rest", e.g. "/assets/ns/textures/block/stone.png"
	 * becomes "ns:textures/block/stone.png". Returns null when the path lacks that shape, the id
	 * comes back null, the resource is absent or opening it throws; the first and last of these
	 * are logged.
	 */
	private static InputStream openTexturePackResource(String path) {
		if (!path.startsWith("/assets/")) return null;
		String sub = path.substring("/assets/".length());
		int slashIdx = sub.indexOf('/');
		if (slashIdx < 0) return null;
		String namespace = sub.substring(0, slashIdx);
		String file = sub.substring(slashIdx + 1);
		class_2960 id = class_2960.method_12829(namespace + ":" + file);
		if (id == null) {
			PrintrMod.LOGGER.error("Error loading resource from texture pack: " + namespace + ":" + file);
			return null;
		}
		try {

			Optional<class_3298> optionalResource = class_310.method_1551().method_1478().method_14486(id);
			// An empty Optional means the pack has no such resource, so the caller falls back to
			// the classpath.
			if (!optionalResource.isPresent()) return null;
			class_3298 res = optionalResource.get();
			return res.method_14482();
		} catch (Exception ex) {
			PrintrMod.LOGGER.error("Error loading resource from texture pack: " + id, ex);
			return null;
		}
	}
}
