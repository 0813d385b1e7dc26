/*
 * Finds and restores the saved copies of a project's ontology file, kept per merge checkpoint.
 * Every lookup goes through path, which picks the before or after copy and keeps the checkpoint
 * name inside the checkpoint folder.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The copies of a project's ontology file saved around a merge, in the project's folder under
 * merge-checkpoints/&lt;checkpoint&gt;: "before" is restored on undo, "after" on redo.
 */
public class MergeCheckpointStore {

    private final StorageManager storageManager;

    public MergeCheckpointStore(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    /** Copies the checkpoint's saved file over {@code current}. */
    public void restoreTo(String projectId, String checkpoint, boolean undo, Path current) throws IOException {
        // A missing copy fails with IOException before current is touched, so current keeps its
        // content.
        Path saved = path(projectId, checkpoint, undo);
        if (!Files.isRegularFile(saved)) {
            throw new IOException("No saved copy for checkpoint " + checkpoint);
        }
        Files.copy(saved, current, StandardCopyOption.REPLACE_EXISTING);
    }

    public boolean exists(String projectId, String checkpoint, boolean undo) {
        return Files.isRegularFile(path(projectId, checkpoint, undo));
    }

    /** Where the copy is kept; a checkpoint name that would leave the checkpoint folder is refused. */
    Path path(String projectId, String checkpoint, boolean undo) {
        Path folder = storageManager.projectFolder(projectId).resolve("merge-checkpoints");
        // Example: "../x" normalizes to x in the project folder, "a/b" to a child of a, and "." to
        // the checkpoint folder itself. None of these has the checkpoint folder as its parent, so
        // each is refused.
        Path dir = folder.resolve(checkpoint).normalize();
        if (!folder.equals(dir.getParent())) {
            throw new IllegalArgumentException("Not a checkpoint name: " + checkpoint);
        }
        return dir.resolve(undo ? "before" : "after");
    }
}
