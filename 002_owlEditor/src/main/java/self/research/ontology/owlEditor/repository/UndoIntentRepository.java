package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.document.UndoIntentDocument;

/** Persistence for the undo/redo operation journal. */
public interface UndoIntentRepository {

    UndoIntentDocument save(UndoIntentDocument intent);

    /**
     * Looks up by intent id, which is not the opId used by findByProjectIdAndOpId.
     */
    Optional<UndoIntentDocument> findById(String id);

    /**
     * Removes every journal entry of the project, whatever its status.
     */
    void deleteByProjectId(String projectId);

    List<UndoIntentDocument> findByProjectIdAndStatusIn(String projectId, Collection<UndoIntentDocument.Status> statuses);

    /**
     * Searches across all projects, unlike the project-scoped lookup above.
     */
    List<UndoIntentDocument> findByStatusIn(Collection<UndoIntentDocument.Status> statuses);

    /** The operation of a project with a given {@code opId}. */
    Optional<UndoIntentDocument> findByProjectIdAndOpId(String projectId, String opId);

    /** Intents of {@code status} created before {@code before}. */
    List<UndoIntentDocument> findByStatusAndCreatedAtBefore(UndoIntentDocument.Status status, Instant before);
}
