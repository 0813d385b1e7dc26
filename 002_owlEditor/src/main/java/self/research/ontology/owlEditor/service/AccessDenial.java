/*
 * Carries the HTTP status and message for refusing a caller; the two factories keep the status
 * matched to the kind of refusal.
 */
package self.research.ontology.owlEditor.service;

import org.springframework.http.HttpStatus;

/**
 * Why a caller is refused: 401 when not signed in, 403 when signed in without
 * the right.
 */
public record AccessDenial(HttpStatus status, String message) {

    public static AccessDenial unauthenticated() {
        return new AccessDenial(HttpStatus.UNAUTHORIZED, "Please sign in");
    }

    public static AccessDenial forbidden(String message) {
        return new AccessDenial(HttpStatus.FORBIDDEN, message);
    }
}
