package self.research.ontology.owlEditor.repository;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/** Access lookups for the workspace/project visibility model. */
public interface ProjectAccessRepository {

    /** Whether a project with {@code projectId} exists for {@code userEmail}. */
    boolean projectExists(String projectId, String userEmail);

    /** Whether {@code userEmail} has access to {@code projectId}. */
    boolean hasAccess(String projectId, String userEmail, String resolvedOwnerId, String ownerIdForResponse);

    /** Project ids visible to the user and their parent ids. */
    AccessibleProjects accessibleProjects(String userId, String activeWorkspaceId);

    /** The userId of a user looked up by email, or empty when none. */
    Optional<String> findUserIdByEmail(String email);

    /** The workspace project record for {@code projectId}, or empty when none. */
    Optional<WorkspaceProject> findWorkspaceProject(String projectId);

    /** Whether a workspace project record is owned by the user with either the given user id or email. */
    boolean ownsAnyRecord(String projectId, String workspaceId, String resolvedUserId, String fallbackEmail);

    /** Whether the workspace member with {@code resolvedUserId} holds one of {@code roles}. */
    boolean hasMemberRole(String workspaceId, String resolvedUserId, Collection<String> roles);

    /** Whether {@code userId} is a workspace admin of {@code workspaceId}. */
    boolean isWorkspaceAdmin(String workspaceId, String userId);

    /** The workspace id of the workspace project record matching {@code projectId} for {@code userId}, or empty. */
    Optional<String> findWorkspaceIdOfProject(String projectId, String userId);

    /** Workspace-scoped view of a project. */
    record WorkspaceProject(String id, String projectId, String workspaceId, String ownerId,
            String ownerEmail, int memberCount) {
    }

    /** Project ids visible to a user, plus their parent ids. */
    record AccessibleProjects(Set<String> projectIds, Set<String> parentIds) {
    }
}
