/*
 * Removes a whole directory tree when passed to Files.walkFileTree. Each file is deleted when
 * visited, and each directory is deleted after its contents. The first failed delete throws and
 * stops the walk.
 */
package app.gltf.loader;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.jetbrains.annotations.NotNull;

class FileDeleter extends SimpleFileVisitor<Path> {
    @NotNull
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
    }

    @NotNull
    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
    }
}
