/*
 * Decides whether a rule write made on the service's own behalf may go on, from the caller's
 * address, the Authorization header and the project id. A loopback address passes first, before
 * any header is read. Otherwise the header must carry a Bearer token that matches the configured
 * internal token. The project id only feeds the refusal message.
 */
package self.research.ontology.owlEditor.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import self.research.ontology.common.security.InternalToken;
import self.research.ontology.common.security.StrictSecurity;

/**
 * The gate of the rule writes the service does on its own behalf, such as moving saved rules.
 * A caller on this machine may, and so may one presenting the internal token as a bearer token;
 * the public default token does not count.
 */
@Component
public class RuleWriteAccess {

    /** Whether the write may go on; the reason says why not. */
    public record Decision(boolean allowed, String reason) {
    }

    private final String internalToken;

    /**
     * Falls back to StrictSecurity.PUBLIC_INTERNAL_TOKEN when ONTOCODE_INTERNAL_TOKEN is not set.
     */
    public RuleWriteAccess(@Value("${ONTOCODE_INTERNAL_TOKEN:" + StrictSecurity.PUBLIC_INTERNAL_TOKEN + "}")
                           String internalToken) {
        this.internalToken = internalToken;
    }

    public Decision decide(String authorizationHeader, String remoteAddr, String projectId) {
        if (isLoopback(remoteAddr)) {
            return new Decision(true, "local caller");
        }
        // The scheme is matched on its first seven characters, ignoring case, so "bearer  abc "
        // yields "abc". A missing header, or one without the Bearer scheme, leaves presented null.
        String presented = authorizationHeader != null && authorizationHeader.regionMatches(true, 0, "Bearer ", 0, 7)
                ? authorizationHeader.substring(7).trim() : null;
        // A presented token counts only when StrictSecurity.isCustomInternalToken accepts the
        // configured value.
        if (StrictSecurity.isCustomInternalToken(internalToken) && InternalToken.matches(internalToken, presented)) {
            return new Decision(true, "internal token");
        }
        return new Decision(false, "Only the service itself may move the saved rules of project " + projectId);
    }

    /** The servlet gives the caller's address as a literal, so no lookup is needed. */
    private static boolean isLoopback(String address) {
        // Any address starting "127." counts, and so does the IPv6 loopback in its short and its
        // full written form.
        return address != null && (address.startsWith("127.") || address.equals("::1")
                || address.equals("0:0:0:0:0:0:0:1"));
    }
}
