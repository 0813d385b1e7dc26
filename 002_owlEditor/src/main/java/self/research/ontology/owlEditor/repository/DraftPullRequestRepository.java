/*
 * Declares storage of draft pull requests: save, lookup, listing and deletion by id, project
 * listings newest first with an optional status filter, the request of one author in a given
 * status, and a count per status.
 */
package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.DraftPullRequest;

/** Pull requests of draft mode. */
public interface DraftPullRequestRepository {

    /** A null status is stored as OPEN. */
    DraftPullRequest save(DraftPullRequest pr);

    Optional<DraftPullRequest> findById(String id);

    List<DraftPullRequest> findAll();

    void deleteById(String id);

    List<DraftPullRequest> findByProjectIdOrderByCreatedAtDesc(String projectId);

    List<DraftPullRequest> findByProjectIdAndStatusOrderByCreatedAtDesc(String projectId, DraftPullRequest.Status status);

    /** The newest match when several PRs match. */
    Optional<DraftPullRequest> findByProjectIdAndAuthorIdAndStatus(String projectId, String authorId,
                                                                   DraftPullRequest.Status status);

    /**
     * With OPEN the only declared status, this counts a project's requests stored as OPEN.
     */
    long countByProjectIdAndStatus(String projectId, DraftPullRequest.Status status);
}
