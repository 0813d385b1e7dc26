/*
 * Declares the store of ontology change records. Records are saved one at a time and read back by
 * id, or as lists filtered by project, user, entity, change type, category, session, time window
 * or reverted flag. Every list method carries its newest-first order in its name, and the counts
 * and the project-wide delete complete the set.
 */
package self.research.ontology.owlEditor.repository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;

import self.research.ontology.owlEditor.model.OntologyChange;

/** The audit log of ontology edits; lists come newest first. */
public interface OntologyChangeRepository {

    OntologyChange save(OntologyChange change);

    Optional<OntologyChange> findById(String id);

    List<OntologyChange> findByProjectIdOrderByTimestampDesc(String projectId);

    /**
     * Same order as the unpaged form; the Pageable picks which slice of it comes back.
     */
    List<OntologyChange> findByProjectIdOrderByTimestampDesc(String projectId, Pageable pageable);

    List<OntologyChange> findByUserIdOrderByTimestampDesc(String userId);

    List<OntologyChange> findByProjectIdAndEntityIRIOrderByTimestampDesc(String projectId, String entityIRI);

    List<OntologyChange> findByProjectIdAndChangeTypeOrderByTimestampDesc(String projectId, OntologyChange.ChangeType changeType);

    /** Both bounds are exclusive. */
    List<OntologyChange> findByProjectIdAndTimestampBetweenOrderByTimestampDesc(String projectId,
                                                                               LocalDateTime start, LocalDateTime end);

    List<OntologyChange> findBySessionIdOrderByTimestampDesc(String sessionId);

    /** The project's changes that are not reverted. */
    List<OntologyChange> findRecentChanges(String projectId, Pageable pageable);

    List<OntologyChange> findByProjectIdAndChangeCategoryOrderByTimestampDesc(String projectId, String category);

    List<OntologyChange> findByProjectIdAndRevertedTrueOrderByTimestampDesc(String projectId);

    long countByProjectId(String projectId);

    long countByProjectIdAndUserId(String projectId, String userId);

    List<OntologyChange> findByProjectIdAndTimestampAfterOrderByTimestampDesc(String projectId, LocalDateTime after);

    /**
     * Removes the project's change records as a whole, not those of one user or session.
     */
    void deleteByProjectId(String projectId);
}
