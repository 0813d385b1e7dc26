/*
 * Exposes the header name under which an internal token is sent and checks a presented token
 * against the expected one, failing whenever either is null or the expected one is blank.
 */
package self.research.ontology.common.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class InternalToken {
    public static final String HEADER = "X-Ontocode-Internal-Token";

    private InternalToken() {}

    /**
     * A blank configured token rejects every request, including one presenting an empty header.
     */
    public static boolean matches(String expected, String presented) {
        // Constant-time comparison so the token cannot be guessed through response timing.
        return expected != null && !expected.isBlank() && presented != null
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                presented.getBytes(StandardCharsets.UTF_8));
    }
}
