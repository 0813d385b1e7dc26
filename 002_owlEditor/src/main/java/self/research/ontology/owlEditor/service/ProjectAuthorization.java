package self.research.ontology.owlEditor.service;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.owlEditor.config.CallerIdentity;

/**
 * Shared project-level authorisation checks. In desktop mode every caller is
 * allowed; otherwise callers must be signed in and have access to the project.
 */
@Component
public class ProjectAuthorization {

    private final ProjectAccessService accessService;
    private final boolean desktopMode;

    public ProjectAuthorization(ProjectAccessService accessService,
                  @Value("${ontocode.desktop.mode:false}") boolean desktopMode) {
        this.accessService = accessService;
        this.desktopMode = desktopMode;
    }

    /**
     * Whether the instance is the single-user desktop build.
     */
    public boolean isDesktopMode() {
        return desktopMode;
    }

    /**
     * Deny a caller who is not signed in. The desktop build is single-user, so
     * every caller stays allowed there. {@link #unauthenticated(CallerIdentity)}
     * is the overload against a caller snapshot.
     */
    public Optional<AccessDenial> unauthenticated(HttpServletRequest request) {
        return unauthenticated(CallerIdentity.of(request));
    }

    /** Unauthenticated check against a caller snapshot. */
    public Optional<AccessDenial> unauthenticated(CallerIdentity caller) {
        return (!desktopMode && !caller.signedIn()) ? Optional.of(AccessDenial.unauthenticated())
                : Optional.empty();
    }

    /**
     * Deny anyone who is not signed in or has no access to the project.
     */
    public Optional<AccessDenial> noAccessTo(HttpServletRequest request, String projectId) {
        return noAccessTo(CallerIdentity.of(request), projectId);
    }

    /** Request-free overload against a caller snapshot (see {@link CallerIdentity}). */
    public Optional<AccessDenial> noAccessTo(CallerIdentity caller, String projectId) {
        Optional<AccessDenial> unauthenticated = unauthenticated(caller);
        // In desktop mode `unauthenticated` is always empty, so returning it allows the call.
        // Outside desktop mode a present denial is passed back unchanged, and no access lookup is
        // made.
        if (desktopMode || unauthenticated.isPresent()) return unauthenticated;
        // A caller with a user id is checked by id and email. A caller without one is checked by
        // email alone.
        boolean allowed = caller.userId() != null
                ? accessService.hasProjectAccess(projectId, caller.userId(), caller.email())
                : accessService.hasProjectAccess(projectId, caller.email());
        return allowed ? Optional.empty()
                : Optional.of(AccessDenial.forbidden("You do not have access to this project"));
    }

    /**
     * Filter a list of candidate project ids down to the ones the caller can
     * access, using one visibility lookup for the whole list (see
     * {@link ProjectAccessService#visibleProjects}). The desktop build keeps
     * everything; a caller who is not signed in gets an empty list.
     */
    public List<String> accessibleAmong(CallerIdentity caller,
                                        Collection<String> projectIds) {
        if (desktopMode) {
            // `List.copyOf` detaches the result from the caller's collection and throws on null
            // ids.
            return List.copyOf(projectIds);
        }
        if (unauthenticated(caller).isPresent()) return List.of();
        // There is one visibility lookup for the whole list, not one per project id.
        ProjectAccessService.Visibility visibility = accessService.visibleProjects(
                caller.userId(), caller.email());
        // preserve the caller's order
        return projectIds.stream().filter(visibility::allows).toList();
    }

    /**
     * Deny anyone who is not the project owner.
     */
    public Optional<AccessDenial> notOwnerOf(HttpServletRequest request, String projectId) {
        return notOwnerOf(CallerIdentity.of(request), projectId);
    }

    /** Request-free overload against a caller snapshot (see {@link CallerIdentity}). */
    public Optional<AccessDenial> notOwnerOf(CallerIdentity caller, String projectId) {
        Optional<AccessDenial> unauthenticated = unauthenticated(caller);
        // Unlike `noAccessTo`, the owner check always passes `userId`, even when it is null.
        if (desktopMode || unauthenticated.isPresent()) return unauthenticated;
        return accessService.isOwner(projectId, caller.userId(), caller.email())
                ? Optional.empty()
                : Optional.of(AccessDenial.forbidden("Only the project owner can do this"));
    }

    /**
     * Whether the project is shared. Always false in the desktop build.
     */
    public boolean isShared(String projectId) {
        // Short-circuits so the desktop build never queries the access service.
        return !desktopMode && accessService.isShared(projectId);
    }
}
