/*
 * Decides whether a user may publish to a project by checking three grants in turn: ownership of a
 * record, a publishing member role, or admin rights over the project's workspace. The checks stop
 * at the first grant found, so later repository queries run only when the earlier ones fail.
 */
package self.research.ontology.owlEditor.service;

import java.util.List;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.repository.ProjectAccessRepository;

/** Rights that come from owning a project or a role in it or its workspace. */
@Service
public class WorkspaceOwnershipService {

    /** Member roles that may publish; a viewer may not. */
    static final List<String> PUBLISH_ROLES = List.of("OWNER", "ADMIN", "EDITOR");

    private final ProjectAccessRepository access;
    private final ProjectAccessService projects;

    public WorkspaceOwnershipService(ProjectAccessRepository access, ProjectAccessService projects) {
        this.access = access;
        this.projects = projects;
    }

    /**
     * Whether the user may change the project's main ontology: they own it, hold a
     * publishing role in its project, or administer its workspace.
     */
    public boolean canPublishToProject(String userId, String projectId) {
        // A missing or blank id denies at once, before any lookup.
        if (userId == null || userId.isBlank() || projectId == null || projectId.isBlank()) {
            return false;
        }
        String parent = projects.parentOf(projectId);
        return access.ownsAnyRecord(projectId, parent, userId, null)
                || access.hasMemberRole(parent, userId, PUBLISH_ROLES)
                || access.findWorkspaceIdOfProject(projectId, parent)
                        .map(workspace -> access.isWorkspaceAdmin(workspace, userId))
                        .orElse(false);
    }
}
