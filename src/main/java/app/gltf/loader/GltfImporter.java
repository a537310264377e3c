package app.gltf.loader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.dream.blockprintr.files.utils.ColorFormat;
import shop.dream.blockprintr.files.utils.ScanType;
import shop.dream.blockprintr.files.utils.SupportedFileType;

/**
 * Reads a .gltf model: the file itself is the JSON, and its buffers and images are data URIs or
 * files next to it. Everything after the JSON (buffers, images, accessors, materials, triangles)
 * is done by GlbConverter.
 */
public class GltfImporter extends GlbConverter {

    @Override
    public void convert(File sourceFile, String convertedPath, Consumer<Double> progressUpdater) throws IOException {
        boolean swapYZ = SupportedFileType.GLTF.isSwapYAxisWithZ();
        boolean invertZ = SupportedFileType.GLTF.isInvertZAxis();
        Path outputPath = PathResolver.printrFile(convertedPath);

        // skip if exists
        if (Files.exists(outputPath)) {
            return;
        }

        ConvertSettings settings = new ConvertSettings();
        settings.setFileType(SupportedFileType.GLTF);
        settings.setScanType(ScanType.TRIANGLES);
        settings.setCompressed(false);
        if (swapYZ) {
            settings.addTransform(AxisFlip.SwapYAndZ);
        }
        if (invertZ) {
            settings.addTransform(AxisFlip.InvertZ);
        }
        settings.getColorInfo().setColorFormat(ColorFormat.RGB);
        settings.getColorInfo().setRgbScale("0-255");
        settings.getColorInfo().setGrayscale(false);
        settings.getColorInfo().setUniformColor("UNKNOWN");
        progressUpdater.accept(0.1d);
        // Runs before the writer is opened, so a JSON parse failure here leaves no output file
        // behind.
        addExternalFiles(sourceFile, settings);

        // The writer is closed even when conversion throws.
        try (ModelWriter writer = new ModelWriter(outputPath, SupportedFileType.GLTF, 1.0f, 1.0f, ScanType.TRIANGLES)) {
            convertGlb(sourceFile, writer, swapYZ, invertZ, settings);
        }
        progressUpdater.accept(1.0d);
    }

    /**
     * A .gltf file has no binary chunk: the whole file is the JSON, and every buffer is found
     * through its uri.
     */
    @Override
    GlbContent readChunks(RandomAccessFile raf) throws IOException {
        byte[] jsonBytes = new byte[(int) raf.length()];
        raf.seek(0);
        raf.readFully(jsonBytes);
        GlbContent content = new GlbContent();
        // The whole file is decoded as UTF-8 and used as the JSON.
        content.json = new String(jsonBytes, StandardCharsets.UTF_8);
        // An empty array rather than null, since a .gltf has no embedded binary chunk; every
        // buffer comes from its uri.
        content.data = new byte[0];
        return content;
    }

    /**
     * Records each buffer and image the JSON names by file (not data URIs) as an external file,
     * present or missing.
     */
    private void addExternalFiles(File sourceFile, ConvertSettings settings) throws IOException {
        JSONObject gltf = new JSONObject(Files.readString(sourceFile.toPath(), StandardCharsets.UTF_8));
        addExternalFiles(gltf.optJSONArray("buffers"), "Buffer", sourceFile.getParentFile(), settings);
        addExternalFiles(gltf.optJSONArray("images"), "Image", sourceFile.getParentFile(), settings);
    }

    private void addExternalFiles(JSONArray entries, String fileType, File baseDir, ConvertSettings settings) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length(); i++) {
            // The null default makes an entry without a uri skip.
            String uri = entries.getJSONObject(i).optString("uri", null);
            // Data URIs hold their bytes inline, so they are not external files.
            if (uri == null || uri.isEmpty() || uri.startsWith("data:")) {
                continue;
            }
            // The uri is resolved against the .gltf's folder exactly as written; a missing file is
            // still recorded, with present false.
            boolean present = new File(baseDir, uri).isFile();
            settings.addExternalFile(new MtlReference(uri, fileType, present));
        }
    }
}
