/*
 * Resolves who is acting on a request, first from the signed-in identity that CallerIdentity
 * derives from the request, then from values the client passes. Both helpers are static and accept
 * a null request. In that case they fall back to the supplied value, trimmed, or null when it is
 * blank.
 */
package self.research.ontology.owlEditor.service;

import jakarta.servlet.http.HttpServletRequest;

import self.research.ontology.owlEditor.config.CallerIdentity;

/**
 * Who an edit is made by. The signed-in caller, as {@link CallerIdentity} reads the request,
 * comes first; a caller who is not signed in may name themselves through the request's
 * parameters.
 */
public final class RequestActor {

    /** The display name the proxy sets beside the caller's headers. */
    public static final String USER_NAME_HEADER = "X-User-Name";

    private RequestActor() {
    }

    /**
     * The acting user: the caller's user id or e-mail address, else {@code userId}. Null when there
     * is none; a draft then cannot be reached, since a draft belongs to a user.
     */
    public static String forScope(HttpServletRequest http, String userId, boolean draft) {
        CallerIdentity caller = http == null ? null : CallerIdentity.of(http);
        if (caller != null && caller.signedIn()) {
            // The user id is preferred; the e-mail address stands in only when the signed-in
            // caller has none.
            return caller.userId() != null ? caller.userId() : caller.email();
        }
        // Example: " u1 " gives "u1", while "   " or null gives null, which a draft scope then
        // refuses.
        return userId == null || userId.isBlank() ? null : userId.trim();
    }

    /** The caller's display name, else {@code username}. */
    public static String displayName(HttpServletRequest http, String username) {
        // The header wins over the supplied username whenever it is non-blank, whether or not the
        // caller is signed in.
        String name = http == null ? null : http.getHeader(USER_NAME_HEADER);
        if (name != null && !name.isBlank()) {
            return name.trim();
        }
        return username == null || username.isBlank() ? null : username.trim();
    }
}
