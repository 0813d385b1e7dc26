package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.Optional;

import self.research.ontology.owlEditor.document.UserProjectPreferences;

/** Per-user, per-project preferences. */
public interface UserProjectPreferencesRepository {

    /**
     * Keyed by user email plus project id; empty when the user has saved nothing for the project.
     */
    Optional<UserProjectPreferences> findByUserEmailAndProjectId(String userEmail, String projectId);

    /** Save the sync mode of a user in a project. */
    void saveSyncMode(String userEmail, String projectId, String syncMode, Instant updatedAt);
}
