/*
 * Sets up the mod at startup and hands the shared handlers out through static getters.
 * onInitialize builds the lists and the convert, print, options and update handlers before
 * anything uses them. It then hooks a world render callback that outlines the active print job's
 * bounds, fills defaultBlockLabs with Lab colors and registers the undo and stop client commands.
 * The update check runs last. Static helpers show a short notification, report the local save
 * folder's name and compare a value read from class_155 with 768.
 */
package shop.dream.blockprintr;

import app.gltf.loader.ColorMath;
import app.gltf.loader.StopPrintCommand;
import app.gltf.loader.UndoPrintCommand;
import app.gltf.loader.ConvertHandler;
import app.gltf.loader.ArtFlag;
import app.gltf.loader.ArtFlagSetting;
import app.gltf.loader.ModOptions;
import app.gltf.loader.PrintJob;
import app.gltf.loader.PrintHandler;
import app.gltf.loader.UpdateChecker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1132;
import net.minecraft.class_155;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3341;
import net.minecraft.class_370;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5218;
import net.minecraft.class_9974;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintrMod implements ModInitializer {

	public static final int NEW_STRUCTURE_SIZE = 512;

	public static class_310 MC = class_310.method_1551();
	public static final String MOD_ID = "blockprintr", MOD_NAME = "Block Printr";
	public static final String MOD_PACKAGE = "shop.dream." + MOD_ID;
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	public static ArrayList<ArtFlag> solidBlocks, detailedBlocks, gravityBlocks;
	public static List<ArtFlagSetting> defaultBlockLabs;
	private static ConvertHandler convertHandler;
	private static PrintHandler printHandler;
	private static ModOptions optionsHandler;

	public static String getModID(){
		return MOD_ID;
	}
	public static String getModName(){
		return MOD_NAME.replace(" ", "");
	}
	public static String getModNameWithSpaces(){
		return MOD_NAME;
	}
	@Override
	public void onInitialize() {
		// Every handler and list is assigned before initializeBlocks, because its loop appends to
		// defaultBlockLabs and its render callback reads printHandler; checkUpdate runs last
		// because it needs the updateHandler made here.
		updateHandler = new UpdateChecker();
		solidBlocks = new ArrayList<>();
		detailedBlocks = new ArrayList<>();
		defaultBlockLabs = new ArrayList<>();
		convertHandler = new ConvertHandler();
		printHandler = new PrintHandler();
		optionsHandler = new ModOptions();
		initializeBlocks();
		checkUpdate();
	}

	private static UpdateChecker updateHandler;

	private void checkUpdate() {
		updateHandler.checkUpdate();
	}

	private void initializeBlocks(){
		// Runs each frame after entities are drawn and draws nothing unless a print job is active
		// and that job has bounds, so setting activePrint to null removes the outline.
		WorldRenderEvents.AFTER_ENTITIES.register(context -> {
			PrintJob job = getPrintHandler().activePrint;
			if (job == null)
				return;

			class_3341 box = job.bounds;
			if (box == null)
				return;

			class_4587 matrices = context.matrixStack();
			class_4588 buffer =
					context.consumers().getBuffer(class_1921.method_23594());

			class_243 cam = context.camera().method_19326();

			// Convert to camera-relative coordinates
			double minX = box.method_35415() - cam.field_1352;
			double minY = box.method_35416() - cam.field_1351;
			double minZ = box.method_35417() - cam.field_1350;

			double maxX = box.method_35418() - cam.field_1352;
			double maxY = box.method_35419() - cam.field_1351;
			double maxZ = box.method_35420() - cam.field_1350;

			class_9974.method_62292(
					matrices,
					buffer,
					minX, minY, minZ,
					maxX, maxY, maxZ,
					0.5f, 0.34117648f, 0.2f, 1.0f // RGBA
			);
		});

		// Each solidBlocks entry present when this runs yields one ArtFlagSetting holding its name
		// and its RGB converted to Lab, kept in list order.
		for (ArtFlag block : solidBlocks) {
			float[] lab = ColorMath.rgbToLab(block.getRgb()[0], block.getRgb()[1], block.getRgb()[2]);
			defaultBlockLabs.add(new ArtFlagSetting(block.getName(), lab));
		}

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			UndoPrintCommand.register(dispatcher);
			StopPrintCommand.register(dispatcher);
		});
	}

	public static ConvertHandler getConvertHandler() {
		return convertHandler;
	}
	public static PrintHandler getPrintHandler(){
		return printHandler;
	}

	public static ModOptions getOptionsHandler(){
		return optionsHandler;
	}

	/**
	 * Does nothing while field_1724 is null; otherwise it builds a class_370 with duration 1500L,
	 * titled with the space-free mod name ("BlockPrintr") and with msg as its body.
	 */
	public static void notify(String msg) {
		if(class_310.method_1551().field_1724 == null)
			return;

		class_370.class_9037 toastType = new class_370.class_9037(1500L);
		MC.method_1566().method_1999(new class_370(toastType, class_2561.method_30163(getModName()), class_2561.method_30163(msg)));
	}

	/**
	 * Returns null unless method_1542 is true and a server object exists; otherwise it returns the
	 * last element of that server's resolved save path.
	 */
	public static String getServerName() {

		if(!MC.method_1542())
			return null;

		class_1132 server = MC.method_1576();
		if(server == null)
			return null;

		// normalize runs first so that a path ending in MyWorld/. yields MyWorld and not a dot; a
		// root path has no file name, so the method returns null.
		Path path = server.method_27050(class_5218.field_24188).normalize().toAbsolutePath();
		return path.getFileName() != null ? path.getFileName().toString() : null;
	}
	public static UpdateChecker getUpdateHandler(){
		return updateHandler;
	}

	public static boolean needsForgetChunkPacket() {
		// True only when the value is exactly 768; any higher or lower value gives false.
		return class_155.method_16673().method_48020() == 768;
	}
}
