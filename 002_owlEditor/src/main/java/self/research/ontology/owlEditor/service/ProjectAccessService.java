/*
 * Answers access questions for a project id: it first resolves the parent project, then asks
 * ProjectAccessRepository about the caller, identified by user id, e-mail or both. A missing user
 * id is looked up from the e-mail. Visibility holds one caller's visible ids so many projects can
 * be checked in memory without further queries.
 */
package self.research.ontology.owlEditor.service;

import java.util.Set;

import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.document.ProjectDocument;
import self.research.ontology.owlEditor.repository.ProjectAccessRepository;
import self.research.ontology.owlEditor.repository.ProjectRepository;

/**
 * Who may reach a project. A project id names an ontology file row; its parent
 * project is the row's {@code project_id}, else the part of the id before
 * {@code "--"}, else the id itself. Owners and members of the parent project,
 * and owners of the file row, have access.
 */
@Service
public class ProjectAccessService {

    private final ProjectAccessRepository access;
    private final ProjectRepository projects;

    public ProjectAccessService(ProjectAccessRepository access, ProjectRepository projects) {
        this.access = access;
        this.projects = projects;
    }

    /** The projects one caller sees, looked up once for many checks. */
    public record Visibility(Set<String> projectIds, Set<String> parentIds) {

        /** Whether the project, or its parent by the {@code "--"} id convention, is visible. */
        public boolean allows(String projectId) {
            // Only the "--" convention is applied here, not a stored project_id. For example,
            // "p1--draft" is allowed when "p1" is a visible parent.
            return projectIds.contains(projectId) || parentIds.contains(projectId)
                    || parentIds.contains(conventionalParent(projectId));
        }
    }

    public boolean hasProjectAccess(String projectId, String userId, String email) {
        // A null or blank id is refused before any lookup.
        if (blank(projectId)) {
            return false;
        }
        return access.hasAccess(projectId, parentOf(projectId), userId, email);
    }

    /** Access by e-mail alone; the account id is looked up from the address. */
    public boolean hasProjectAccess(String projectId, String email) {
        // When no account has the address, a null user id is passed on with the e-mail.
        return hasProjectAccess(projectId, access.findUserIdByEmail(email).orElse(null), email);
    }

    public Visibility visibleProjects(String userId, String email) {
        ProjectAccessRepository.AccessibleProjects visible =
                access.accessibleProjects(resolveUserId(userId, email), email);
        return new Visibility(visible.projectIds(), visible.parentIds());
    }

    /** Whether the caller owns the project or its file row; a null id is looked up from the e-mail. */
    public boolean isOwner(String projectId, String userId, String email) {
        if (blank(projectId)) {
            return false;
        }
        // Both the id and its parent are passed, so owning either record counts.
        return access.ownsAnyRecord(projectId, parentOf(projectId), resolveUserId(userId, email), email);
    }

    /** A project is shared when its parent project has more than one member. */
    public boolean isShared(String projectId) {
        if (blank(projectId)) {
            return false;
        }
        // No workspace row for the parent means not shared.
        return access.findWorkspaceProject(parentOf(projectId))
                .map(project -> project.memberCount() > 1)
                .orElse(false);
    }

    /**
     * Uses the row's project_id when the row exists and the value is non-blank. Otherwise it falls
     * back to the convention: "abc--onto" with no row gives "abc".
     */
    String parentOf(String projectId) {
        return projects.findById(projectId)
                .map(ProjectDocument::getProjectId)
                .filter(parent -> !parent.isBlank())
                .orElse(conventionalParent(projectId));
    }

    private String resolveUserId(String userId, String email) {
        return !blank(userId) ? userId : access.findUserIdByEmail(email).orElse(null);
    }

    private static String conventionalParent(String projectId) {
        int cut = projectId.indexOf("--");
        // The cut must be past index 0. An id without "--" (index -1) or one starting with it
        // (index 0) is its own parent.
        return cut > 0 ? projectId.substring(0, cut) : projectId;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
