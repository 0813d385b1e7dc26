/*
 * Reads the caller's user id and e-mail address from two request headers, trims them and treats
 * blank as missing; a caller with either one counts as signed in.
 */
package self.research.ontology.owlEditor.config;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Who calls, as read from one request. Sign-in itself is done by the proxy in
 * front of this service, which sets the headers {@value #USER_ID_HEADER} and
 * {@value #EMAIL_HEADER} for a signed-in user (and {@code X-User-Name} with the
 * display name) and drops any such header the client sent. This service only
 * reads them; RequestActor reads the caller from the same headers.
 *
 * @param userId the account id, or null
 * @param email the e-mail address, or null
 */
public record CallerIdentity(String userId, String email) {

    /**
     * These names must match what the proxy sets; if they differ, both values read as null and
     * every caller counts as not signed in.
     */
    public static final String USER_ID_HEADER = "X-User-Id";
    public static final String EMAIL_HEADER = "X-User-Email";

    /** The caller of {@code request}; blank headers count as absent. */
    public static CallerIdentity of(HttpServletRequest request) {
        return new CallerIdentity(header(request, USER_ID_HEADER), header(request, EMAIL_HEADER));
    }

    /** A caller with a user id or an e-mail address is signed in. */
    public boolean signedIn() {
        // Either value alone is enough, so a request with only the e-mail header counts as signed
        // in.
        return userId != null || email != null;
    }

    private static String header(HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        // Missing or blank becomes null and anything else is trimmed, so "  " reads as absent and
        // " u1 " becomes "u1".
        return value == null || value.isBlank() ? null : value.trim();
    }
}
