package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.Optional;

import self.research.ontology.owlEditor.document.AssistantSessionDocument;

/**
 * Storage for assistant sessions: active-session queries and the
 * retrieval-attempt / token-budget debits.
 */
public interface AssistantSessionRepository {

    /** Persists a session. */
    AssistantSessionDocument save(AssistantSessionDocument session);

    /**
     * Lookup by id alone, with no owner check; findByIdAndUserEmail is the owner-scoped
     * counterpart. Empty when no session has the id.
     */
    Optional<AssistantSessionDocument> findById(String id);

    /** Owner-scoped lookup; {@code userEmail} must match the stored owner. */
    Optional<AssistantSessionDocument> findByIdAndUserEmail(String id, String userEmail);

    /** Number of the user's sessions active at {@code now}. */
    long countActive(String userEmail, Instant now);

    /** Earliest deadline among the user's sessions active at {@code now}. */
    Optional<Instant> soonestActiveDeadline(String userEmail, Instant now);

    /**
     * Consumes one retrieval attempt of the session's budget; false when the
     * budget is exhausted.
     */
    boolean tryConsumeRetrievalAttempt(String sessionId, Instant now);

    /**
     * Debits tokens against the session budget; false when the debit would
     * exceed it.
     */
    boolean tryConsumeTokenBudget(String sessionId, int tokens, Instant now);

    /** Sets the session's status. */
    void updateStatus(String sessionId, AssistantSessionDocument.AssistantSessionStatus status, Instant now);
}
