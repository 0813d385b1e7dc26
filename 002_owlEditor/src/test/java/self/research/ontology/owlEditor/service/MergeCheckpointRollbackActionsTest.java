/*
 * Tests undoing and redoing an ontology merge from saved checkpoints. The before and after Turtle
 * copies are written by hand at the MergeCheckpointStore paths. Running a rollback action puts the
 * matching copy in place as the project's current file and stored blob, then imports it again.
 * holds reports whether an action may still run: it is false for the user-scoped call tried here,
 * once a newer history entry exists, or when the checkpoint is missing. Imports run
 * asynchronously, so each step waits in awaitImport before it reads the store.
 */
package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

@SpringBootTest
class MergeCheckpointRollbackActionsTest {

    /**
     * BEFORE declares class A and AFTER adds class B, so an ASK for B tells which version is
     * loaded.
     */
    static final String BEFORE = "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
            + "<http://example.org/o> a owl:Ontology .\n<http://example.org/A> a owl:Class .\n";
    static final String AFTER = BEFORE + "<http://example.org/B> a owl:Class .\n";

    @Autowired
    MergeCheckpointRollbackActions actions;
    @Autowired
    ProjectImportService imports;
    @Autowired
    StorageManager storage;
    @Autowired
    BlobFileService files;
    @Autowired
    HistoryChangeRepository history;
    @Autowired
    SparqlDatasetService dataset;

    @TempDir
    Path dir;

    final String project = "p-" + UUID.randomUUID();

    @Test
    void restoresACheckpointForUndoAndRedoAndImportsItAgain() throws Exception {
        // The project starts on AFTER, as if the merge had already been applied.
        Path merged = Files.writeString(dir.resolve("merged.ttl"), AFTER);
        imports.submitImport(project, merged);
        awaitImport();
        // The same content is also stored as the project's blob, which the undo must replace too,
        // as checked after the undo.
        try (InputStream in = Files.newInputStream(merged)) {
            files.storeFile(project, "merged.ttl", "text/turtle", in);
        }
        MergeCheckpointStore checkpoints = new MergeCheckpointStore(storage);
        // The boolean picks the before (true) or after (false) checkpoint of merge m1.
        save(checkpoints.path(project, "m1", true), BEFORE);
        save(checkpoints.path(project, "m1", false), AFTER);
        // The merge's history entry, timestamped now. The later classAdded entry is one second
        // after it.
        String mergeEntry = entry("ontologyMerged", 0);
        RollbackAction undo = new RollbackAction("undo", mergeEntry, "m1", null);
        RollbackAction redo = new RollbackAction("redo", mergeEntry, "m1", null);

        // With true and user u1 the undo is not held; with false and no user it is.
        assertThat(actions.holds(project, undo, true, "u1")).isFalse();
        assertThat(actions.holds(project, undo, false, null)).isTrue();
        actions.run(project, undo, false, null);
        awaitImport();
        // After the undo, both the current ontology file and the stored blob hold exactly the
        // BEFORE text.
        assertThat(Files.readString(storage.findCurrentOntology(project).orElseThrow())).isEqualTo(BEFORE);
        try (InputStream in = files.getFileByProjectId(project).orElseThrow().getInputStream()) {
            assertThat(new String(in.readAllBytes())).isEqualTo(BEFORE);
        }
        assertThat(hasClassB()).isFalse();

        assertThat(actions.holds(project, redo, false, null)).isTrue();
        actions.run(project, redo, false, null);
        awaitImport();
        assertThat(hasClassB()).isTrue();

        // A history entry one second after the merge means the undo is no longer held.
        entry("classAdded", 1);
        assertThat(actions.holds(project, undo, false, null)).isFalse();
    }

    @Test
    void refusesAMissingProjectFileOrCheckpoint() throws Exception {
        // Before anything is imported, run fails because the project has no file yet.
        RollbackAction undo = new RollbackAction("undo", "e1", "missing", null);
        assertThatThrownBy(() -> actions.run(project, undo, false, null))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("project file");

        imports.submitImport(project, Files.writeString(dir.resolve("o.ttl"), BEFORE));
        awaitImport();
        // The project file now exists but no checkpoint for "missing" does, so holds is false and
        // run fails naming the saved copy.
        assertThat(actions.holds(project, undo, false, null)).isFalse();
        assertThatThrownBy(() -> actions.run(project, undo, false, null))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("saved copy");
        // A merge id with a parent-directory step is refused with IllegalArgumentException, even
        // by holds.
        assertThatThrownBy(() -> actions.holds(project, new RollbackAction("undo", "e1", "../x", null), false, null))
                .isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * Saves a history row of the given type, timestamped now plus the given seconds, and returns
     * its id.
     */
    private String entry(String operationType, int secondsLater) {
        HistoryChange change = new HistoryChange();
        change.setProjectId(project);
        change.setOperationType(operationType);
        change.setTimestamp(LocalDateTime.now().plusSeconds(secondsLater));
        return history.save(change).getId();
    }

    private boolean hasClassB() {
        return dataset.execAsk(project, "ASK { <http://example.org/B> ?p ?o }");
    }

    /**
     * Polls every 100 ms, up to 600 times (about 60 seconds). On timeout it returns without error,
     * so a stuck import shows up as a failed assertion afterwards.
     */
    private void awaitImport() throws InterruptedException {
        for (int i = 0; i < 600 && imports.isImportActiveOrQueued(project); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Creates the parent directories first, because the checkpoint folder does not exist until
     * something is saved in it.
     */
    private static void save(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
