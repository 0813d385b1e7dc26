/*
 * Mutable Lombok document for one assistant session on a document: who opened it, the action and
 * its context, the provider and model, an optional pinned revision, its status, the remaining
 * retrieval and token budgets, and an expiry time.
 */
package self.research.ontology.owlEditor.document;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An assistant session on one document, with its remaining budgets. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssistantSessionDocument {

    private String id;
    private String projectId;
    private String userEmail;
    private String documentPath;
    private String actionType;
    private String actionContext;
    private String provider;
    private String model;
    private boolean draft;
    private String draftUserId;
    /**
     * Boxed, so a session can have no pinned revision.
     */
    private Long pinnedRevision;
    private AssistantSessionStatus status;
    /**
     * Boxed counters, so null, meaning unset, differs from 0.
     */
    private Integer retrievalAttemptsRemaining;
    private Integer tokenBudgetRemaining;
    /** When the session ends. */
    private Instant expiresAt;
    private Instant createdAt;
    private Instant updatedAt;

    /**
     * ACTIVE, CLOSED and EXPIRED; this class does not itself move a session from ACTIVE to EXPIRED
     * at expiresAt.
     */
    public enum AssistantSessionStatus { ACTIVE, CLOSED, EXPIRED }
}
