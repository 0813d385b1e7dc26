package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.Optional;

import self.research.ontology.owlEditor.document.ProjectRecoveryLockDocument;

/** Persistence for project recovery locks. */
public interface ProjectRecoveryLockRepository {

    /**
     * The recovery lock stored for a project, keyed by project id; empty when no lock is stored.
     */
    Optional<ProjectRecoveryLockDocument> findById(String projectId);

    /** Insert or replace the lock. */
    ProjectRecoveryLockDocument save(ProjectRecoveryLockDocument lock);

    /**
     * Drop the lock only when it is still held, recording who released it, how and when. Returns
     * whether it was released.
     */
    boolean releaseIfLocked(String projectId, String actor, String action, Instant now);
}
