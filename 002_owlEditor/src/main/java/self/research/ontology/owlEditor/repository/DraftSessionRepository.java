package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.DraftSession;

public interface DraftSessionRepository {

    DraftSession save(DraftSession session);

    Optional<DraftSession> findById(String id);

    /**
     * The session of one user in one project; empty when there is none.
     */
    Optional<DraftSession> findByProjectIdAndUserId(String projectId, String userId);

    /** Every session of a project, across all its users. */
    List<DraftSession> findByProjectId(String projectId);

    /**
     * Removes only that user's session; other users' sessions in the project stay.
     */
    void deleteByProjectIdAndUserId(String projectId, String userId);

    void delete(DraftSession session);

    /** Sessions whose user id starts with the given prefix. */
    List<DraftSession> findByUserIdStartingWith(String prefix);
}
