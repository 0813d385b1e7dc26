/*
 * Mutable Lombok document for the idempotency record of one assistant request. It holds the parts
 * that identify the request (actor, method, path and body hash), its state, an owner token and an
 * expiry, and once the request completes, the response status, content type and body.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The idempotency record of one assistant request and, once completed, its response. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssistantIdempotencyRecordDocument {

    private String id;
    private String actor;
    private String method;
    private String path;
    private String bodyHash;
    /**
     * Two states only: a record is either in flight or completed.
     */
    private State state;
    private String ownerToken;
    /**
     * Integer rather than int, so the status can be null until a response is stored.
     */
    private Integer responseStatus;
    private String responseContentType;
    private String responseBody;
    private Instant createdAt;
    private Instant updatedAt;
    private Instant expiresAt;

    public enum State { IN_FLIGHT, COMPLETED }
}
