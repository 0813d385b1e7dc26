/*
 * Rolls a project back to a file checkpoint saved around a merge. holds refuses drafts, entries
 * without a document, and projects with an import active or queued. It also requires that the
 * checkpoint exists and that the merge is still the latest effective change. run restores the
 * checkpoint over the current ontology file and refreshes the stored copy under the status
 * filename. It then submits the file for import again so the store matches it.
 */
package self.research.ontology.owlEditor.service;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.model.HistoryChange;
import self.research.ontology.owlEditor.repository.HistoryChangeRepository;

@Component
public class MergeCheckpointRollbackActions implements RollbackActionRunner {

    /**
     * Number of newest history entries that nothingNewerThan scans. A merge entry further back is
     * treated as superseded.
     */
    private static final int LOOKBACK = 50;

    private final StorageManager storageManager;
    private final ProjectMetadataService metadataService;
    private final OntologyMergeService mergeService;
    private final ProjectImportService importService;
    private final HistoryChangeRepository history;

    @Autowired
    public MergeCheckpointRollbackActions(StorageManager storageManager,
                                          ProjectMetadataService metadataService,
                                          @Lazy OntologyMergeService mergeService,
                                          @Lazy ProjectImportService importService,
                                          HistoryChangeRepository history) {
        this.storageManager = storageManager;
        this.metadataService = metadataService;
        this.mergeService = mergeService;
        this.importService = importService;
        this.history = history;
    }

    @Override
    public void run(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        // The current file must exist. The checkpoint is restored into this path, which is then
        // reused for the stored copy and the import.
        Path current = storageManager.findCurrentOntology(projectId)
                .orElseThrow(() -> new IllegalStateException("The project file could not be found"));

        try {
            new MergeCheckpointStore(storageManager)
                    .restoreTo(projectId, action.document(), undo(action), current);
        } catch (IOException fault) {
            throw new IllegalStateException(
                    "The saved copy of the file could not be restored: " + fault.getMessage(), fault);
        }

        // The stored copy is updated only when the project status holds a non-blank filename. The
        // import below runs either way.
        metadataService.readStatus(projectId)
                .map(status -> status.filename())
                .filter(name -> name != null && !name.isBlank())
                .ifPresent(name -> mergeService.updateStoredFile(projectId, name, current));

        importService.submitImport(projectId, current);
    }

    @Override
    public boolean holds(String projectId, RollbackAction action, boolean draft, String draftOwner) {
        if (draft || action.document() == null || importService.isImportActiveOrQueued(projectId)) {
            return false;
        }
        if (!new MergeCheckpointStore(storageManager)
                .exists(projectId, action.document(), undo(action))) {
            return false;
        }
        return nothingNewerThan(projectId, action.documentId());
    }

    private boolean nothingNewerThan(String projectId, String mergeEntryId) {
        // Walks the history newest first. Rollback entries, reverted entries and project imports
        // are passed over rather than treated as newer edits. For example, [projectImported,
        // merge] returns true, while [edit, merge] returns false. A null mergeEntryId never
        // matches, so the result is false.
        for (HistoryChange entry : history.findByProjectId(projectId,
                PageRequest.of(0, LOOKBACK, Sort.by(Sort.Direction.DESC, "timestamp")))) {
            if (mergeEntryId != null && mergeEntryId.equals(entry.getId())) {
                return true;
            }
            if (RollbackWorkSupport.isRollbackEntry(entry)
                    || entry.isReverted()
                    || "projectImported".equals(entry.getOperationType())) {
                continue;
            }
            return false;
        }
        // The merge entry is not among the most recent changes.
        return false;
    }

    /**
     * A store of "undo" selects the undo checkpoint, and any other value selects the other one.
     */
    private static boolean undo(RollbackAction action) {
        return "undo".equals(action.store());
    }
}
