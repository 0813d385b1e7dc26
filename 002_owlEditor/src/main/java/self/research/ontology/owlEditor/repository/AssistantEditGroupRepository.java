package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.document.AssistantEditGroupDocument;

/**
 * Storage for assistant edit groups together with their consistency-check
 * state.
 */
public interface AssistantEditGroupRepository {

    /** Persists an edit group. */
    AssistantEditGroupDocument save(AssistantEditGroupDocument group);

    /** Persists several edit groups in one call. */
    List<AssistantEditGroupDocument> saveAll(Iterable<AssistantEditGroupDocument> groups);

    /**
     * Lookup by id alone, with no owner check; findByIdAndUserEmail is the owner-scoped
     * counterpart. Empty when no group has the id.
     */
    Optional<AssistantEditGroupDocument> findById(String id);

    /** The batch counterpart of {@link #findById}: resolves the given ids. */
    List<AssistantEditGroupDocument> findAllById(Iterable<String> ids);

    /** Owner-scoped lookup; {@code userEmail} must match the stored owner. */
    Optional<AssistantEditGroupDocument> findByIdAndUserEmail(String id, String userEmail);

    /** Groups of one file in the given status. */
    List<AssistantEditGroupDocument> findByProjectIdAndTargetPathAndStatus(
            String projectId, String targetPath, AssistantEditGroupDocument.AssistantEditGroupStatus status);

    /**
     * Records a consistency-check resolution while the check is unset or PENDING. Returns whether
     * a row was updated.
     */
    boolean resolveConsistencyCheck(String id, String jobId,
                                    AssistantEditGroupDocument.ConsistencyCheckState state,
                                    String detail, Instant resolvedAt);
}
