package app.gltf.loader;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import shop.dream.blockprintr.PrintrMod;
import shop.dream.blockprintr.convert.ConvertedPrint;
import shop.dream.blockprintr.files.utils.SupportedFileType;
import shop.dream.blockprintr.saves.SavedPrintsFile;

/**
 * Converts the files dropped into the input folder into .printr files in the output folder, one at
 * a time on its own thread. It keeps the running conversion's progress, the errors by input file
 * name, and the converted prints, which are saved in the structures file.
 */
public class ConvertHandler {

    /**
     * A single thread runs conversions one after another, so currentFile and currentProgress name
     * at most one file. The daemon flag keeps it from holding the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Printr Converter");
        thread.setDaemon(true);
        return thread;
    });
    /** Input files handed to the worker and not finished yet. */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final Map<String, ConvertedPrint> prints = new ConcurrentHashMap<>();
    /**
     * Replaced on every change rather than edited, so the HUD can walk the map it got while the
     * worker adds an error.
     */
    private volatile HashMap<String, ConversionError> errors = new HashMap<>();
    private volatile ConversionProgress currentProgress;
    private volatile String currentFile;

    public ConvertHandler() {
        load();
    }

    /**
     * Queues each input file of a supported type that has no .printr yet and no error. Other files
     * (a model's .mtl, .bin or textures) are left alone.
     */
    public void convertFiles(List<String> fileNames) {
        for (String fileName : fileNames) {
            SupportedFileType type = typeOf(fileName);
            // Either an existing .printr or a recorded error keeps a file from being queued;
            // nothing in this class removes an error.
            if (type == null || errors.containsKey(fileName) || Files.exists(PathResolver.printrFile(fileName)))
                continue;
            // add fails for a file already queued, so repeated scans do not queue it twice.
            if (pending.add(fileName))
                worker.execute(() -> convert(fileName, type));
        }
    }

    private static SupportedFileType typeOf(String fileName) {
        String name = fileName.toLowerCase();
        for (SupportedFileType type : SupportedFileType.values()) {
            // The name is lowercased before matching, and types without a reader are skipped; the
            // first matching extension wins.
            if (type.getReader() != null && name.endsWith(type.getExtension()))
                return type;
        }
        return null;
    }

    private void convert(String fileName, SupportedFileType type) {
        String printrName = PathResolver.stripExtension(fileName) + ".printr";
        Path output = PathResolver.printrFile(fileName);
        ConversionProgress progress = new ConversionProgress(fileName, 0.0);
        // Set before the reader runs, so errors it reports are filed under this input name.
        currentFile = fileName;
        currentProgress = progress;
        try {
            File input = PathResolver.getInputDir().resolve(fileName).toFile();
            type.getReader().convert(input, printrName, fraction -> progress.fraction = fraction);

            // A reader that fails reports the error itself and returns.
            if (!errors.containsKey(fileName)) {
                PcdReader written = new PcdReader(output);
                if (written.isReadable()) {
                    prints.put(printrName, new ConvertedPrint(printrName, written.getBounds()));
                    save();
                } else {
                    report(new ConversionError("No readable .printr was made from " + fileName, "Expected " + output));
                }
            }
        } catch (Exception e) {
            PrintrMod.LOGGER.error("Failed to convert " + fileName, e);
            report(new ConversionError("Failed to convert " + fileName, "Exception: " + e));
        } finally {
            // A broken output would stop the file from being converted again.
            if (errors.containsKey(fileName)) {
                try {
                    Files.deleteIfExists(output);
                } catch (Exception e) {
                    PrintrMod.LOGGER.error("Could not delete " + output, e);
                }
            }
            currentProgress = null;
            currentFile = null;
            // Removed last, so the file can only be queued again once its output and error state
            // are settled.
            pending.remove(fileName);
        }
    }

    /**
     * Keeps the error under the file being converted; the first error reported for a file is kept.
     */
    public synchronized void report(ConversionError error) {
        // Outside a conversion there is no current file, so the message itself becomes the key.
        String key = currentFile != null ? currentFile : error.describe();
        if (errors.containsKey(key))
            return;
        // The old map is never changed, so a reader holding it sees a stable view; synchronized
        // stops two reports from each dropping the other's entry.
        HashMap<String, ConversionError> updated = new HashMap<>(errors);
        updated.put(key, error);
        errors = updated;
    }

    public HashMap<String, ConversionError> getErrors() {
        return errors;
    }

    /**
     * Null while nothing is converting.
     */
    public ConversionProgress getCurrentProgress() {
        return currentProgress;
    }

    /**
     * The print recorded for a .printr file name, or null for a file this handler did not convert.
     */
    public ConvertedPrint getPrint(String printrName) {
        return prints.get(printrName);
    }

    private void load() {
        Path path = PathResolver.getStructuresFile();
        // No structures file means no saved prints. A file that cannot be parsed is logged and
        // none of its prints are loaded.
        if (!Files.exists(path))
            return;
        try {
            SavedPrintsFile file = new Gson().fromJson(Files.readString(path), SavedPrintsFile.class);
            if (file != null && file.getPrints() != null)
                prints.putAll(file.getPrints());
        } catch (Exception e) {
            PrintrMod.LOGGER.error("Could not read " + path, e);
        }
    }

    private synchronized void save() {
        Path path = PathResolver.getStructuresFile();
        try {
            // A copy of prints is written, replacing the whole file each time.
            Files.writeString(path, new Gson().toJson(new SavedPrintsFile(new HashMap<>(prints))));
        } catch (Exception e) {
            PrintrMod.LOGGER.error("Could not write " + path, e);
        }
    }
}
