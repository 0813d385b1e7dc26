/*
 * Declares storage of draft changes. It covers save and lookup by id, project listings oldest or
 * newest first, per-user pending listings, a time-window query, bulk deletes and counts. It also
 * covers session-scoped parking, restoring and deleting of one user's pending changes.
 */
package self.research.ontology.owlEditor.repository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.DraftChange;

/**
 * Pending draft changes. A user's unapplied changes of a session can be parked aside and
 * restored.
 */
public interface DraftChangeRepository {

    DraftChange save(DraftChange change);

    List<DraftChange> saveAll(List<DraftChange> changes);

    Optional<DraftChange> findById(String id);

    void deleteById(String id);

    /**
     * Pending changes of every user of the project, oldest first.
     */
    List<DraftChange> findByProjectIdAndAppliedFalseOrderByTimestampAsc(String projectId);

    List<DraftChange> findByProjectIdOrderByTimestampDesc(String projectId);

    /**
     * The same listing narrowed to one user.
     */
    List<DraftChange> findByProjectIdAndUserIdAndAppliedFalseOrderByTimestampAsc(String projectId, String userId);

    /** Both bounds are exclusive. */
    List<DraftChange> findByProjectIdAndTimestampBetweenOrderByTimestampAsc(
            String projectId, LocalDateTime startExclusive, LocalDateTime endExclusive);

    void deleteByProjectId(String projectId);

    void deleteByProjectIdAndAppliedTrue(String projectId);

    long countByProjectIdAndAppliedFalse(String projectId);

    /**
     * Purges unapplied changes older than the cutoff across all projects and returns how many
     * went.
     */
    long deleteByAppliedFalseAndTimestampBefore(LocalDateTime cutoff);

    /** Moves the user's unapplied changes of the session to the parked table; returns how many. */
    int parkPending(String projectId, String userId, String sessionId);

    /** Moves them back; returns how many. */
    int restoreParked(String projectId, String userId, String sessionId);

    /** Deletes the user's unapplied changes of the session. */
    int deletePending(String projectId, String userId, String sessionId);
}
