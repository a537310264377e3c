package app.gltf.loader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Lists the names of the files directly inside a folder, sorted by name.
 */
public class FileScanner {

    /**
     * Names ending with the extension, compared without case: ".printr" matches "house.PRINTR".
     */
    public static List<String> listFiles(Path folder, String extension) {
        String ext = extension.toLowerCase();
        List<String> names = new ArrayList<>();
        for (String name : listAllFiles(folder)) {
            if (name.toLowerCase().endsWith(ext)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * A missing or unreadable folder gives an empty list.
     */
    public static List<String> listAllFiles(Path folder) {
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return names;
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Only regular files are listed; subfolders are not entered.
            files.filter(Files::isRegularFile).forEach(p -> names.add(p.getFileName().toString()));
        } catch (IOException e) {
            // An error opening the folder leaves the list empty.
            e.printStackTrace();
        }
        // Natural String order is case-sensitive: "B.txt" sorts before "a.txt".
        names.sort(null);
        return names;
    }
}
