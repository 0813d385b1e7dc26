/*
 * Declares storage of the assistant's apply operations. It covers save, lookup by id, the newest
 * operation of a group, and lookup by status across all projects or within one. It also purges
 * operations in the given statuses that were last updated before a cutoff.
 */
package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.document.AssistantApplyOperationDocument;

/** Apply operations of the assistant. */
public interface AssistantApplyOperationRepository {

    AssistantApplyOperationDocument save(AssistantApplyOperationDocument operation);

    Optional<AssistantApplyOperationDocument> findById(String id);

    Optional<AssistantApplyOperationDocument> findFirstByGroupIdOrderByCreatedAtDesc(String groupId);

    /**
     * Takes a collection, so several statuses can be matched in one call.
     */
    List<AssistantApplyOperationDocument> findByStatusIn(
            Collection<AssistantApplyOperationDocument.ApplyOperationStatus> statuses);

    List<AssistantApplyOperationDocument> findByProjectIdAndStatusIn(String projectId,
            Collection<AssistantApplyOperationDocument.ApplyOperationStatus> statuses);

    /** Returns the number of operations deleted. */
    long deleteByStatusInAndUpdatedAtBefore(
            Collection<AssistantApplyOperationDocument.ApplyOperationStatus> statuses, Instant cutoff);
}
