package self.research.ontology.owlEditor.repository;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/** Access lookups for the workspace/project visibility model. */
public interface ProjectAccessRepository {

    /** Whether a file {@code projectId} or a project {@code parentProjectId} exists. */
    boolean projectExists(String projectId, String parentProjectId);

    /** Whether the user (by id or email) owns the file or is owner or member of its project. */
    boolean hasAccess(String projectId, String parentProjectId, String userId, String email);

    /** Project ids visible to the user (by id or email) and their parent ids. */
    AccessibleProjects accessibleProjects(String userId, String email);

    /** The userId of a user looked up by email, or empty when none. */
    Optional<String> findUserIdByEmail(String email);

    /** The project record for {@code parentProjectId}, or empty when none. */
    Optional<WorkspaceProject> findWorkspaceProject(String parentProjectId);

    /** Whether the user owns the project by id, or the file by id or email. */
    boolean ownsAnyRecord(String projectId, String parentProjectId, String userId, String email);

    /** Whether the project member with {@code userId} holds one of {@code roles}. */
    boolean hasMemberRole(String parentProjectId, String userId, Collection<String> roles);

    /** Whether {@code userId} is a workspace admin of {@code workspaceId}. */
    boolean isWorkspaceAdmin(String workspaceId, String userId);

    /** The workspace id of the file {@code projectId}, else of the project {@code parentProjectId}, or empty. */
    Optional<String> findWorkspaceIdOfProject(String projectId, String parentProjectId);

    /** Workspace-scoped view of a project. */
    record WorkspaceProject(String id, String projectId, String workspaceId, String ownerId,
            String ownerEmail, int memberCount) {
    }

    /** Project ids visible to a user, plus their parent ids. */
    record AccessibleProjects(Set<String> projectIds, Set<String> parentIds) {
    }
}
