/*
 * Maps project ids to folders under one storage root, and keeps a single file in each project's
 * current folder. findCurrentOntology returns whatever regular file it finds there.
 * storeCurrentOntology replaces that file by deleting every other entry and copying the new file
 * in. The lookup depends on that folder holding the current ontology alone.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The project files on disk: one folder per project under the storage folder, whose
 * {@code current} folder holds the project's current ontology file under its own name.
 */
@Component
public class StorageManager {

    private final Path root;

    public StorageManager(@Value("${ontocode.storage.dir}") String storageDir) {
        this.root = Path.of(storageDir);
    }

    /** The project's current ontology file; empty when none was stored. */
    public Optional<Path> findCurrentOntology(String projectId) {
        Path current = currentFolder(projectId);
        // A project that was never stored has no folder, and this is answered as empty rather than
        // as an error.
        if (!Files.isDirectory(current)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(current)) {
            // Taking the first regular file is enough only because storeCurrentOntology leaves a
            // single file behind.
            return files.filter(Files::isRegularFile).findFirst();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Makes a copy of the file the project's current ontology, in place of the one before. Given
     * the current file itself, it is kept as it is.
     */
    Path storeCurrentOntology(String projectId, Path file) {
        Path current = currentFolder(projectId);
        // The target keeps the source's file name, so storing a file with a different name also
        // changes the stored name.
        Path target = current.resolve(file.getFileName().toString());
        try {
            // Returns early when the caller hands in the stored file itself, and leaves the folder
            // untouched.
            if (Files.exists(target) && Files.isSameFile(file, target)) {
                return target;
            }
            Files.createDirectories(current);
            try (Stream<Path> old = Files.list(current)) {
                // Everything in current except the target is removed before the copy. Deleting a
                // subfolder that still holds entries throws an IOException, which is reported as a
                // storage failure.
                for (Path previous : old.filter(p -> !p.equals(target)).toList()) {
                    Files.delete(previous);
                }
            }
            // REPLACE_EXISTING overwrites an earlier file that has the same name.
            return Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("The ontology file could not be stored: " + e.getMessage(), e);
        }
    }

    /** The project's folder, which holds its current file and its merge checkpoints. */
    Path projectFolder(String projectId) {
        // URL-encoding turns a slash in the id into %2F, so an id like "a/b" names one folder
        // "a%2Fb" instead of two nested ones.
        return root.resolve(URLEncoder.encode(projectId, StandardCharsets.UTF_8));
    }

    private Path currentFolder(String projectId) {
        return projectFolder(projectId).resolve("current");
    }
}
