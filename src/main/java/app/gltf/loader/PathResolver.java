/*
 * Builds paths under the Fabric config directory, inside a folder named by the mod ID. It also
 * provides helpers for file names and for deleting files. Every directory getter goes through
 * getModDir and ensureDirectory, so simply asking for a path creates any missing folders on disk.
 * Temp subfolders are named by a prefix, a dimension ID and a UUID, and can be emptied on request.
 */
package app.gltf.loader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import shop.dream.blockprintr.PrintrMod;

public class PathResolver {

    // config/<modid>/
    public static Path getModDir() {
        Path modDir = FabricLoader.getInstance().getConfigDir().resolve(PrintrMod.getModID());
        ensureDirectory(modDir);
        return modDir;
    }

    // config/<modid>/output/
    public static Path getOutputDir() {
        Path output = getModDir().resolve("output");
        ensureDirectory(output);
        return output;
    }

    // config/<modid>/temp/
    public static Path getTempDir() {
        Path temp = getModDir().resolve("temp");
        ensureDirectory(temp);
        return temp;
    }

    // config/<modid>/input/
    public static Path getInputDir() {
        Path input = getModDir().resolve("input");
        ensureDirectory(input);
        return input;
    }

    public static String stripSizeSuffix(String name) {
        if (name == null) return null;
        // Matches _31x18x20 before the final file extension
        return name.replaceAll("(_\\d+x\\d+x\\d+)(\\.[^.]+)$", "$2");
    }


    // ---------- Temp subfolders ----------
    public static Path chunkFolder(String dimensionId, UUID schematicId, boolean doClear) {
        return createFolder("chunks", dimensionId, schematicId, doClear);
    }

    public static Path saveFolder(String dimensionId, UUID schematicId, boolean doClear) {
        return createFolder("saves", dimensionId, schematicId, doClear);
    }

    public static Path editFolder(String dimensionId, UUID schematicId, boolean doClear) {
        return createFolder("edits", dimensionId, schematicId, doClear);
    }

    public static Path createFolder(String prefix, String dimensionId, UUID schematicId, boolean doClear) {
        // For example, prefix "chunks" and dimension "overworld" give "chunks_overworld_" followed
        // by the UUID. Without doClear the folder is not created, so the returned path may not
        // exist yet.
        String folderName = prefix + "_" + dimensionId + "_" + schematicId.toString();
        Path folder = getTempDir().resolve(folderName);

        if (doClear) {
            try {
                Files.createDirectories(folder);
                // clearDirectory deletes only direct children. A non-empty subdirectory makes it
                // throw, which is logged here, and the path is still returned.
                clearDirectory(folder);
            } catch (IOException e) {
                PrintrMod.LOGGER.error("Error creating chunk folder: ", e);
            }
        }

        return folder;
    }

    // ---------- Output file ----------
    public static Path printrFile(String modelId) {
        // Only the last extension is dropped: "ship.glb" becomes "ship.printr" and "a.b.glb"
        // becomes "a.b.printr".
        String cleanedId = stripExtension(modelId);
        return getOutputDir().resolve(cleanedId + ".printr");
    }

    // ---------- Helpers ----------
    public static void clearDirectory(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.list(dir)) {
            for (Path p : walk.toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    public static void deleteRecursively(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try {
            // The root itself is deleted too. A failure is printed rather than thrown, which can
            // leave the tree partly removed.
            Files.walkFileTree(path, new FileDeleter());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Path getStructuresFile() {
        return getModDir().resolve("structures.json");
    }

    public static Path getPlacesFile() {
        return getModDir().resolve("places.json");
    }

    public static Path getConfigFile() {
        return getModDir().resolve("config.json");
    }

    public static void ensureDirectory(Path path) {
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
        } catch (IOException e) {
            // The checked IOException is wrapped as unchecked, so every directory getter can throw
            // RuntimeException.
            throw new RuntimeException("Failed to create folder: " + path.toString(), e);
        }
    }

    public static String removePrintrExtension(String printrId) {
        if (printrId == null) {
            return null;
        }
        // Removes every occurrence anywhere in the string, not just a suffix: "a.printr.printr"
        // becomes "a".
        return printrId.replace(".printr", "");
    }


    public static String stripExtension(String filename) {
        if (filename == null) return null;

        int lastDot = filename.lastIndexOf('.');
        // A leading dot, as in ".printr", is not treated as an extension, so such names are
        // returned whole.
        if (lastDot == -1 || lastDot == 0) {
            return filename;
        }

        return filename.substring(0, lastDot);
    }
}
