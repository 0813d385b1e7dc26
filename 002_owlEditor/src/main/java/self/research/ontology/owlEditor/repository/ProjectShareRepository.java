/*
 * Declares the store of each project's sharing settings, found by project, owner, a shared-with
 * e-mail or share link. Whole-record updates go through save, while adding or removing one shared
 * e-mail are separate single-statement operations stamped with the caller's time.
 */
package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.document.ProjectShare;

/** Sharing settings of projects. */
public interface ProjectShareRepository {

    Optional<ProjectShare> findByProjectId(String projectId);

    List<ProjectShare> findByOwnerEmail(String ownerEmail);

    List<ProjectShare> findBySharedWithEmailsContaining(String email);

    Optional<ProjectShare> findByShareLink(String shareLink);

    boolean existsByProjectId(String projectId);

    ProjectShare save(ProjectShare share);

    void delete(ProjectShare share);

    /** Adds the e-mail to the project's share in one statement; empty when the project has none. */
    Optional<ProjectShare> addSharedEmail(String projectId, String email, String permission, Instant now);

    /** Removes the e-mail in one statement; empty when the project has no share. */
    Optional<ProjectShare> removeSharedEmail(String projectId, String email, Instant now);
}
