/*
 * Declares the store that lets an assistant request run once per id. A caller inserts a record, or
 * takes over a stale or expired one, then completes it with the response under its owner token or
 * abandons it. The calls that carry the token act only while that token still holds the record.
 */
package self.research.ontology.owlEditor.service;

import java.time.Instant;
import java.util.Optional;

import self.research.ontology.owlEditor.document.AssistantIdempotencyRecordDocument;

/** Idempotency records of assistant requests, owned by the token of the request in flight. */
public interface AssistantIdempotencyStore {

    /** False when a record with that id exists already. */
    boolean tryInsert(AssistantIdempotencyRecordDocument record);

    Optional<AssistantIdempotencyRecordDocument> find(String id);

    /** Takes over an expired record, or one in flight since before staleInFlightBefore. */
    boolean tryTakeOver(String id, Instant staleInFlightBefore, Instant now, AssistantIdempotencyRecordDocument record);

    /** Stores the response; false when the owner no longer holds the record in flight. */
    boolean complete(String id, String ownerToken, int status, String contentType, String body, Instant now);

    /** Deletes the owner's record while it is in flight. */
    void abandon(String id, String ownerToken);
}
